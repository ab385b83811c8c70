package app.crypto;

/**
 * Abstraction for obtaining current time.
 */
public interface TimeSource {

    long currentTimeMillis();

}
