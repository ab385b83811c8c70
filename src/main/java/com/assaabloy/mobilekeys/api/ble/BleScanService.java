/*
 * Static helpers start and stop the scanning service. Each start first enables the service
 * component, because stopping leaves it disabled, and then sends the start intent. The foreground
 * variant passes its notification to the service as an intent extra.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.crypto.ScanService;

import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

/**
 * The service that scans for readers; all its work is in {@link ScanService}. Stopping it also
 * disables it, so starting enables it again.
 */
public class BleScanService extends ScanService {

    public static void startScanning(Context context) {
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
        context.startService(new Intent(context, BleScanService.class));
    }

    public static void startForegroundScanning(Context context, Notification notification) {
        AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
        Intent intent = new Intent(context, BleScanService.class).putExtra(ScanService.NOTIFICATION_EXTRA, notification);
        // From Android O onward, a service that goes to the foreground must be started with
        // startForegroundService. Older versions have only startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopScanning(Context context) {
        ScanService.Companion.stopScanning(context);
    }
}
