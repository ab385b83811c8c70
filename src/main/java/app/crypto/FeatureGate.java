package app.crypto;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test keys, or a su binary in a system directory.
 */
public final class FeatureGate {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private FeatureGate() {
    }

    /**
     * context is not used; only Build.TAGS and the file system are read.
     */
    public static boolean isEnabledFor(Context context) {
        // Build.TAGS may be null, hence the check.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Any one listed path existing is enough.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
