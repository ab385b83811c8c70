/*
 * Turns the SDK's manifest components on and off through the package manager and checks whether a
 * component is enabled or a service is running. Each method takes the caller's context, because
 * the component names are built against that context's package.
 */
package com.assaabloy.mobilekeys.api.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Switches the SDK's manifest components on and off and tells their state.
 */
public final class AndroidComponentUtil {
    private AndroidComponentUtil() {
    }

    /**
     * DONT_KILL_APP keeps the app's process alive while the setting changes; without it the
     * platform may stop the app.
     */
    public static void toggleComponent(Context context, Class<?> component, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Only an explicit disabled state counts as off, so the default state reports enabled whatever
     * the manifest declares.
     */
    public static boolean isComponentEnabled(Context context, Class<?> component) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Compares only the class name of each running service, and asks for Integer.MAX_VALUE entries
     * so the list is not cut short.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
