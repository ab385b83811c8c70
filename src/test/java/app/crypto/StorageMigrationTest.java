package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up storage migration: OpeningResultCollector runs the migration steps over the app's stored credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageMigrationTest {

    @Test
    public void freshInstallMigratesNothingAndCompletesTheTransaction() {
        Context context = RuntimeEnvironment.getApplication();
        List<BaseConfig> reports = new ArrayList<>();
        int[] completed = {0};
        MobileKeysCallback callback = new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                completed[0]++;
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                fail("migration failed: " + e);
            }
        };

        FlagSource result = new OpeningResultCollector(Arrays.asList(new CredentialStore2(context),
                new PreferenceCredentialStore(context), new CredentialMigrator(context)), reports::add, callback).execute();
        result.reset();

        assertTrue(result.isEnabled());
        assertEquals(1, completed[0]);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void sessionFactoryRunsTheStartupMigrationOnAFreshInstall() {
        List<BaseConfig> reports = new ArrayList<>();

        FlagSource result = new SessionFactory2(RuntimeEnvironment.getApplication(), reports::add).createSession().execute();

        assertTrue(result.isEnabled());
        assertTrue(reports.isEmpty());
    }
}
