package com.assaabloy.mobilekeys.api;

/**
 * The application's identity as the SDK reports it to the server.
 */
public class ApiConfiguration {
    private final String applicationId;
    private final String applicationDescription;

    /**
     * Both values are stored as given; nothing here rejects null or empty strings.
     */
    public ApiConfiguration(String applicationId, String applicationDescription) {
        this.applicationId = applicationId;
        this.applicationDescription = applicationDescription;
    }

    public String applicationId() {
        return applicationId;
    }

    public String applicationDescription() {
        return applicationDescription;
    }
}
