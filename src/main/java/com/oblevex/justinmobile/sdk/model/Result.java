package com.oblevex.justinmobile.sdk.model;

/**
 * The lock's answer to an opening: ACCESS_GRANTED, ACCESS_REJECTED, or 0 when the result is unknown.
 */
public class Result {

    public static final int ACCESS_GRANTED = 1;
    public static final int ACCESS_REJECTED = 2;

    private final int opResult;

    /**
     * Any int is kept unchecked; 0 stands for an unknown result.
     */
    public Result(int opResult) {
        this.opResult = opResult;
    }

    public int getOpResult() {
        return opResult;
    }
}
