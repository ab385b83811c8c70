package app.crypto;

import android.content.Context;
import android.os.Build;

public class BleScannerFactory {
    
    public AbstractBleScanner createScanner(Context context, TaskExecutor handler, ScanCallbacks callback, ScanConfig scanConfig) {
        AbstractBleScanner scanner;
        if (Build.VERSION.SDK_INT > 23) {
            scanner = new TimeoutScanner(context, handler, callback, scanConfig);
        } else if (Build.VERSION.SDK_INT >= 21) {
            scanner = new ble.BleScanner(context, handler, callback, scanConfig);
        } else if (Build.VERSION.SDK_INT >= 18) {
            scanner = new LeScanner(context, handler, callback, scanConfig);
        } else {
            throw new IllegalStateException(StringDecoder.decodeCompact("", '\u009b', '\u0003'));
        }
        return scanner;
    }
}
