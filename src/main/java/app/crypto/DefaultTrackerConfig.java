/*
 * Performs blocking HTTP requests with HttpURLConnection and wraps status and body in a
 * ServerResponse. send posts its body, pollStream issues a bodiless GET, and both end in the
 * four-argument request, which opens, writes, reads and disconnects one connection per call. The
 * two-argument request instead returns a DeferredCall holding this client for later.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.jvm.functions.Function0;

/**
 * The SDK's {@link RemoteClient} over HttpURLConnection: JSON bodies, connect and read timeouts from a
 * {@link RetryPolicy}; answers of any status come back as a {@link ServerResponse}, I/O failures as a
 * {@link ServerException}.
 */
public class DefaultTrackerConfig implements RemoteClient {
    private final RetryPolicy policy;
    /**
     * Null means each URL is used as given; otherwise relative URLs resolve against it, while
     * absolute ones replace it under java.net.URL's rules.
     */
    private final String serverUrl;

    public DefaultTrackerConfig() {
        this(RetryPolicy.create());
    }

    public DefaultTrackerConfig(RetryPolicy policy) {
        this(policy, null);
    }

    /**
     * @param serverUrl the address relative URLs are taken from
     */
    public DefaultTrackerConfig(RetryPolicy policy, String serverUrl) {
        this.policy = policy;
        this.serverUrl = serverUrl;
    }

    @Override
    public ServerResponse send(String url, String body, RequestType type) throws ServerException {
        return request(url, "POST", body, Mode.DEFAULT);
    }

    @Override
    public Function0<ServerResponse> request(String url, Endpoint endpoint) {
        return new DeferredCall(this, url, endpoint);
    }

    public ServerResponse pollStream(String url, Endpoint endpoint) throws ServerException {
        return request(url, "GET", null, Mode.DEFAULT);
    }

    @Override
    public ServerResponse request(String url, String method, String body, Mode mode) throws ServerException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (serverUrl != null ? new URL(new URL(serverUrl), url) : new URL(url))
                    .openConnection();
            // The single policy timeout, in milliseconds, bounds both connecting and each read;
            // for example 30 seconds becomes 30000.
            int timeout = (int) policy.getTimeUnit().toMillis(policy.getTimeout());
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // A null body sends no entity and no Content-Type; the text is encoded as UTF-8 to
            // match the declared charset.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Status 400 and above is read from the error stream, so an error answer still returns
            // normally with its body; a missing stream gives an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ServerResponse(status, in == null ? "" : readAll(in));
        } catch (IOException e) {
            // Only I/O failures become ServerException, carrying the method and URL; the finally
            // block disconnects in every case.
            throw new ServerException(method + " " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Loops until the end of the stream; the try closes the stream even when reading
            // fails.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
