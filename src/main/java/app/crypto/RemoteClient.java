package app.crypto;

import kotlin.jvm.functions.Function0;

/**
 * Client of the SDK's servers (endpoint setup and key update, readback, device eligibility, analytics event filter):
 * JSON bodies over HTTP. A relative URL is taken from the client's server address.
 */
public interface RemoteClient {

    /** What a request sent with {@link #send} carries; each is POSTed with its JSON body. */
    enum RequestType {
        INVITATION, COMMAND, OPEN, APDUS, ACKNOWLEDGEMENT
    }

    /** What a deferred request fetches. */
    enum Endpoint {
        EVENTS
    }

    enum Mode {
        DEFAULT
    }

    /**
     * Every RequestType is POSTed with its JSON body.
     */
    ServerResponse send(String url, String body, RequestType type) throws ServerException;

    /** Sends the body (if any) with the given HTTP method. */
    ServerResponse request(String url, String method, String body, Mode mode) throws ServerException;

    /** @return a call that fetches the endpoint when it is invoked */
    Function0<ServerResponse> request(String url, Endpoint endpoint);
}
