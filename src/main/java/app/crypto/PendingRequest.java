package app.crypto;

/**
 * A request to the server that is kept until it has been sent.
 */
public class PendingRequest {
    /**
     * All fields are final and are set once in the constructor.
     */
    private final String url;
    private final String body;
    private final RemoteClient.RequestType method;

    public PendingRequest(String url, String body, RemoteClient.RequestType method) {
        this.url = url;
        this.body = body;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public RemoteClient.RequestType getMethod() {
        return method;
    }
}
