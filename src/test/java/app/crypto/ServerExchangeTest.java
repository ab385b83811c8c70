/*
 * Tests drive the SDK's HTTP clients and server-driven sessions against an HttpServer bound to
 * loopback on a free port. The server records each request as "METHOD path body" in received and
 * answers from the answers queue in order, falling back to 204 with no body when the queue is
 * empty. A test therefore scripts its responses with answer before acting and checks the recorded
 * requests afterwards. Other tests check invitation codes and command parsing without the server.
 * Helpers build a progress callback that records events as strings and a StoredSettings proxy that
 * records putValue calls.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SDK's exchanges with its servers, against a loopback server the test starts. */
public class ServerExchangeTest {
    /**
     * Created before each test and stopped after it, so requests and answers never carry between
     * tests.
     */
    private HttpServer server;
    private String baseUrl;
    /**
     * Filled from the server's handler thread; tests read it only after their requests have
     * returned.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Each entry is an Integer status and a String body; the handler takes one per request.
     */
    private final Deque<Object[]> answers = new ArrayDeque<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Requests nobody scripted get 204 with an empty body.
            Object[] answer = answers.isEmpty() ? new Object[]{204, ""} : answers.poll();
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body follows, while 0 would mean chunked
            // encoding, so an empty body is sent as -1.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            // Closing the response stream completes the exchange, even when nothing was written.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL ends in "/tsm/", so baseUrl + "invite" arrives with the path "/tsm/invite".
        baseUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/tsm/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Queues one response; call it once per expected request, in the order the requests will
     * arrive.
     */
    private void answer(int status, String body) {
        answers.add(new Object[]{status, body});
    }

    @Test
    public void clientPostsJsonAndReturnsEveryStatusAsAResponse() throws Exception {
        answer(201, "{\"ok\":true}");
        answer(404, "no such code");
        RemoteClient client = new DefaultTrackerConfig();

        // Both calls are POSTs carrying the given JSON as the body, and the 404 still comes back
        // as a response with its status and body rather than as an exception.
        ServerResponse created = client.send(baseUrl + "invite", "{\"a\":1}", RemoteClient.RequestType.INVITATION);
        ServerResponse missing = client.send(baseUrl + "invite", "{}", RemoteClient.RequestType.COMMAND);

        assertEquals(Arrays.asList("POST /tsm/invite {\"a\":1}", "POST /tsm/invite {}"), received);
        assertTrue(created.isSuccess());
        assertEquals("{\"ok\":true}", created.getMessage());
        assertEquals(404, missing.getStatusCode());
        assertEquals("no such code", missing.getMessage());
    }

    @Test
    public void deferredRequestGetsOnlyWhenInvokedAndRelativeUrlsUseTheServerAddress() throws Exception {
        answer(200, "{\"events\":[\"ERROR\"]}");
        // request only builds the call; the GET is sent on invoke, and the relative path
        // "events/x" resolves against the configured base URL to "/tsm/events/x".
        kotlin.jvm.functions.Function0<ServerResponse> call =
                new DefaultTrackerConfig(RetryPolicy.create(), baseUrl).request("events/x", RemoteClient.Endpoint.EVENTS);
        assertTrue(received.isEmpty());

        assertEquals("{\"events\":[\"ERROR\"]}", call.invoke().getMessage());
        // The trailing space stands for the empty body of the GET in the recorded string.
        assertEquals(Arrays.asList("GET /tsm/events/x "), received);
    }

    @Test
    public void unreachableServerIsAServerException() {
        String url = baseUrl;
        // With the server stopped the URL points at a closed port, so send must throw
        // ServerException instead of returning a response.
        server.stop(0);
        try {
            new DefaultTrackerConfig().send(url, "{}", RemoteClient.RequestType.OPEN);
            fail();
        } catch (ServerException expected) {
            // refused
        }
    }

