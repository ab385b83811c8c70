package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a script of APDUs prepared elsewhere (already secured by their author) on the selected applet, in order.
 */
public class SeosOfflineScriptExecutor {
    private final SecureElementConnection connection;

    public SeosOfflineScriptExecutor(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** The response of each command sent; the script stops after the first one that fails. */
    public List<ApduResult> execute(List<ApduCommand> script) throws IOException {
        // Sized for the whole script; fewer results come back when a command fails.
        List<ApduResult> results = new ArrayList<>(script.size());
        for (ApduCommand command : script) {
            // An IOException here ends the run, and the results collected so far are not returned.
            ApduResult result = connection.send(command);
            results.add(result);
            // The failing response stays as the last entry. A 61xx status counts as valid, so it
            // does not stop the script and no GET RESPONSE is sent for the waiting data.
            if (!result.isValidStatus()) {
                break;
            }
        }
        return results;
    }
}
