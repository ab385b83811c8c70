package app.crypto;

import android.content.Context;
import android.os.Build;

/**
 * Creates the central scanner for the API level, and the GATT server of the peripheral role.
 */
public class BleScannerFactory {
    
    public AbstractBleScanner createScanner(Context context, TaskExecutor handler, ScanCallbacks callback, ScanConfig scanConfig) {
        AbstractBleScanner scanner;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            scanner = new TimeoutScanner(context, handler, callback, scanConfig);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = new ble.BleScanner(context, handler, callback, scanConfig);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scanner = new LeScanner(context, handler, callback, scanConfig);
        } else {
            throw new IllegalStateException(StringDecoder.decodeCompact("", '\u009b', '\u0003'));
        }
        return scanner;
    }

    public ScannerBase createScanner(TaskExecutor taskExecutor, Context context, ScannerListener listener, ScannerSettings scanConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Version code name looked up by the current SDK level, reported in the error
            String versionName = Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT + 1].getName();
            throw new IllegalStateException(String.format(StringDecoder.decodeChars("", '\u00e8', '\u0005'), versionName));
        }

        return new GattServerManager(taskExecutor, context, listener, scanConfig);
    }
}
