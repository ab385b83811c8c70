package app.crypto;

/** Flag backed by a single boolean. */
public class FlagState implements FlagSource {

    private final boolean flag;

    public FlagState(boolean flag) {
        this.flag = flag;
    }

    @Override
    public boolean isEnabled() {
        return flag;
    }

    @Override
    public void reset() {
        // Immutable flag; nothing to reset.
    }
}
