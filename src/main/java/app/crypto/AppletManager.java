/*
 * Implements CardManager as a thin layer over CipherOps, whose singleton holds the shared
 * processors, applet state and current applet. Creating an applet takes two ordered steps: attach
 * a processor to the id, then run that processor on the install data while the id is temporarily
 * current. Lookups, selection, state access and reset go straight to CipherOps, and shutdown
 * resets before shutting down.
 */
package app.crypto;

public class AppletManager implements CardManager {
    public AppletManager(byte debugLevel) {
        // Chaining to the no-argument constructor initializes the runtime before the diagnostics
        // level is set.
        this();
        Diagnostics.setLevel(debugLevel);
    }

    public AppletManager() {
        CardRuntime.initialize();
    }

    /**
     * Runs the applet's processor with the applet set as current, then restores the previous current applet.
     */
    private AppletId installApplet(AppletId appletId, byte[] data, short dataLength,  final byte cmd) throws RuntimeException {
        // The caller's current applet is saved so the finally block can restore it whether
        // processing succeeds or throws.
        AppletId caller = CipherOps.instance().currentApplet();

        try {
            CipherOps.instance().setCurrentApplet(appletId);
            ResponseProcessor proc = CipherOps.instance().getProcessor(appletId);
            if (proc == null) {
                // A missing processor raises status 4, which the catch below wraps like any other
                // failure.
                StatusException.throwWithStatus((short) 4);
            }
            proc.processData(data, dataLength, cmd);
        } catch (Exception e) {
            RuntimeException exc;
            // Every exception is rethrown as RuntimeException, so status errors do not escape as
            // StatusException. Only the status case appends the status value to the message.
            if (e instanceof StatusException) {
                StatusException statusException = (StatusException) e;
                exc = new RuntimeException("CreateApplet failed - message:" + e.getMessage() +
                        ", cause: " + e.getCause() + " Javacard reason: " + statusException.getStatus());
            } else {
                exc = new RuntimeException("CreateApplet failed - message:" + e.getMessage() +
                        ", cause: " + e.getCause());
            }
            throw exc;
        }  finally {
            CipherOps.instance().setCurrentApplet(caller);
        }
        return appletId;
    }

    private AppletId attachSession(AppletId appletId, ResponseProcessor processor) throws StatusException {
        // A null processor fails with status 1 before anything is attached.
        if (processor == null) {
            StatusException.throwWithStatus((short) 1);
        }

        CipherOps.instance().attachProcessor(appletId, processor);

        return appletId;
    }

    @Override
    public ApduResponseData lookupApplet(AppletId appletId) throws StatusException {
        return CipherOps.findApplet(appletId);
    }

    @Override
    public void resetCard() {
        CipherOps.instance().reset();
    }

    @Override
    public AppletId createApplet(AppletId appletId, ResponseProcessor processor, byte[] data, short dataLength, byte init) throws StatusException {
        // The processor must be attached first, because installApplet looks it up by id and fails
        // with status 4 if it is absent.
        attachSession(appletId, processor);

        return installApplet(appletId, data, dataLength, init);
    }

    @Override
    public ApduResponseData selectApplet(CryptoOps crypto) throws StatusException {
        return CipherOps.findAppletBySession(crypto);
    }

    @Override
    public EngineBase getAppletState(AppletId appletId) {
        return CipherOps.instance().getState(appletId);
    }

    @Override
    public ApduResponseData lookupSession(CryptoOps crypto) {
        return CipherOps.findSession(crypto);
    }

    @Override
    public void shutdown() {
        resetCard();
        CipherOps.instance().shutdown();
    }

    @Override
    public AppletId createAppletWithoutData(AppletId appletId, ResponseProcessor processor) throws StatusException {
        // Installs with an empty buffer, length 0 and init byte 0.
        return createApplet(appletId, processor, new byte[0], (short) 0, (byte) 0x00);
    }

    @Override
    public AppletId createFromData(byte[] data, short offset, byte initFlag) {

        // Unlike createApplet, this attaches no processor and runs no install step.
        return CipherOps.fromData(data, offset,  initFlag);
    }

    @Override
    public void setDebugLevel(byte level) {
        // Sets the level through CipherOps, whereas the debug constructor uses
        // Diagnostics.setLevel.
        CipherOps.setDebugLevel(level);
    }
}
