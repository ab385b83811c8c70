/*
 * Collects parsed APDU commands in insertion order, added one at a time or built in bulk from hex
 * strings, and exposes them only as a read-only view.
 */
package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduCommandList {
    private final List<ApduCommand> commands = new ArrayList<>();

    /**
     * Commands are appended in the same order as the input strings, and an empty input list gives
     * an empty command list.
     */
    public static ApduCommandList fromHexStrings(List<String> hexStrings) {
        ApduCommandList apduCommandList = new ApduCommandList();
        for (String parseHexString : hexStrings) {
            apduCommandList.add(ApduCommand.parseHexString(parseHexString));
        }
        return apduCommandList;
    }

    public boolean isEmpty() {
        return this.commands.isEmpty();
    }

    public void add(ApduCommand command) {
        this.commands.add(command);
    }

    public void clear() {
        this.commands.clear();
    }

    /**
     * The result is a view over the live list, so later add and clear calls show through it while
     * callers cannot change it.
     */
    public List<ApduCommand> getCommands() {
        return Collections.unmodifiableList(this.commands);
    }
}
