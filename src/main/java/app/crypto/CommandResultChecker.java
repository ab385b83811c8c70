package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.commands.CommandResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandResultChecker {
    
    private static final Logger LOG = LoggerFactory.getLogger(CommandResultChecker.class);
    
    private CommandResultChecker() {
    }
    
    /**
     * Throws if a command has failed.
     * 
     * @param commandResult The command result to check
     * @param commandName The name of the command
     * @throws SecureElementException if the command failed
     */
    public static void checkSuccess(CommandResult commandResult, String commandName) {
        if (commandResult.status() == CommandResult.Status.FAILED) {
            String msg = commandName + StringDecoder.decode("", '+', 'D', '\u0003') + commandResult.statusWord();
            throw new SecureElementException(msg, commandResult.statusWord());
        }
    }
}
