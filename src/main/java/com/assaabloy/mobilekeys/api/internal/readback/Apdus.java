package com.assaabloy.mobilekeys.api.internal.readback;

import java.util.List;

/**
 * A readback exchange with the server: the commands it sends to the endpoint, or the endpoint's answers.
 */
public class Apdus {
    private final String sessionId;
    private final List<String> readbackApdus;

    /**
     * The list is kept as passed, not copied, so later changes by the caller show through the
     * getter.
     */
    public Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        this.readbackApdus = readbackApdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getReadbackApdus() {
        return readbackApdus;
    }
}
