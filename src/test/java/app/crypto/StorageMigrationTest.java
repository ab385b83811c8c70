package app.crypto;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up storage migration: SessionFactory2's collector runs the migration steps over the app's stored credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageMigrationTest {

    @Test
    public void sessionFactoryRunsTheStartupMigrationOnAFreshInstall() {
        List<BaseConfig> reports = new ArrayList<>();

        FlagSource result = new SessionFactory2(RuntimeEnvironment.getApplication(), reports::add).createSession().execute();

        assertTrue(result.isEnabled());
        assertTrue(reports.isEmpty());
    }
}
