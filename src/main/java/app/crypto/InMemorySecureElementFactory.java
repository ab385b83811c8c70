/*
 * Builds software-backed SecureElementConnection instances. Each one is built over a newly
 * constructed SeosFileSystemHandler, with its own AppletManager and KeyDerivation, and a new
 * SessionStore, so connections from separate calls share none of these objects.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

public final class InMemorySecureElementFactory {
    public static int guardBaseD = 0x3e;
    public static int guardModulusB = 2;
    public static int guardStateB = 0;

    private InMemorySecureElementFactory() {}

    /**
     * seId is not consulted, and the connection is built the same way as in
     * createDefaultConnection.
     */
    public static SecureElementConnection createConnection(String seId) {
        return new SoftwareSecureElementConnection(new SeosFileSystemHandler(new AppletManager(), new KeyDerivation()), new SessionStore());
    }

    public static SecureElementConnection createDefaultConnection() {
        SoftwareSecureElementConnection connection = new SoftwareSecureElementConnection(new SeosFileSystemHandler(new AppletManager(), new KeyDerivation()), new SessionStore());
        if (((guardBaseD + guardSeedB())*guardBaseD) % guardModulusB != guardStateB) { guardBaseD = guardSeedA(); guardStateB = 0x3b; }
        return connection;
    }
    public static int guardSeedA() { return 0x45; }
    public static int guardSeedB() { return 0x01; }
}
