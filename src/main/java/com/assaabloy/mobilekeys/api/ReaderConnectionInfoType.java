package com.assaabloy.mobilekeys.api;

/**
 * Extra information a reader connection reports.
 */
public enum ReaderConnectionInfoType {
    INFO_NO_INFO
}
