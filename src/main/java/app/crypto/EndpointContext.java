/*
 * Bundles the endpoint info, stored settings, API configuration and session manager so that one
 * object can carry them into session creation. It only keeps and returns the references given to
 * its constructor.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

public class EndpointContext {
    private final EndpointInfo endpointInfo;
    private final StoredSettings storedSettings;
    private final ApiConfiguration mApiConfiguration;
    private final SeosSessionManager connector;

    public EndpointContext(EndpointInfo endpointInfo,
            StoredSettings storedSettings, ApiConfiguration apiConfiguration, SeosSessionManager connector) {
        this.endpointInfo = endpointInfo;
        this.storedSettings = storedSettings;
        this.mApiConfiguration = apiConfiguration;
        this.connector = connector;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    /**
     * Returns the session manager passed in as connector.
     */
    public SeosSessionManager getConnector() {
        return connector;
    }

    public StoredSettings getStore() {
        return storedSettings;
    }

    public ApiConfiguration getApiConfiguration() {
        return mApiConfiguration;
    }
}
