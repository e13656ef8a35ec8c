/*
 * Stand-in for the alarm-device service that the app talks to (its contract: ../shared/API.md),
 * which can't be had here. A small HTTP server on localhost, on the JDK's com.sun.net.httpserver:
 * it keeps users, tokens, mobiles, subscriptions, devices, events with photos and requests in
 * memory, seeded from seed.json beside it (dates computed at start), and answers from that state.
 * POST /api/requests carries the command out on the device and takes a credit.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    public static final int PAGE_SIZE = 5;

    private final HttpServer server;
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<JSONObject> mobiles = new ArrayList<>();
    /** access token -> user id, refresh token -> its access token */
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private int lastId = 0;

    public ApiServer(int port) throws IOException, JSONException {
        InputStream in = ApiServer.class.getResourceAsStream("seed.json");
        JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        for (JSONObject user : objects(seed.getJSONArray("users"))) users.add(user);
        for (JSONObject device : objects(seed.getJSONArray("devices"))) {
            device.put("updated_at", minutesAgo(device.getInt("updated_minutes_ago")));
            device.remove("updated_minutes_ago");
            devices.put(device.getString("id"), device);
        }
        for (JSONObject sub : objects(seed.getJSONArray("subscriptions"))) subscriptions.add(sub);
        for (JSONObject e : objects(seed.getJSONArray("events"))) {
            JSONArray keys = e.optJSONArray("photos");
            String[] photoKeys = new String[keys == null ? 0 : keys.length()];
            for (int i = 0; i < photoKeys.length; i++) photoKeys[i] = keys.getString(i);
            addEvent(e.getString("device_id"), e.getString("call_reason"), e.getInt("alarm_status"),
                    e.getInt("input_status"), e.getInt("error_status"), minutesAgo(e.getInt("minutes_ago")), photoKeys);
        }
        for (JSONObject r : objects(seed.getJSONArray("requests"))) {
            addRequest(r.getString("device_id"), r.getString("command"), "", r.getString("origin"),
                    r.getString("status"), minutesAgo(r.getInt("minutes_ago")));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD path?query" of each call received, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The mobiles registered, as the app sent them, each with its user_id. */
    public synchronized List<JSONObject> mobiles() {
        return new ArrayList<>(mobiles);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String query = ex.getRequestURI().getRawQuery();
        calls.add(method + " " + path + (query == null ? "" : "?" + query));
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/photos/") && method.equals("GET")) {
                photo(ex, path.substring("/photos/".length()));
                return;
            }
            if (path.equals("/api/oauth/access_token") && method.equals("POST")) {
                token(ex, form(body));
                return;
            }
            JSONObject user = authorized(ex);
            if (user == null) {
                send(ex, 401, null);
                return;
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/api";
            switch (method + " " + path) {
                case "POST /api/mobiles":
                    JSONObject mobile = new JSONObject(body);
                    mobile.put("id", ++lastId);
                    mobile.put("user_id", user.getInt("id"));
                    mobiles.add(mobile);
                    send(ex, 201, mobile);
                    break;
                case "GET /api/subscriptions":
                    JSONArray subs = new JSONArray();
                    for (JSONObject sub : subscriptions) {
                        if (sub.getInt("user_id") == user.getInt("id")) {
                            JSONObject s = new JSONObject(sub.toString());
                            s.put("device", devices.get(sub.getString("device_id")));
                            subs.put(s);
                        }
                    }
                    send(ex, 200, new JSONObject().put("subscriptions", subs).put("user", publicUser(user)));
                    break;
                case "GET /api/users":
                    send(ex, 200, publicUser(user));
                    break;
                case "GET /api/events":
                    page(ex, user, form(query), base, "events", events, "events");
                    break;
                case "GET /api/requests":
                    page(ex, user, form(query), base, "requests", requests, "commands");
                    break;
                case "POST /api/requests":
                    command(ex, user, new JSONObject(body));
                    break;
                default:
                    send(ex, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, null);
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        JSONObject user = null;
        if ("password".equals(form.get("grant_type"))) {
            for (JSONObject u : users) {
                if (u.getString("username").equals(form.get("username")) && u.getString("password").equals(form.get("password")))
                    user = u;
            }
            if (user == null) {
                send(ex, 401, null);
                return;
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            String oldAccess = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (oldAccess == null) {
                send(ex, 400, null);
                return;
            }
            int userId = accessTokens.remove(oldAccess);
            for (JSONObject u : users) if (u.getInt("id") == userId) user = u;
        } else {
            send(ex, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user.getInt("id"));
        refreshTokens.put(refresh, access);
        // Access tokens here never lapse: expires_in advertises 3600 seconds, yet a token stays
        // valid until its refresh token is used, whereas OAuth 2.0 gives that field as the token's
        // lifetime.
        send(ex, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", 3600).put("scope", ""));
    }

    private JSONObject authorized(HttpExchange ex) throws JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Integer userId = accessTokens.get(auth.substring("Bearer ".length()));
        for (JSONObject u : users) if (userId != null && u.getInt("id") == userId) return u;
        return null;
    }

    private JSONObject subscription(JSONObject user, String deviceId) throws JSONException {
        for (JSONObject sub : subscriptions) {
            if (sub.getInt("user_id") == user.getInt("id") && sub.getString("device_id").equals(deviceId)) return sub;
        }
        return null;
    }

    /** One page of the user's device's items, newest first, HAL style. */
    private void page(HttpExchange ex, JSONObject user, Map<String, String> query, String base, String kind,
                      List<JSONObject> all, String embedded) throws IOException, JSONException {
        String deviceId = query.get("device_id");
        if (subscription(user, deviceId) == null) {
            send(ex, 404, null);
            return;
        }
        List<JSONObject> items = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getString("device_id").equals(deviceId)) items.add(all.get(i));
        }
        int pageCount = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        JSONArray pageItems = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, items.size()); i++) {
            pageItems.put(items.get(i));
        }
        String href = base + "/" + kind + "?device_id=" + deviceId + "&page=";
        JSONObject links = new JSONObject().put("self", new JSONObject().put("href", href + page));
        if (page < pageCount) links.put("next", new JSONObject().put("href", href + (page + 1)));
        send(ex, 200, new JSONObject().put("_links", links).put("_embedded", new JSONObject().put(embedded, pageItems))
                .put("page_count", pageCount).put("page_size", PAGE_SIZE).put("total_items", items.size()));
    }

    /** Carries the command out on the device, records it as done and takes a credit. */
    private void command(HttpExchange ex, JSONObject user, JSONObject cmd) throws IOException, JSONException {
        String deviceId = cmd.optString("device_id");
        JSONObject sub = subscription(user, deviceId);
        if (sub == null) {
            send(ex, 404, null);
            return;
        }
        JSONObject device = devices.get(deviceId);
        int alarm = device.getInt("alarm_status");
        String now = minutesAgo(0);
        String command = cmd.optString("command");
        switch (command) {
            case "ENABLE_ALARM_FULL": alarm = (alarm & ~7) | 1; break;
            case "ENABLE_ALARM_A": alarm = (alarm & ~7) | 2; break;
            case "ENABLE_ALARM_B": alarm = (alarm & ~7) | 4; break;
            case "DISABLE_ALARM": alarm = alarm & ~7; break;
            case "ENABLE_AUX": alarm = alarm | 64; break;
            case "DISABLE_AUX": alarm = alarm & ~64; break;
            case "PANIC":
                addEvent(deviceId, "86", alarm, device.getInt("input_status"), device.getInt("error_status"), now);
                break;
            case "TAKE_PHOTO":
                addEvent(deviceId, "93", alarm, device.getInt("input_status"), device.getInt("error_status"), now,
                        "photo" + (lastId + 1));
                break;
            case "INFO": break;
            default:
                send(ex, 400, null);
                return;
        }
        device.put("alarm_status", alarm);
        device.put("updated_at", now);
        sub.put("credits", Math.max(0, sub.getInt("credits") - 1));
        send(ex, 201, addRequest(deviceId, command, cmd.optString("params"), cmd.optString("origin"), "M", now));
    }

    private void addEvent(String deviceId, String reason, int alarm, int input, int error, String date, String... photoKeys)
            throws JSONException {
        int id = ++lastId;
        JSONArray photos = new JSONArray();
        for (String key : photoKeys) {
            photos.put(new JSONObject().put("id", ++lastId).put("event_id", id).put("key", key)
                    .put("created_at", date).put("updated_at", date));
        }
        events.add(new JSONObject().put("id", id).put("device_id", Integer.parseInt(deviceId)).put("created_at", date)
                .put("rtc", date).put("call_reason", reason).put("alarm_status", alarm).put("input_status", input)
                .put("error_status", error).put("photos", photos));
    }

    private JSONObject addRequest(String deviceId, String command, String params, String origin, String status, String date)
            throws JSONException {
        JSONObject request = new JSONObject().put("id", ++lastId).put("device_id", Integer.parseInt(deviceId))
                .put("command", command).put("params", params).put("origin", origin).put("status", status)
                .put("created_at", date).put("updated_at", date);
        requests.add(request);
        return request;
    }

    /** A plain JPEG for a photo the server holds: the file name is <event_id>-<key>.jpg. */
    private void photo(HttpExchange ex, String name) throws IOException, JSONException {
        for (JSONObject e : events) {
            JSONArray photos = e.getJSONArray("photos");
            for (int i = 0; i < photos.length(); i++) {
                JSONObject p = photos.getJSONObject(i);
                if (name.equals(p.getString("event_id") + "-" + p.getString("key") + ".jpg")) {
                    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                    for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, Color.GRAY.getRGB());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(image, "jpg", out);
                    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    ex.sendResponseHeaders(200, out.size());
                    ex.getResponseBody().write(out.toByteArray());
                    ex.close();
                    return;
                }
            }
        }
        send(ex, 404, null);
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject pub = new JSONObject(user.toString());
        pub.remove("username");
        pub.remove("password");
        return pub;
    }

    /**
     * An error without a body of its own is sent as "{}", which the app takes as no "error" field:
     * with a body of no bytes the JDK's HttpURLConnection gives Volley no error stream, and Volley
     * then fails before the app sees the status.
     */
    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static String minutesAgo(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }
}
