/*
 * A reflective mutable property reference bound to one BlePeripheralController that reads and
 * writes its advertiser.
 */
package app.crypto

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PropertyAccessor(receiver: BlePeripheralController): MutablePropertyReference0(receiver) {
    override fun get(): Any {
        return (receiver as BlePeripheralController).advertiser
    }

    override val name: String
        get() = StringDecoder.decodeCompact("", '\u00c5', '\u0005')

    /**
     * Reports the BlePeripheralController class as the owner.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BlePeripheralController::class.java)
    }

    override fun getSignature(): String {
        return StringDecoder.decodeCompact("", '\u0088', '\u0003')
    }

    /**
     * The cast means a null or wrongly typed value throws before the advertiser is assigned.
     */
    override fun set(value: Any?) {
        (receiver as BlePeripheralController).advertiser = value as BaseAdvertiser
    }
}
