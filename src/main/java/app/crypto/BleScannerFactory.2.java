package app.crypto;

import android.content.Context;
import android.os.Build;

public class BleScannerFactory {
    public ScannerBase createScanner(TaskExecutor taskExecutor, Context context, ScannerListener listener, ScannerSettings scanConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Version code name looked up by the current SDK level, reported in the error
            String versionName = Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT + 1].getName();
            throw new IllegalStateException(String.format(StringDecoder.decodeChars("", '\u00e8', '\u0005'), versionName));
        }

        return new GattServerManager(taskExecutor, context, listener, scanConfig);
    }
}
