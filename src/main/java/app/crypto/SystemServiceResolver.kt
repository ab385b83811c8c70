/*
 * Finds Android system-service managers by their type, and starts actions through a CallbackTask.
 * The reified extension picks a service-name string for the requested manager class, passes it to
 * a ServiceLookup built on the application context, and casts the result back to that type. Any
 * type with no branch throws instead of returning. The resolver object wraps each action in a new
 * CallbackTask and calls execute on it.
 */
package app.crypto

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import ble.ServiceLookup

// Maps the requested manager type to its system service name and looks it up.
inline fun <reified T> Context.systemService(): T {
        // The lookup is built on applicationContext rather than the receiver, so the same app-wide
        // context is used whether this is called on an Activity, a Service or the application.
        // Because T is reified, the cast below is checked, so a result of another type throws at
        // that point.
        return ServiceLookup(applicationContext).invoke(
            when (T::class) {
                // The when compares KClass values for exact equality, so a subclass of a listed
                // manager does not match its parent's branch. Each branch yields its name from a
                // decodeString or decodeChars call.
                PowerManager::class -> decodeString("", '\u00fd', '\u0080', '\u0002')
                WindowManager::class -> decodeChars("", '\u0013', '\u0001')
                LayoutInflater::class -> decodeString("", '5', '\u00ab', '\u0001')
                ActivityManager::class -> decodeChars("", '\u00f2', '\u0001')
                AlarmManager::class -> decodeChars("", '\u00a5', '\u0000')
                NotificationManager::class -> decodeString("", '\u00b4', '\u00be', '\u0001')
                KeyguardManager::class -> decodeString("", '\u007f', '\u0018', '\u0002')
                LocationManager::class -> decodeChars("", '\u00f5', '\u0003')
                SearchManager::class -> decodeString("", '\'', '\u0096', '\u0001')
                Vibrator::class -> decodeString("", '&', '\u00cb', '\u0001')
                ConnectivityManager::class -> decodeChars("", '\u00f3', '\u0005')
                WifiManager::class -> decodeString("", '\u00fd', 'h', '\u0002')
                AudioManager::class -> decodeChars("", '\u009c', '\u0004')
                MediaRouter::class -> decodeString("", '\u00c5', '\u00ab', '\u0002')
                TelephonyManager::class -> decodeChars("", '+', '\u0004')
                InputMethodManager::class -> decodeString("", '*', '\u00bc', '\u0003')
                UiModeManager::class -> decodeString("", 'u', '\u00a5', '\u0002')
                DownloadManager::class -> decodeChars("", '\u00cc', '\u0000')
                BluetoothManager::class -> decodeChars("", '\u00ef', '\u0005')
                BatteryManager::class -> decodeChars("", '7', '\u0001')
                JobScheduler::class -> decodeChars("", '\u0089', '\u0000')
                SubscriptionManager::class -> decodeChars("", 'u', '\u0001')
                // A type matched by none of the branches reaches the throw below, which carries
                // the class's simple name. For an anonymous class simpleName is null, so the !!
                // raises NullPointerException instead.
                NetworkStatsManager::class -> decodeString("", '\u00ee', '\u00fa', '\u0002')
                else -> throw UnsupportedServiceException(T::class.simpleName!!)
            }
        ) as T
    }

object SystemServiceResolver {

    fun runInBackground(action: () -> Unit) {
        // A new task is created on every call and no reference is kept, so the caller gets no
        // handle to wait on or cancel it.
        CallbackTask(action).execute()
    }
}
