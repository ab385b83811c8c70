package app.crypto;

public abstract class EngineBase {

    public abstract void setParameters(EngineParameters params) throws StatusFault;

    /**
     * Always throws StatusFault with status 0x6A81, whatever the arguments.
     */
    public static void failStatic(byte[] buf, short offset, byte len) throws StatusFault {
        StatusFault.throwStatus((short) 0x6A81);
    }

    public boolean canBatch() {
        return true;
    }

    public void onReset() {
    }

    public EngineHandler createHandler(EngineSpec key, byte layout) {
        return null;
    }

    /**
     * Only lengths from 5 to 16 are allowed; anything else fails with reason 1 before any
     * processing.
     */
    public final void processBlocks(byte[] buf, short offset, byte len) throws SystemFault {
        if (len < 5 || len > 16)
            SystemFault.signal((short) 1);
        CipherOps.processEngineBlocks(this, buf, offset, len);
    }

    public final void finish() throws SystemFault {
        CipherOps.finishEngine(this);
    }

    public final boolean isComplete() {
        return CipherOps.isEngineComplete(this);
    }

}
