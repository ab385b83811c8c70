package app.crypto;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The secure element's answers to a script of commands.
 */
public class CommandOutcome {
    private final List<ApduResult> results;

    public CommandOutcome(List<ApduResult> results) {
        this.results = results;
    }

    /** @return the answers as hex strings */
    public List<String> getResponseApdus() {
        // Keeps the order of results, one hex string per answer; no results give an empty list.
        List<String> apdus = new ArrayList<>(results.size());
        for (ApduResult result : results) {
            apdus.add(result.toHexString());
        }
        return apdus;
    }
}
