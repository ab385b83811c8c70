/*
 * A session with the Seos applet: commands run through execute while it is open, and close ends
 * it. OpenSession implements it.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * An open session with the Seos applet.
 */
public interface Session {
    <T> CommandResult<T> execute(Command<T> command);

    boolean isOpen();

    void close();

    /**
     * Selects again with new parameters on the same connection, replacing the selection result and
     * any secure-messaging state.
     */
    void reSelect(SessionParameters parameters) throws SessionException;

    /**
     * What the last successful selection answered.
     */
    SelectionResult selectionResult();
}
