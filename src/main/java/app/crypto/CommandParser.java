/*
 * Parses a server setup command from JSON twice: first as the base SetupCommand to read its
 * command type, then again as the subclass that type selects.
 */
package app.crypto;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.google.gson.Gson;

/**
 * Reads a setup command of the server as the class its command type names.
 */
public final class CommandParser {
    private CommandParser() {
    }

    public static SetupCommand parse(String json) {
        Gson gson = new Gson();
        SetupCommand command = gson.fromJson(json, SetupCommand.class);
        // Types other than POLL and AKE keep the base object from the first parse.
        switch (command.getCommandType()) {
            case POLL:
                return gson.fromJson(json, PollForMoreData.class);
            case AKE:
                return gson.fromJson(json, AkeCommand.class);
            default:
                return command;
        }
    }
}
