/*
 * Tests cover start-up storage migration. SessionFactoryImpl on a fresh Robolectric application
 * must run to an enabled result and report nothing. CredentialStore.exchangeCredentials must
 * return false and clear no keys when the preferences commit fails; the test wraps real
 * SharedPreferences in a proxy whose editor accepts every call but returns false from commit.
 */
package app.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up storage migration: SessionFactoryImpl's collector runs the migration steps over the app's stored credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageMigrationTest {

    @Test
    public void sessionFactoryRunsTheStartupMigrationOnAFreshInstall() {
        List<BaseConfig> reports = new ArrayList<>();

        // reports collects each BaseConfig the collector reports; a fresh install must produce
        // none.
        FlagSource result = new SessionFactoryImpl(RuntimeEnvironment.getApplication(), reports::add).createSession().execute();

        assertTrue(result.isEnabled());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void credentialExchangeWhoseCommitFailsKeepsTheOldKeys() {
        List<String> cleared = new ArrayList<>();
        // encrypt keeps the data and alias, decrypt returns nothing, and clear only records that
        // it ran, so the test can tell whether keys were cleared.
        EncryptedStorage storage = new EncryptedStorage() {
            public EncryptedPayload encrypt(byte[] data, String alias) {
                return new EncryptedPayload(data, new byte[1], alias);
            }

            public byte[] decrypt(EncryptedPayload payload) {
                return new byte[0];
            }

            public void clear() {
                cleared.add("keys");
            }

            public String rotateAlias(String alias) {
                return alias;
            }

            public boolean usesLegacyFormat() {
                return false;
            }
        };
        // A real preference file is seeded with one entry so the exchange has stored data to work
        // on.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("credentials", 0);
        stored.edit().putString("", "AAAA").commit(); // the SDK's hidden names all come out as ""
        // Every editor method returns the proxy itself so chained calls keep working, except
        // commit, which returns false.
        SharedPreferences.Editor failing = (SharedPreferences.Editor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.Editor.class}, (proxy, method, args) -> method.getName().equals("commit") ? false : proxy);
        // edit hands out the failing editor; every other call goes to the real preferences.
        SharedPreferences prefs = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (proxy, method, args) -> method.getName().equals("edit") ? failing : method.invoke(stored, args));

        // The same storage serves as both source and target; the failed commit makes the exchange
        // return false, and clear is never called.
        assertFalse(CredentialStore.exchangeCredentials(storage, storage, prefs));
        assertTrue(cleared.isEmpty());
    }
}
