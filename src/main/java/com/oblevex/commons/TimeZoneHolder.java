package com.oblevex.commons;

import java.util.TimeZone;

/**
 * Default time zone, captured when this class is loaded.
 */
public class TimeZoneHolder {
    /**
     * Read once at class load. Later changes to the default zone are not reflected.
     */
    public static final TimeZone defaultZone = TimeZone.getDefault();
}
