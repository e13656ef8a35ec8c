/*
 * Tests how the session holds up across restarts and server trouble. It covers recreation and a
 * new application start, token refresh with replay, devices dropped by the server, no network, a
 * stopped server, error statuses, malformed answers and a token request left unanswered. answerAll
 * puts a bare JDK HttpServer on the API port in place of the test server, giving every call one
 * fixed answer. refreshAnswered wraps a Refresh tap around that server and always stops it
 * afterwards.
 */
package it.lannora.gt13_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppFixture {

    private ApplicationController app() {
        return (ApplicationController) activity.getApplication();
    }

    private List<String> callsAfter(List<String> before) {
        List<String> now = server.calls();
        // Returns the calls made since before was taken, by skipping as many entries as it holds.
        return now.subList(before.size(), now.size());
    }

    @Test
    public void restartAndRecreateKeepSessionAndScreen() {
        start();
        signIn("marco", "marco-pwd");
        activity.getActionBar().getTabAt(1).select();
        settle();
        controller.recreate();
        activity = controller.get();
        settle();
        assertEquals("Events", fragmentTag());

        controller.pause().stop().destroy();
        // Destroying the activity and running the application's onCreate again imitates a process
        // restart; the session and the Events tab must survive it.
        app().onCreate();
        start();
        assertTrue(app().isLoggedIn());
        assertEquals("Events", fragmentTag());
        assertEquals(Arrays.asList("GT13-0013", "User info", "Logout"), drawerItems());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallReplayed() {
        start();
        signIn("anna", "anna-pwd");
        // Only the access token is spoiled; the refresh token stays valid for the renewal.
        app().updateAuthToken("expired", app().getRefreshToken());
        List<String> before = server.calls();
        selectMenuItem(R.id.action_refresh);
        settle();
        // The exact order is checked: two subscription calls, the token request, then the
        // subscription call once more.
        assertEquals(Arrays.asList("GET /api/subscriptions", "GET /api/subscriptions", "POST /api/oauth/access_token",
                "GET /api/subscriptions"), callsAfter(before));
        assertTrue(app().isLoggedIn());
        assertEquals("Devices", fragmentTag());
    }

    @Test
    public void unknownRefreshTokenEndsOnLogin() {
        start();
        signIn("anna", "anna-pwd");
        app().updateAuthToken("expired", "unknown");
        selectMenuItem(R.id.action_refresh);
        settle();
        assertEquals("Login", fragmentTag());
        assertFalse(app().isLoggedIn());
    }

    @Test
    public void deviceDroppedFromSubscriptionsGoesAndTheOthersStay() throws Exception {
        start();
        signIn("anna", "anna-pwd");
        File file = new File(activity.getFilesDir(), "AppData.txt");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject devices = data.getJSONObject("#HASH_DEVICES");
        // Parsing the entry's text makes an independent copy, so renaming it leaves the original
        // device entry as it was.
        JSONObject gone = new JSONObject(devices.getJSONObject("GT13-0012").toString());
        gone.getJSONObject("DEVICE_JSON").put("alias", "Gone").getJSONObject("device").put("serial_no", "GT13-0099");
        devices.put("GT13-0099", gone);
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // loadData rereads the edited file, so three devices exist before the refresh drops the
        // one the server does not return.
        app().loadData();
        assertEquals(3, app().getCountDevices());

        selectMenuItem(R.id.action_refresh);
        settle();
        assertEquals(2, app().getCountDevices());
        assertEquals(Arrays.asList("All devices", "Home", "Shop", "User info", "Logout"), drawerItems());
    }

    @Test
    public void noNetworkShowsBannerAndSendsNothing() {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sign-in must stop before any request goes out.
        shadowOf(cm).setActiveNetworkInfo(null);
        signIn("anna", "anna-pwd");
        assertEquals(string(R.string.network_unavailable), banner());
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void serverDownGivesNetworkError() {
        start();
        signIn("anna", "anna-pwd");
        server.stop();
        selectMenuItem(R.id.action_refresh);
        waitFor(() -> banner().equals(string(R.string.network_error)));
        assertTrue(app().isLoggedIn());
    }

    /**
     * Puts a server that answers every call with the status and body in the stand-in's place, but
     * for a call to dropPath, which it closes unanswered.
     */
    private HttpServer answerAll(int status, String body, String dropPath) throws Exception {
        server.stop();
        // The port is read from the api.port system property; without it Integer.getInteger
        // returns null and unboxing it throws.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("api.port")), 0);
        plain.createContext("/", ex -> {
            // A null dropPath matches no path, so every call gets the fixed answer.
            if (ex.getRequestURI().getPath().equals(dropPath)) {
                ex.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        plain.start();
        return plain;
    }

    /** Taps Refresh while answerAll's server is in place, and stops that server once until has run. */
    private void refreshAnswered(int status, String body, String dropPath, Runnable until) throws Exception {
        HttpServer plain = answerAll(status, body, dropPath);
        try {
            selectMenuItem(R.id.action_refresh);
            until.run();
        } finally {
            // Runs even when until throws, freeing the port for whichever server comes next.
            plain.stop(0);
        }
    }

    @Test
    public void serverErrorAndMalformedAnswerGiveTheirBanners() throws Exception {
        start();
        signIn("anna", "anna-pwd");
        refreshAnswered(500, "{}", null, () -> {
            // server_error is a format string whose placeholder takes the status, here 500.
            waitFor(() -> banner().equals(String.format(string(R.string.server_error), 500)));
            tapBanner();
        });
        refreshAnswered(200, "<html>not json</html>", null,
                () -> waitFor(() -> banner().equals(string(R.string.server_wrong_response))));
        assertTrue(app().isLoggedIn());
    }

    @Test
    public void errorBodyWithNoKnownErrorIsOnlyLogged() throws Exception {
        start();
        signIn("anna", "anna-pwd");
        // With a body that names no known error, a 401 must leave the session and the Devices
        // screen alone, unlike the empty body in the next test.
        refreshAnswered(401, "{\"message\":\"Unauthorized\"}", null, this::settle);
        assertTrue(app().isLoggedIn());
        assertEquals("Devices", fragmentTag());
    }

    @Test
    public void refreshRefusedWithA401EndsOnLogin() throws Exception {
        start();
        signIn("anna", "anna-pwd");
        refreshAnswered(401, "{}", null, () -> waitFor(() -> "Login".equals(fragmentTag())));
        assertFalse(app().isLoggedIn());
    }

    @Test
    public void refreshThatGetsNoAnswerLetsTheNextOneRun() throws Exception {
        start();
        signIn("anna", "anna-pwd");
        // Every call gets 401 except the token request, which is closed unanswered and so surfaces
        // as a network error.
        refreshAnswered(401, "{}", "/api/oauth/access_token",
                () -> waitFor(() -> banner().equals(string(R.string.network_error))));
        // A new stand-in knows no token of this session, so the next refresh is refused.
        server = new ApiServer(Integer.getInteger("api.port"));
        server.start();
        selectMenuItem(R.id.action_refresh);
        settle();
        // The next refresh must still send a token request, showing the unanswered one did not
        // block it.
        assertTrue(server.calls().contains("POST /api/oauth/access_token"));
        assertEquals("Login", fragmentTag());
    }
}
