package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Extra information a reader connection reports.
 */
public enum ReaderConnectionInfoType {
    INFO_NO_INFO,
    /** The secure element answered a command with an error status word. */
    INFO_ERROR;

    /** The information a status word of the secure element gives. */
    public static ReaderConnectionInfoType fromStatusWord(StatusWord status) {
        // Any status word other than NO_ERROR counts as an error, and so does null.
        return StatusWord.NO_ERROR.equals(status) ? INFO_NO_INFO : INFO_ERROR;
    }
}
