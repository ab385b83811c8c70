package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefsDeviceStore implements StoredSettings {

    public static final String prefsNameLegacy = StringDecoder.decodeChars("", '\u00c0', '\u0004');
    public static final String prefsNameOld = StringDecoder.decodeChars("", '\u00e5', '\u0003');

    public static final String keyTokenOld = StringDecoder.decodeChars("", 'd', '\u0004');

    public static final String keyRetain = StringDecoder.decodeChars("", '\\', '\0');
    public static final String keyInstallId = StringDecoder.decodeChars("", 'S', '\u0002');
    public static final String keyRegion = StringDecoder.decodeChars("", '3', '\u0002');
    public static final String keyLastUpdate = StringDecoder.decodeChars("", '\u0080', '\0');
    public static final String keyLicense = StringDecoder.decodeChars("", 'Y', '\u0004');
    public static final String keyStatus = StringDecoder.decodeChars("", 'F', '\u0005');
    public static final String keyCounter = StringDecoder.decodeString("", '\u001c', '\\', '\u0001');
    public static final String keyDeviceName = StringDecoder.decodeChars("", '\u00b9', '\u0004');
    private static final String keyFlag = StringDecoder.decodeChars("", 'o', '\u0005');

    private static final Logger LOG = LoggerFactory.getLogger(PrefsDeviceStore.class);
    private static boolean migrated = false;

    private final Context context;
    private long startedAt = SystemClock.elapsedRealtime();

    public PrefsDeviceStore(Context context) {
        this.context = context;
        if (!migrated) {
            migrateLegacyPrefs();
        }
        clearToken();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(StringDecoder.decodeChars("", 'c', '\u0004'), Context.MODE_PRIVATE);
    }

    private void migrateLegacyPrefs() {
        SharedPreferences oldPrefs = context.getSharedPreferences(StringDecoder.decodeChars("", '\u00e7', '\u0002'), Context.MODE_PRIVATE);
        if (oldPrefs.contains(StringDecoder.decodeChars("", '\u0097', '\0'))) {
            SharedPreferences.Editor newPrefsEditor = prefs().edit();
            SharedPreferences otherPrefs = context.getSharedPreferences(StringDecoder.decodeString("", '\u00bc', '\u00f2', '\u0001'), Context.MODE_PRIVATE);
            boolean oldFirstRunValue = otherPrefs.getBoolean(StringDecoder.decodeChars("", '\r', '\u0001'), false);
            boolean newFirstRunValue = oldFirstRunValue;
            newPrefsEditor.putBoolean(StringDecoder.decodeString("", '\u0082', 'J', '\u0001'), newFirstRunValue).commit();

            context.getSharedPreferences(StringDecoder.decodeChars("", '\u00a6', '\u0002'), Context.MODE_PRIVATE).edit().clear().commit();
            deleteDataFile(StringDecoder.decodeString("", 'Q', '$', '\0'));
        }

        SharedPreferences oldLegacyPrefs = context.getSharedPreferences(StringDecoder.decodeChars("", 'Y', '\0'), Context.MODE_PRIVATE);
        if (oldLegacyPrefs.contains(StringDecoder.decodeString("", '\u00b8', '/', '\0'))) {
            SharedPreferences.Editor newEditor = prefs().edit();
            SharedPreferences oldestPrefs = context.getSharedPreferences(StringDecoder.decodeChars("", '\u00e7', '\0'), Context.MODE_PRIVATE);
            long oldModeValue = oldestPrefs.getLong(StringDecoder.decodeString("", '\u00e8', 'T', '\u0003'), -1);
            long newModeValue = oldModeValue;
            newEditor.putLong(StringDecoder.decodeChars("", '\u00d8', '\u0001'), newModeValue).commit();

            context.getSharedPreferences(StringDecoder.decodeString("", '\u00ac', '\r', '\u0002'), Context.MODE_PRIVATE).edit().clear().commit();
            deleteDataFile(StringDecoder.decodeChars("", '\u00ba', '\u0003'));
        }
    }

    private void deleteDataFile(String fileName) {
        String basePath = context.getFilesDir().getParent() + File.separator + StringDecoder.decodeChars("", '\u00fe', '\u0004');
        File dataFile = new File(basePath, fileName + StringDecoder.decodeChars("", '\u007f', '\u0004'));
        if (dataFile.exists() && !dataFile.delete()) {
            dataFile.getAbsolutePath();
        }
    }

    private String suffixedKey(String key) {
        return key + StringDecoder.decodeString("", 'L', '\u0006', '\u0002');
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(StringDecoder.decodeChars("", 'l', '\u0004'), Context.MODE_PRIVATE);
    }

    @Override
    public String getToken() {
        return prefs().getString(StringDecoder.decodeChars("", '\u00af', '\u0002'), null);
    }

    @Override
    public void clearToken() {
        if (!StaticFlags.ready && FeatureGate.isEnabledFor(context)) {
            StaticFlags.markReady();
        }
    }

    @Override
    public long getLongValue(String key) {
        return prefs().getLong(suffixedKey(key), -1);
    }

    @Override
    public String getName() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getAddress() {
        return prefs().getString(StringDecoder.decodeChars("", '\u0081', '\u0005'), null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        prefs().edit().putBoolean(StringDecoder.decodeString("", '\u00ea', '\u000f', '\0'), enabled).commit();
    }

    @Override
    public String getSerial() {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(StringDecoder.decodeChars("", '\u00c3', '\u0003'), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return StringDecoder.decodeString("", '\u0080', '\u00db', '\u0003');
        }
    }

    @Override
    public void removeEntry(String key) {
        prefs().edit().putString(StringDecoder.decodeChars("", '\\', '\u0005'), key).commit();
    }

    @Override
    public long getTimestamp() {
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        return elapsed;
    }

    @Override
    public String getVersion() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringDecoder.decodeChars("", '\u0081', '\u0002'));
        if (telephonyManager != null && !telephonyManager.getSimOperatorName().isEmpty()) {
            return telephonyManager.getSimOperatorName();
        }
        return StringDecoder.decodeString("", 'U', '}', '\u0001');
    }

    @Override
    public void setLabel(String label) {
        prefs().edit().putString(StringDecoder.decodeChars("", '\u00b3', '\u0001'), label).commit();
    }

    @Override
    public boolean isActive() {
        return prefs().getBoolean(StringDecoder.decodeChars("", '\u00c5', '\u0005'), false);
    }

    @Override
    public long getCounter() {
        return prefs().getLong(StringDecoder.decodeChars("", '1', '\u0004'), -1);
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public boolean isLocked() {
        return BleSupportHelper.supportsBle(context);
    }

    @Override
    public void setTimestamp(long value) {
        prefs().edit().putLong(StringDecoder.decodeChars("", '\u00d3', '\u0004'), value).commit();
    }

    @Override
    public void putValue(String key, long value) {
        prefs().edit().putLong(suffixedKey(key), value).commit();
    }

    @Override
    public String getDescription() {
        return StringDecoder.decodeChars("", '#', '\0');
    }

    @Override
    public String getKeyId() {
        return StringDecoder.decodeString("", '4', '\u00f6', '\0') + Build.VERSION.RELEASE;
    }

    @Override
    public String getCertificate() {
        return Build.MODEL;
    }

    @Override
    public String getAlias() {
        return prefs().getString(StringDecoder.decodeString("", '\u008b', '>', '\0'), null);
    }

    @Override
    public boolean isReady() {
        NfcManager nfcManager = (NfcManager) context.getSystemService(StringDecoder.decodeChars("", 'D', '\0'));
        if (nfcManager != null) {
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            return (adapter != null && adapter.isEnabled());
        }
        return false;
    }

    @Override
    public String getIssuer() {
        String generatedId = UUID.randomUUID().toString();
        prefs().edit().putString(StringDecoder.decodeString("", '<', ')', '\u0001'), generatedId).commit();
        return generatedId;
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public boolean isValid() {
        return StaticFlags.ready;
    }

    @Override
    public boolean isExpired() {
        return AndroidComponentUtil.isComponentEnabled(context, HceService.class);
    }

    @Override
    public boolean hasPending() {
        boolean hasTelephony = context.getPackageManager().hasSystemFeature(StringDecoder.decodeChars("", '|', '\u0002'));
        return hasTelephony;
    }

    @Override
    public String getBuildLabel() {
        return Build.DISPLAY;
    }

    @Override
    public String getPayload() {
        return StringDecoder.decodeChars("", '&', '\u0002');
    }
}
