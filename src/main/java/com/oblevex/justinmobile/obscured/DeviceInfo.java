/*
 * Builds plain-text diagnostics from the platform's Build fields, the boot clock and the package
 * manager. buildDeviceReport assembles a multi-line report, adding the app version only when it
 * has a context and adding some field groups only on newer SDK levels. getDeviceInfo is the same
 * report without a context. getUptime formats the time since boot.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

/**
 * Builds textual reports about the device and the running app.
 */
public class DeviceInfo {

    /**
     * Retrieves the time that the device has been up
     *
     * @return String the time the device has been up as hours:minutes
     */
    public static String getUptime() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep. The integer
        // division drops any partial second.
        long uptimeMillis = SystemClock.elapsedRealtime();
        long uptimeSeconds = uptimeMillis / 1000;

        // Hours are not wrapped at 24 and minutes are not zero-padded. For example, 93,784,000 ms
        // gives 93,784 s, 26 hours, and 1,563 % 60 = 3 minutes, so the result is "26:3".
        final long hours = uptimeSeconds / (60 * 60);
        final long minutes = uptimeSeconds / 60 % 60;
        final StringBuilder sb = new StringBuilder();
        sb.append((int) hours).append(":").append((int) minutes);
        return (sb.toString());
    }

    @Deprecated
    public static String getDeviceInfo() {
        // Passing null skips the app version line, because buildDeviceReport calls getAppVersion
        // only for a non-null context.
        return buildDeviceReport(null);
    }

    public static String buildDeviceReport(final Context context) {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("_______  Device information  ").append(" ______________");
        if (context != null) {
            sbInfo.append("\nAPP VERSION        :").append(getAppVersion(context));
        }
        sbInfo.append("").append(Build.ID);
        sbInfo.append("\nBRAND              :").append(Build.BRAND);
        sbInfo.append("\nMODEL              :").append(Build.MODEL);
        sbInfo.append("\nRELEASE            :").append(Build.VERSION.RELEASE);
        sbInfo.append("\nSDK                :").append(Build.VERSION.SDK_INT);
        sbInfo.append("\nOS VERSION         :").append(System.getProperty("os.version"))
                .append("(").append(Build.VERSION.INCREMENTAL).append(")");
        sbInfo.append("\nBOARD              :").append(Build.BOARD);
        sbInfo.append("\nPRODUCT            :").append(Build.PRODUCT);
        sbInfo.append("\nDEVICE             :").append(Build.DEVICE);
        sbInfo.append("\nFINGERPRINT        :").append(Build.FINGERPRINT);
        sbInfo.append("\nHOST               :").append(Build.HOST);
        sbInfo.append("\nTAGS               :").append(Build.TAGS);
        sbInfo.append("\nTYPE               :").append(Build.TYPE);
        sbInfo.append("\nTIME               :").append(Build.TIME);
        // Each gated block adds its lines only when the running SDK level is at least API 3, 4 or
        // 9 in turn. On older devices those lines are simply absent from the report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            sbInfo.append("\nDISPLAY            :").append(Build.DISPLAY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            sbInfo.append("\nSDK_INT            :").append(Build.VERSION.SDK_INT);
            sbInfo.append("\nMANUFACTURER       :").append(Build.MANUFACTURER);
            sbInfo.append("\nBOOTLOADER         :").append(Build.BOOTLOADER);
            sbInfo.append("").append(Build.CPU_ABI);
            sbInfo.append("").append(Build.CPU_ABI2);
            sbInfo.append("\nHARDWARE           :").append(Build.HARDWARE);
            sbInfo.append("\nUNKNOWN            :").append("unknown");
            sbInfo.append("\nCODENAME           :").append(Build.VERSION.CODENAME);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            sbInfo.append("\nSERIAL             :").append(Build.SERIAL);
        }

        return sbInfo.toString();
    }

    public static String getAppVersion(final Context context) {
        // Flags of 0 request no optional package data. If the lookup throws, packageInfo stays
        // null and both values remain the text "null".
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
        }
        String versionName = "null";
        String versionCode = "null";

        if (packageInfo != null) {
            versionName = packageInfo.versionName;
            // versionCode is an int field, so it is converted to decimal text here.
            versionCode = Integer.toString(packageInfo.versionCode);
        }
        return String.format("", versionName, versionCode);
    }
}
