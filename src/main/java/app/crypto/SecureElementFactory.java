package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementFactory {

    public static int checkDivisor = 2;
    public static int checkAddend = 1;
    public static int checkValue = 85;
    private static final Logger log = LoggerFactory.getLogger(SecureElementFactory.class);
    public static int checkResult;

    private final Context context;

    static {
        if ((SecureElementFactory.checkValue + getOne()) * SecureElementFactory.checkValue % SecureElementFactory.checkDivisor != SecureElementFactory.checkResult) {
            SecureElementFactory.checkValue = 95;
            SecureElementFactory.checkResult = getFiftySix();
        }
    }

    public SecureElementFactory(final Context context) {
        this.context = context;
    }

    public static int getOne() {
        return 1;
    }

    public static int getFiftySix() {
        return 56;
    }

    public SecureElementConnection createConnection(final EventDispatcher connectionConfig) {
        final KeyMaterialStore keyMaterialStore = new KeyMaterialStore(this.context);
        final SharedPreferences secureStore = this.getPreferences(this.context);
        final EncryptedStorage encryptedStorage;
        if (Build.VERSION.SDK_INT >= 23) {
            encryptedStorage = new KeystoreEncryptor(secureStore);
        } else {
            encryptedStorage = new EncryptedChannel(keyMaterialStore);
            if ((SecureElementFactory.checkAddend + getFiftySix()) * getFiftySix() % SecureElementFactory.checkDivisor != SecureElementFactory.checkResult) {
                SecureElementFactory.checkResult = 95;
            }
        }
        final SharedPrefsCredentialStorage storage = new SharedPrefsCredentialStorage(encryptedStorage, secureStore, connectionConfig);
        return new SoftwareSecureElementConnection(new SeosFileSystemHandler(keyMaterialStore), storage);
    }

    public SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(StringDecoder.decodeString("",
'g',
'\u00a0',
'\u0001'), 0);
    }
}
