package app.crypto;

/**
 * Default implementation of {@link TimeSource}.
 */
public final class SystemTimeSource implements TimeSource {

    @Override
    public final long currentTimeMillis() {return TimeUtils.currentTimeMillis();}

}
