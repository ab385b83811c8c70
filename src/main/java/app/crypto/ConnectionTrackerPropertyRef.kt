package app.crypto

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference to the connection tracker of a controller.
 */
class ConnectionTrackerPropertyRef(receiver: BleReaderController2) :
    MutablePropertyReference0(receiver) {

    override val name: String get() = TextDecoder.decodeChars("", 'p', '\u0002')

    override fun getSignature(): String = TextDecoder.decodeChars("", 'D', '\u0003')

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(BleReaderController2::class.java)

    override fun get(): Any? =
        (receiver as BleReaderController2).connectionTracker

    override fun set(value: Any?) {
        (receiver as BleReaderController2).connectionTracker = value as BaseAdvertiser
    }
}
