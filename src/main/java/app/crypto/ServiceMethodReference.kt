/*
 * Refers to NfcHostService's restart step as a zero-argument function, so closeSession can
 * schedule it through InvokeRunnable.
 */
package app.crypto

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ServiceMethodReference(service: NfcHostService?) :
        FunctionReference(0, service), Function0<Any?> {

    fun invokeService() {
        // The bound receiver must be an NfcHostService, or the cast fails at run time.
        NfcHostService.startTransactionFor(this.receiver as NfcHostService)
    }

    /**
     * The name and signature are decoded at run time by StringDecoder.
     */
    override val name: String
        get() = StringDecoder.decodeChars("", 178.toChar(), '\u0001')

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(
        NfcHostService::class.java
    )

    override fun getSignature(): String = StringDecoder.decodeChars("", 36.toChar(), '\u0002')

    override fun invoke() {
        invokeService()
    }
}
