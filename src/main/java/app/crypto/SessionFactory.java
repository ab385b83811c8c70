/*
 * Creates session result collectors, either with no arguments or from a callback, HTTP client,
 * endpoint context, store, pending-request queue and application properties.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.List;
import java.util.Queue;

public interface SessionFactory {

    OpeningResultCollector createSession();

    OpeningResultCollector createSessionWithProperties(MobileKeysCallback callback,
            RemoteClient httpClient, EndpointContext endpointContext,
            StoredSettings store, Queue<PendingRequest> requestQueue,
            List<? extends ApplicationProperty> properties);

}
