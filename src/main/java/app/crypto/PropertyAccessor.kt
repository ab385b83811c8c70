package app.crypto

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PropertyAccessor(receiver: BleReaderController2): MutablePropertyReference0(receiver) {
    override fun get(): Any {
        return (receiver as BleReaderController2).connectionTracker
    }

    override val name: String
        get() = StringDecoder.decodeCompact("", '\u00c5', '\u0005')

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BleReaderController2::class.java)
    }

    override fun getSignature(): String {
        return StringDecoder.decodeCompact("", '\u0088', '\u0003')
    }

    override fun set(value: Any?) {
        (receiver as BleReaderController2).connectionTracker = value as BaseAdvertiser
    }
}
