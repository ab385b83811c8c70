package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * The outcome of a session command: its status word and, on success, the response data read by the command.
 */
public final class CommandResult<T> {
    public enum Status {
        SUCCESS,
        FAILED
    }

    private final StatusWord statusWord;
    private final T responseData;

    public CommandResult(StatusWord statusWord, T responseData) {
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public Status status() {
        // Only 9000 counts as success; 61xx and every other word are FAILED.
        return StatusWord.NO_ERROR.equals(statusWord) ? Status.SUCCESS : Status.FAILED;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    /**
     * Null data does not imply failure: GET DATA of an absent object succeeds with no data.
     */
    public boolean hasResponseData() {
        return responseData != null;
    }

    public T responseData() {
        return responseData;
    }
}
