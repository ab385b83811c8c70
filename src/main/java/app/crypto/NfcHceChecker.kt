package app.crypto

import android.content.Context
import android.os.PowerManager

/**
 * Whether card emulation may answer a reader now: while the screen is on.
 */
object NfcHceChecker {
    @JvmStatic
    fun isHceAvailable(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isInteractive ?: false
}