    @Test
    public void invitationCodeNamingNoEnvironmentIsAnUnknownInvitationCode() {
        try {
            // "zz" names no environment, so the check fails with UNKNOWN_INVITATION_CODE.
            TsmEnvironment.checkInvitationCode(Environment.PROD, "zz");
            fail();
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, e.getErrorCode());
        }
    }

    @Test
    public void commandParserReadsTheClassTheCommandTypeNames() {
        // commandType picks the class: POLL gives PollForMoreData with its interval, AKE gives
        // AkeCommand with its commands and keepSession, and CDM stays a plain SetupCommand holding
        // only its id.
        SetupCommand poll = CommandParser.parse("{\"commandType\":\"POLL\",\"commandId\":\"1\",\"pollIntervalMillis\":250}");
        SetupCommand ake = CommandParser.parse("{\"commandType\":\"AKE\",\"commandId\":\"2\",\"commands\":[\"00A4\"],\"keepSession\":true}");
        SetupCommand cdm = CommandParser.parse("{\"commandType\":\"CDM\",\"commandId\":\"3\"}");

        assertEquals(250, ((PollForMoreData) poll).getPollIntervalMillis());
        assertEquals(Arrays.asList("00A4"), ((AkeCommand) ake).getCommands());
        assertTrue(((AkeCommand) ake).isKeepSession());
        assertEquals(SetupCommand.class, cdm.getClass());
        assertEquals("3", cdm.getCommandId());
    }

    @Test
    public void readbackOpensTheSessionAndEndsOnAnEmptyCommandList() throws Exception {
        // An empty readbackApdus list ends the readback after the first exchange, so exactly one
        // request is recorded.
        answer(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[]}");

        new ReadbackSession(null, "reader-7", "endpoint-9").performReadback(baseUrl + "readback");

        // The POST body carries the reader and endpoint ids exactly as they were passed in.
        assertEquals(Arrays.asList("POST /tsm/readback {\"readerId\":\"reader-7\",\"endpointId\":\"endpoint-9\"}"), received);
    }

    @Test(expected = SecureStorageException.class)
    public void readbackRefusedByTheServerFails() throws Exception {
        // A 500 from the readback endpoint must surface as SecureStorageException.
        answer(500, "");
        new ReadbackSession(null, "reader-7", "endpoint-9").performReadback(baseUrl + "readback");
    }

    @Test
    public void keyUpdateCarriesOutTheServersCommandsAndRecordsTheSync() {
        // The first answer is a POLL command with a zero interval; the empty 200 answers the
        // status the session posts back.
        answer(200, "{\"seosCommandType\":\"POLL\",\"commandId\":\"c1\",\"pollIntervalMillis\":0}");
        answer(200, "");
        Map<String, Long> stored = new HashMap<>();
        List<String> seen = new ArrayList<>();

        KeyUpdateSession session = new KeyUpdateSession("app", "instance-1", settings(stored),
                new DefaultTrackerConfig(RetryPolicy.create(), baseUrl), null, callback(seen), null);
        session.execute().reset();

        // The command is fetched with GET, and the result goes back as a POST of an OK status with
        // no response APDUs to "/tsm/".
        assertEquals("GET", received.get(0).split(" ")[0]);
        assertEquals("POST /tsm/ {\"commandStatus\":\"OK\",\"responseApdus\":[]}", received.get(1));
        // The callback sees one POLL progress event and then completion, and the sync is stored
        // under the instance id.
        assertEquals(Arrays.asList("progress POLL", "completed"), seen);
        assertTrue(stored.containsKey("instance-1"));
    }

    @Test
    public void keyUpdateRefusedByTheServerFailsWithTheEndpointError() {
        // A 403 must fail the update with ENDPOINT_ERROR, leave the result disabled and store
        // nothing.
        answer(403, "forbidden");
        Map<String, Long> stored = new HashMap<>();
        List<String> seen = new ArrayList<>();

        FlagSource result = new KeyUpdateSession("app", "instance-1", settings(stored),
                new DefaultTrackerConfig(RetryPolicy.create(), baseUrl), null, callback(seen), null).execute();
        result.reset();

        assertEquals(Arrays.asList("failed ENDPOINT_ERROR"), seen);
        assertTrue(!result.isEnabled() && stored.isEmpty());
    }

    /**
     * Records each callback as a string so a test can compare the whole sequence of events.
     */
    private static MobileKeysProgressCallback callback(List<String> seen) {
        return new MobileKeysProgressCallback() {
            @Override
            public void handleMobileKeysTransactionProgress(ProgressEvent event) {
                seen.add("progress " + event.getType());
            }

            @Override
            public void handleMobileKeysTransactionCompleted() {
                seen.add("completed");
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                seen.add("failed " + e.getErrorCode());
            }
        };
    }

    /** Settings that keep the values put and answer nothing else. */
    static StoredSettings settings(Map<String, Long> values) {
        // putValue calls go into the map; every method returning boolean answers false, every one
        // returning long answers -1, and all others answer null.
        return (StoredSettings) Proxy.newProxyInstance(StoredSettings.class.getClassLoader(),
                new Class<?>[]{StoredSettings.class}, (proxy, method, args) -> {
                    if (method.getName().equals("putValue")) {
                        values.put((String) args[0], (Long) args[1]);
                    }
                    if (method.getReturnType() == boolean.class) {
                        return false;
                    }
                    return method.getReturnType() == long.class ? (Object) (-1L) : null;
                });
    }
}
