/*
 * Kotlin property reference bound to one BlePeripheralController, reading and writing that
 * controller's advertiser property through the receiver it was built with.
 */
package app.crypto

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference to the advertiser of a controller.
 */
class AdvertiserPropertyRef(receiver: BlePeripheralController) :
    MutablePropertyReference0(receiver) {

    override val name: String get() = TextDecoder.decodeChars("", 'p', '\u0002')

    override fun getSignature(): String = TextDecoder.decodeChars("", 'D', '\u0003')

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(BlePeripheralController::class.java)

    override fun get(): Any? =
        (receiver as BlePeripheralController).advertiser

    /**
     * The cast throws for any value that is not a BaseAdvertiser, null included.
     */
    override fun set(value: Any?) {
        (receiver as BlePeripheralController).advertiser = value as BaseAdvertiser
    }
}
