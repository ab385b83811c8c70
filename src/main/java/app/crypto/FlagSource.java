package app.crypto;

/** Provider for a boolean flag. */
public interface FlagSource {
    boolean isEnabled();

    void reset();
}
