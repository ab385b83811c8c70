/*
 * Chooses the advertiser for the running Android version. From API 21 on it returns a
 * LollipopAdvertiser built from the given arguments; below that it always throws.
 */
package app.crypto

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES

class AdvertiserFactory {
    companion object {
        @JvmStatic
        fun create(
            context: Context,
            taskExecutor: TaskExecutor,
            config: AdvertiserConfig, listener: AdvertiserListener
        ): BaseAdvertiser {
            return if (SDK_INT >= VERSION_CODES.LOLLIPOP) {
                LollipopAdvertiser(context, taskExecutor, config, listener)
            } else {
                // Searches VERSION_CODES for the constant equal to the running level so its name
                // goes into the exception; if none matches, NoSuchElementException is thrown
                // instead.
                for (buildField in VERSION_CODES::class.java.fields) {
                    if (buildField.getInt(null) == SDK_INT) {
                        throw IllegalStateException(StringDecoder.decodeChars("", 'P', '\u0005') + buildField.name)
                    }
                }
                throw NoSuchElementException(StringDecoder.decodeString("", ':', '\u00db', '\u0000'))
            }
        }
    }
}
