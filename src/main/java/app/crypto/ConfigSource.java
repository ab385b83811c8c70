/*
 * Supplies a SecureChannel configuration through a single getter.
 */
package app.crypto;

public interface ConfigSource {
    SecureChannel getConfig();
}
