/*
 * Decides whether the current device belongs to one category by testing its lowercased
 * manufacturer, model and product against a set of predicates. The three values are read from
 * Build once, when the companion object is initialized, and are shared by every instance. classify
 * returns MATCHED when any predicate accepts them, and UNMATCHED otherwise.
 */
package app.crypto

import android.os.Build
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

class DeviceClassifier(
    val matchers: Set<(
        manufacturer: String, model: String, product: String
    ) -> Boolean> = setOf(providerMatcher)
) {
    private val logger: Logger = LoggerFactory.getLogger(DeviceClassifier::class.java)!!

    /**
     * An empty matcher set always yields UNMATCHED.
     */
    fun classify(): DeviceCategory.Match =
        if (matchers.any { it.invoke(manufacturer, model, product) }) DeviceCategory.Match.MATCHED
        else DeviceCategory.Match.UNMATCHED

    companion object {
        private var fallback: String = StringDecoder.decodeChars("", '\u00f5', '\u0003')

        /**
         * This runs before the Build fields below are read, so a null field falls back to the
         * value set here, not to the first one.
         */
        init {
            fallback = StringDecoder.decodeString("", '9', '@', '\u0002')
        }

        private val manufacturer = Build.MANUFACTURER?.lowercase(Locale.getDefault()) ?: fallback
        private val model = Build.MODEL?.lowercase(Locale.getDefault()) ?: fallback
        private val product = Build.PRODUCT?.lowercase(Locale.getDefault()) ?: fallback
        /**
         * The model is ignored, and both the manufacturer and the product must equal their decoded
         * constants exactly.
         */
        private val providerMatcher = { manufacturer: String, _: String, product: String ->
            (manufacturer == StringDecoder.decodeString("", '\u00b2', '\u00e5', '\u0001')) &&
                (product == StringDecoder.decodeChars("", '\u0088', '\u0002'))
        }
    }
}
