/*
 * Base for engines that subclasses configure through setParameters. The final processBlocks,
 * finish and isComplete pass this instance to CipherOps, while canBatch, onReset and createHandler
 * give overridable defaults of true, nothing and null.
 */
package app.crypto;

public abstract class EngineBase {

    public abstract void setParameters(ApduBuffer params) throws StatusException;

    /**
     * Always throws StatusException with status 0x6A81, whatever the arguments.
     */
    public static void failStatic(byte[] buf, short offset, byte len) throws StatusException {
        StatusException.throwWithStatus((short) 0x6A81);
    }

    public boolean canBatch() {
        return true;
    }

    public void onReset() {
    }

    public EngineHandler createHandler(AppletId key, byte layout) {
        return null;
    }

    public final void processBlocks(byte[] buf, short offset, byte len) throws StatusException {
        // Only lengths 5 to 16 pass; 4 or 17 go to status 1 before CipherOps sees the data.
        if (len < 5 || len > 16)
            StatusException.throwWithStatus((short) 1);
        CipherOps.processEngineBlocks(this, buf, offset, len);
    }

    public final void finish() throws StatusException {
        CipherOps.finishEngine(this);
    }

    public final boolean isComplete() {
        return CipherOps.isEngineComplete(this);
    }

}
