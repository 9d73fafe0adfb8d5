/*
 * Runs HttpConnectorBase under Robolectric through TestConnector, whose abstract methods return
 * null, false or nothing. It covers the static uid, DDNS and port-pair parsers, the registry of
 * connectors by device id and uid, login reply parsing, and real HTTP requests to servers started
 * on the loopback interface. Every reply reaches handler on the main looper and is stored in
 * replies under its what, and await idles that looper until the what appears. Before each test,
 * register empties the tunnel map, registers TestConnector and pushes one request through the proc
 * thread; after each test, release quits everything and stops the servers.
 */
package app.connector;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpConnectorBaseTest {
    /** Stands for connect.HttpConnector (another helper's) until it is in the build. */
    public static class TestConnector extends HttpConnectorBase {
        public TestConnector(DeviceInfo info, Credentials account) { super(info, account); }
        @Override public boolean checkAlive(Endpoint target, Handler handler, int timeout) { return false; }
        @Override public DeviceInfo getDeviceProfile() { return null; }
        @Override public Credentials getLoginProfile() { return null; }
        @Override protected void onTunnelShutdown(int tunnelPort) {}
        /**
         * The only default port is 9090, the port the tunnel map line and mapPort use in the uid
         * test below.
         */
        @Override protected HostUrls2 createHostUrls(String host) {
            return new HostUrls2() {
                @Override public PortList getAllPorts() { return null; }
                @Override protected String getOtherUrl(int type) { return null; }
                @Override protected boolean setOtherUrl(int type, String url, int port) { return false; }
                @Override protected String getOtherProtocol(int type) { return null; }
                @Override public int[] getDefaultPortList() { return new int[] {9090}; }
            };
        }
    }

    /**
     * Maps each reply Message's what to its obj; a later reply with the same what replaces the
     * earlier one.
     */
    private final Map<Integer, Object> replies = new HashMap<>();
    /**
     * Bound to the main looper, so under Robolectric its messages are handled only when the test
     * idles that looper, as await does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) { replies.put(msg.what, msg.obj); }
    };
    /**
     * Every HttpServer that device() starts, kept so that release can stop it after the test.
     */
    private final List<HttpServer> devices = new ArrayList<>();

    @Before
    public void register() throws Exception {
        // Each test starts with no uid in the tunnel map, so no uid is reachable until a test
        // writes one.
        writeTunnelMap("");
        HashMap<String, TransferAgent.ParseMethod> parsers = new HashMap<>();
        // GetStatus replies are read through their Result field, which the JSON command test's
        // server sets to OK.
        parsers.put("GetStatus", new TransferAgent.ParseMethod("GetStatus", "Result"));
        HttpConnectorBase.registerSubclass(TestConnector.class, parsers, null, null, 1);
        // one request through the proc thread, so its looper is up before releaseAll quits it
        HttpConnectorBase.requestProc(new HttpConnectorBase.ApiRequest("Ready", null, null, false, handler, 0, null, null, null));
        // The Ready request's reply, under what 0, shows that the proc thread has handled a
        // request.
        await(0);
    }

    @After
    public void release() {
        // Empties the registry and stops the tunnel center, as the registry test checks, before
        // the servers stop.
        HttpConnectorBase.releaseAll();
        for (HttpServer device : devices) device.stop(0);
    }

    @Test
    public void uidsAreSevenLettersOrDigitsAndNotBlank() {
        // Seven characters, letters or digits in either case. The rejects are null, empty, all
        // zeros despite seven digits, six characters, eight characters, and one containing a dash.
        assertTrue(HttpConnectorBase.isValidUid("a1B2c3D"));
        for (String bad : new String[] {null, "", "0000000", "a1B2c3", "a1B2c3D4", "a1-2c3D"}) {
            assertFalse(bad, HttpConnectorBase.isValidUid(bad));
        }
    }

    @Test
    public void ddnsNamesKeepSchemeHostAndPortOnly() {
        // A bare host name gains a trailing slash and no scheme, a full URL is cut after its port,
        // and empty and null both give the empty string.
        assertEquals("cam.example.net/", HttpConnectorBase.parseDdnsUrl("cam.example.net"));
        assertEquals("https://cam.example.net:9091/", HttpConnectorBase.parseDdnsUrl("https://cam.example.net:9091/live/x"));
        assertEquals("", HttpConnectorBase.parseDdnsUrl(""));
        assertEquals("", HttpConnectorBase.parseDdnsUrl(null));
    }

    @Test
    public void portPairsSkipMalformedEntriesAndKeepTheLastRepeat() throws Exception {
        // parsePortPairs is private, so it is reached by reflection; invoke with a null receiver
        // works only because it is static.
        Method parse = HttpConnectorBase.class.getDeclaredMethod("parsePortPairs", String.class);
        parse.setAccessible(true);
        // 80:8080 and 443:8443 are kept, bad (no colon) and x:1 (not a number) are dropped, and
        // 443:8444:9 still gives 443 to 8444. That replaces 8443, so a third field is ignored and
        // the later repeat wins.
        assertEquals(Map.of(80, 8080, 443, 8444), parse.invoke(null, "80:8080,443:8443,bad,x:1,443:8444:9"));
    }

    @Test
    public void registryKeepsOneConnectorPerDeviceIdAndTracksSharedUids() {
        HttpConnectorBase a = connector("cam-a", "ABC1234", null, null);
        // The same id returns the same connector, even when no uid is given.
        assertSame(a, connector("cam-a", null, null, null));
        // An empty id gives no connector, even with a valid uid.
        assertNull(connector("", "ABC1234", null, null));
        // A new id with neither a uid nor a host gives none either.
        assertNull(connector("cam-x", null, null, null));
        // Null credentials give no connector, whatever the uid and id.
        assertNull(HttpConnectorBase.getInstance(new DeviceInfo("ABC1234", null, null, "cam-y", "y"), null));
        // A second id may share a uid, and the uid list still holds that uid once.
        HttpConnectorBase b = connector("cam-b", "ABC1234", null, null);
        connector("cam-c", null, "cam.example.net", "9090");
        List<String> ids = Arrays.asList(HttpConnectorBase.getRegisteredIdList());
        Collections.sort(ids);
        assertEquals(Arrays.asList("cam-a", "cam-b", "cam-c"), ids);
        assertArrayEquals(new String[] {"ABC1234"}, HttpConnectorBase.getRegisteredUidList());

        // Removing by id returns the connector and stops it, but the uid stays listed while cam-b
        // still uses it.
        assertSame(a, HttpConnectorBase.removeDevice("cam-a"));
        assertFalse(a.isAlive());
        assertArrayEquals(new String[] {"ABC1234"}, HttpConnectorBase.getRegisteredUidList());
        // Removing the last connector with the uid empties the uid list; a second removal of a
        // gone id returns null.
        HttpConnectorBase.removeDevice(b);
        assertEquals(0, HttpConnectorBase.getRegisteredUidList().length);
        assertNull(HttpConnectorBase.removeDevice("cam-a"));

        // releaseAll also empties the id list and stops the tunnel center.
        HttpConnectorBase.releaseAll();
        assertEquals(0, HttpConnectorBase.getRegisteredIdList().length);
        assertFalse(HttpConnectorBase.isTunnelCenterAlive());
    }

    @Test
    public void loginRepliesSetTheLoginModeAndKeepTheDdnsName() {
        HttpConnectorBase cam = connector("cam-a", "ABC1234", "cam.example.net", "9090");
        assertEquals(HttpConnectorBase.LoginMode.UNKNOWN, cam.getLoginMode());
        // Feeds a Login reply straight to the connector's transfer agent, with LoginResult as its
        // result field. GUEST counts as logged in and sets the GUEST mode.
        cam.mTxAgent.setResponseData("Login", "LoginResult", "{\"LoginResult\":\"GUEST\",\"MacAddress\":\"00:11:22:33:44:55\"}");
        assertTrue(cam.isLoggedIn(true));
        assertEquals(HttpConnectorBase.LoginMode.GUEST, cam.getLoginMode());
        // The host given at creation still counts as a valid DDNS name after the login reply.
        assertTrue(cam.hasValidDdns());

        // An ERROR reply is a login error, and the connector is not logged in.
        cam.mTxAgent.setResponseData("Login", "LoginResult", "{\"LoginResult\":\"ERROR\"}");
        assertTrue(cam.isLoginError(true));
        assertFalse(cam.isLoggedIn(false));

        // OK means the ADMIN mode, and clearLoginResult returns the connector to not logged in and
        // UNKNOWN.
        cam.mTxAgent.setResponseData("Login", "LoginResult", "{\"LoginResult\":\"OK\"}");
        assertTrue(cam.isLoggedIn(true));
        assertEquals(HttpConnectorBase.LoginMode.ADMIN, cam.getLoginMode());
        cam.clearLoginResult();
        assertFalse(cam.isLoggedIn(true));
        assertEquals(HttpConnectorBase.LoginMode.UNKNOWN, cam.getLoginMode());
    }

    @Test
    public void loginAndABodylessCommandReachJsonCommandWithTokenAndUserAgent() throws Exception {
        // Written from the server's threads and read by the test thread, hence the synchronized
        // list.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Login replies carry the token t1, and every other path gets a plain OK Result.
        int port = device(path -> path.endsWith("Login") ? "{\"LoginResult\":\"OK\",\"Token\":\"t1\"}" : "{\"Result\":\"OK\"}", seen);
        HttpConnectorBase.setUserAgent("viewer-test");
        // Reached by host and port alone, with no uid, so requests go straight to the local
        // server.
        HttpConnectorBase cam = connector("cam-ip", null, "127.0.0.1:" + port, "" + port);

        // The login outcome is posted to handler as what 1, Boolean.TRUE on success.
        assertTrue(cam.login(null, "admin", "pw", handler, 1));
        assertEquals(Boolean.TRUE, await(1));
        // The json/ prefix puts the command under /json/, and the Token header carries the t1 that
        // the login returned.
        assertTrue(HttpConnectorBase.requestSimpleProc(cam, "GetStatus", "json/", null, handler, 2, null));
        assertEquals(Boolean.TRUE, await(2));
        // Login goes out with no token, recorded as null, and the command with t1; both carry the
        // user agent set above.
        assertEquals(Arrays.asList("/json/Login null viewer-test", "/json/GetStatus t1 viewer-test"), seen);
    }

    @Test
    public void aDeviceReachedByUidIsOnlineAndItsTunnelPortConnects() throws Exception {
        int port = device(path -> "device ABC1234", new ArrayList<>());
        // Ties uid ABC1234's port 9090 to the local server's port, so that uid is reachable and
        // mapPort's URL leads to the server.
        writeTunnelMap("ABC1234 9090:" + port + "\n");
        HttpConnectorBase cam = connector("cam-a", "ABC1234", null, null);
        // cam-b's uid is absent from the map, so it must come out OFFLINE.
        connector("cam-b", "XYZ9876", null, null);

        Endpoint[] endpoints = {endpoint("cam-a", "ABC1234"), endpoint("cam-b", "XYZ9876")};
        // The statuses come back in one Pair whose second holds them in the order of the endpoints
        // given.
        assertTrue(HttpConnectorBase.checkAliveList(endpoints, new String[] {"ABC1234", "XYZ9876"}, handler, 3));
        HttpConnectorBase.Pair result = (HttpConnectorBase.Pair) await(3);
        assertArrayEquals(new HttpConnectorBase.AliveStatus[] {HttpConnectorBase.AliveStatus.ONLINE,
                HttpConnectorBase.AliveStatus.OFFLINE}, (Object[]) result.second);

        // The PortMapping's message is a URL; fetching its root must reach the local server,
        // showing that the mapped port routes there.
        assertTrue(cam.mapPort(null, 0, 9090, handler, 4));
        HttpConnectorBase.PortMapping mapping = (HttpConnectorBase.PortMapping) await(4);
        try (InputStream in = new URL(mapping.message + "/").openStream()) {
            assertEquals("device ABC1234", new String(in.readAllBytes(), UTF_8));
        }
    }

    private static HttpConnectorBase connector(String id, String uid, String host, String port) {
        // Every connector gets the same admin credentials, and the id is passed twice, in
        // DeviceInfo's last two fields.
        return HttpConnectorBase.getInstance(new DeviceInfo(uid, host, port, id, id), new Credentials("admin", "pw"));
    }

    private static Endpoint endpoint(String id, String uid) {
        // The status passed to dispatch is ignored, because checkAliveList's results are read from
        // the Pair instead.
        Endpoint endpoint = new Endpoint() {
            @Override public void dispatch(HttpConnectorBase.AliveStatus message) {}
        };
        endpoint.label = id;
        endpoint.detail = uid;
        return endpoint;
    }

    private static void writeTunnelMap(String lines) throws Exception {
        // The path comes from the UDPTUNNEL_MAP environment variable, which must be set; each
        // write replaces the whole file.
        Files.write(Paths.get(System.getenv("UDPTUNNEL_MAP")), lines.getBytes(UTF_8));
    }

    /** A device on this machine: answers each request with reply(path) and notes path, token and user agent. */
    private int device(java.util.function.Function<String, String> reply, List<String> seen) throws Exception {
        // Port 0 lets the system pick a free port, read back after start; a backlog of 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(path + " " + exchange.getRequestHeaders().getFirst("Token") + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = reply.apply(path).getBytes(UTF_8);
            // The body length is known, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        devices.add(server);
        return server.getAddress().getPort();
    }

    private Object await(int what) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds; each round runs the main looper so handler
        // can record replies.
        for (int i = 0; i < 300 && !replies.containsKey(what); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply " + what, replies.containsKey(what));
        return replies.get(what);
    }
}
