/*
 * Serves fixed portal answers from a JDK HttpServer on a loopback port and checks how the
 * service's internal* calls turn them into raw text, GWTServerResponse objects, or
 * HTTPForbiddenAccessException, ServerConnectionException and FatalException. A server with one
 * context per case is started before each test and stopped after it. A URL on a port that was
 * bound and released stands for a portal that refuses connections. Fixture bodies are written with
 * single quotes and swapped to double quotes when served.
 */
package dorlaren.android.dlog.backend.services;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.remote.*;

/** How the portal's answers become results or one of the app's three kinds of failure. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlingRemoteDataServiceTest {

    /**
     * An empty anonymous subclass with a null constructor argument; the tests call only its
     * internal* methods.
     */
    private final ExceptionHandlingRemoteDataService probe = new ExceptionHandlingRemoteDataService(null) { };
    private HttpServer server;
    private String base;
    private String closed;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; base is built from the chosen one after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body holds a line break and the text 'null' as its message; both are checked at 229
        // and 239.
        answer("/ok", 200, "{'response': {'status': 0, 'message': 'null',\n 'data': {'a': 1}}}");
        answer("/list", 200, "{'response': {'status': 0, 'message': 'saved', 'data': [1, 2]}}");
        answer("/expired", 200, "{'response': {'status': -401, 'message': 'not signed in'}}");
        answer("/refused", 200, "{'response': {'status': 3, 'message': 'no', 'data': {}}}");
        // An empty body is sent with length -1, which tells HttpServer there is no body at all.
        answer("/empty", 200, "");
        answer("/garbage", 200, "<html>oops</html>");
        answer("/forbidden", 403, "invalid login");
        // A 500 with a well-formed success body still fails, so the HTTP code is judged before the
        // body.
        answer("/broken", 500, "{'response': {'status': 0, 'message': 'x', 'data': {}}}");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The socket is closed when the try block ends, so nothing listens on that port and a
        // connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/ok"; // refused once closed
        }
    }

    /** Answers path with code and body, the body's single quotes sent as double quotes. */
    private void answer(String path, int code, String text) {
        String body = text.replace('\'', '"');
        server.createContext(path, exchange -> {
            // The request body is drained before replying, so a POST's payload is consumed before
            // the answer goes out.
            exchange.getRequestBody().readAllBytes();
            // body.length() counts chars; it matches the byte count only because every fixture is
            // ASCII.
            exchange.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
    }

    private GWTServerResponse get(String path, boolean dataIsArray) throws Exception {
        return probe.internalGWTGetExecute(base + path, dataIsArray);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void plainGetMapsHttpCodes() throws Exception {
        // The served body has a line break after 'null',; the expected text lacks it, so
        // internalExecute returns the lines joined without line breaks.
        assertEquals("{'response': {'status': 0, 'message': 'null', 'data': {'a': 1}}}",
                probe.internalExecute(base + "/ok").replace('"', '\''));
        assertThrows(HTTPForbiddenAccessException.class, () -> probe.internalExecute(base + "/forbidden"));
        assertThrows(ServerConnectionException.class, () -> probe.internalExecute(base + "/broken"));
        assertThrows(ServerConnectionException.class, () -> probe.internalExecute(closed));
    }

    @Test
    public void gwtGetMapsStatusAndBody() throws Exception {
        GWTServerResponse object = get("/ok", false);
        // The string "null" in the message field comes back as a Java null.
        assertNull(object.getMessage());
        assertEquals(1, ((JSONObject) object.getResponseObject()).getInt("a"));
        GWTServerResponse array = get("/list", true);
        assertEquals("saved", array.getMessage());
        assertEquals(2, ((JSONArray) array.getResponseObject()).length());

        // HTTP 200 with status -401 in the JSON maps to the same exception as an HTTP 403.
        assertThrows(HTTPForbiddenAccessException.class, () -> get("/expired", false));
        // Any other nonzero status, here 3, is fatal even though data is present.
        assertThrows(FatalException.class, () -> get("/refused", false));
        assertThrows(FatalException.class, () -> get("/empty", false));
        assertThrows(FatalException.class, () -> get("/garbage", false));
        // /ok carries an object, so asking for an array fails as fatal rather than returning the
        // wrong type.
        assertThrows(FatalException.class, () -> get("/ok", true));
        assertThrows(ServerConnectionException.class, () -> get("/broken", false));
        assertThrows(ServerConnectionException.class, () -> probe.internalGWTGetExecute(closed, false));
    }

    /** Fails today: without setDoOutput(true) the JDK refuses the POST body (save/delete event). */
    @Test
    public void gwtPostMapsTheSameWay() throws Exception {
        // The POST body is a plain map, posted to contexts that answer the same fixtures as the
        // GET tests.
        Object body = Collections.singletonMap("operationType", "add");
        assertTrue(probe.internalGWTPostExecute(base + "/list", true, body).getResponseObject() instanceof JSONArray);
        assertThrows(HTTPForbiddenAccessException.class, () -> probe.internalGWTPostExecute(base + "/expired", true, body));
        assertThrows(ServerConnectionException.class, () -> probe.internalGWTPostExecute(base + "/broken", true, body));
    }
}
