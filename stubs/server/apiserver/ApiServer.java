/*
 * Stand-in for the app's web API server, which can't be had here: a small working replacement on
 * the JDK's HTTP server. Users, their tokens, playlists, devices and receipts are kept in memory;
 * the catalogue, the official playlists and the about pages come from catalogue.json beside this
 * file, and every image and video URL is served by placeholder.png and clip.mp4.
 *
 * Start it from the project folder with `mvn -q test-compile exec:java`; it listens on
 * http://localhost:4567/, the app's content_base_url. The tests start it in-process.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public static final int PORT = 4567;
    static final Path DATA_DIR = Paths.get("stubs", "server");
    static final Pattern PLAYLIST_PATH = Pattern.compile("/api/playlists/(\\d+)\\.json");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    static class User {
        String email, password_hash, salt, first_name, last_name, auth_token;
        final List<JSONObject> playlists = new ArrayList<>();
        final Map<String, JSONObject> devices = new HashMap<>();
        final List<JSONObject> receipts = new ArrayList<>();
    }

    /** A request that ends with an error answer: the status, and the messages shown to the user. */
    static class Refusal extends Exception {
        final int status;
        final List<String> errors;

        Refusal(int status, String info, List<String> errors) {
            super(info);
            this.status = status;
            this.errors = errors;
        }

        Refusal(int status, String message) {
            this(status, message, List.of(message));
        }
    }

    private static ApiServer running;

    private final HttpServer server;
    private final JSONObject catalogue;
    private final byte[] image, video;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> csrf_tokens = new HashSet<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> external_users = new HashMap<>();
    private final List<String> password_resets = new ArrayList<>();
    private long next_playlist_id = 1000;

    private ApiServer(int port) throws IOException, JSONException {
        catalogue = new JSONObject(new String(Files.readAllBytes(DATA_DIR.resolve("catalogue.json")), StandardCharsets.UTF_8));
        image = Files.readAllBytes(DATA_DIR.resolve("placeholder.png"));
        video = Files.readAllBytes(DATA_DIR.resolve("clip.mp4"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM; later calls give the running one. */
    public static synchronized ApiServer start(int port) throws IOException, JSONException {
        if (running == null) running = new ApiServer(port);
        return running;
    }

    /** Stops the running server, as when the API can't be reached. */
    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("API stand-in server listening on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    /** The receipts recorded for a user, oldest first. */
    public synchronized List<JSONObject> getReceipts(String email) {
        return new ArrayList<>(users.get(email).receipts);
    }

    /** The devices registered for a user. */
    public synchronized List<JSONObject> getDevices(String email) {
        return new ArrayList<>(users.get(email).devices.values());
    }

    /** The e-mail addresses a password reminder was asked for, oldest first. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(password_resets);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer = answer(exchange);
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = exchange.getRequestURI().getPath().endsWith(".mp4") ? "video/mp4" : "image/png";
            } else if (answer instanceof String) {
                body = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
                if ("POST".equals(exchange.getRequestMethod())) status = 201;
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = failure(refusal.getMessage(), refusal.errors).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = failure("Bad request", List.of(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private synchronized Object answer(HttpExchange exchange) throws IOException, JSONException, Refusal {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if (method.equals("GET")) {
            if (path.equals("/api/users/sign_in")) return csrfPage();
            if (path.startsWith("/images/")) return image;
            if (path.startsWith("/videos/")) return video;
            if (path.startsWith("/pages/")) return aboutPage(path.substring("/pages/".length()));
            if (path.startsWith(catalogue.getString("base_path"))) {
                Map<String, String> query = queryParameters(exchange.getRequestURI());
                authenticate(query.get("X-User-Email"), query.get("X-User-Token"));
                return contentPage(path.substring(catalogue.getString("base_path").length()), base);
            }
            User user = authenticate(exchange);
            if (path.equals("/api/data.json")) return catalogue(base);
            if (path.equals("/api/playlists.json")) return playlists(user);
        } else if (method.equals("POST") || method.equals("PUT")) {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!csrf_tokens.contains(request.optString("authenticity_token"))) {
                throw new Refusal(422, "Can't verify CSRF token authenticity.");
            }
            if (path.equals("/api/users.json")) return signUp(request.getJSONObject("user"));
            if (path.equals("/api/users/sign_in.json")) return signIn(request.getJSONObject("user"));
            if (path.equals("/api/fb/users/sign_in_or_register.json")) return signInExternal("Facebook", request.getJSONObject("user"));
            if (path.equals("/api/gp/users/sign_in_or_register.json")) return signInExternal("Google", request.getJSONObject("user"));
            if (path.equals("/api/passwords/reset.json")) return resetPassword(request.getJSONObject("user"));

            User user = authenticate(exchange);
            Matcher playlist_path = PLAYLIST_PATH.matcher(path);
            if (method.equals("PUT") && playlist_path.matches()) {
                return updatePlaylist(user, Long.parseLong(playlist_path.group(1)), request.getJSONObject("playlist"));
            }
            if (path.equals("/api/playlists.json")) return createPlaylist(user, request.getJSONObject("playlist"));
            if (path.equals("/api/devices.json")) return registerDevice(user, request.getJSONObject("device"));
            if (path.equals("/api/receipts.json")) return recordReceipt(user, request.getJSONObject("receipt"));
        }
        throw new Refusal(404, "Not found: " + method + " " + path);
    }

    // ---- users ----

    private String csrfPage() {
        String token = newToken();
        csrf_tokens.add(token);
        return "<!DOCTYPE html><html><head><meta content=\"" + token + "\" name=\"csrf-token\" /></head><body></body></html>";
    }

    private JSONObject signUp(JSONObject fields) throws JSONException, Refusal {
        String email = fields.optString("email").trim().toLowerCase();
        String password = fields.optString("password");
        List<String> errors = new ArrayList<>();
        if (!EMAIL.matcher(email).matches()) errors.add("Email is invalid");
        else if (users.containsKey(email)) errors.add("Email has already been taken");
        if (password.length() < 8) errors.add("Password is too short (minimum is 8 characters)");
        if (!password.equals(fields.optString("password_confirmation"))) errors.add("Password confirmation doesn't match Password");
        if (fields.optString("first_name").trim().isEmpty()) errors.add("First name can't be blank");
        if (fields.optString("last_name").trim().isEmpty()) errors.add("Last name can't be blank");
        if (!errors.isEmpty()) throw new Refusal(422, "Sign-up failed", errors);
        User user = new User();
        user.email = email;
        user.salt = newToken();
        user.password_hash = hash(user.salt, password);
        user.first_name = fields.getString("first_name").trim();
        user.last_name = fields.getString("last_name").trim();
        user.auth_token = newToken();
        users.put(email, user);
        return signedIn(user, "Signed up");
    }

    private JSONObject signIn(JSONObject fields) throws JSONException, Refusal {
        User user = users.get(fields.optString("email").trim().toLowerCase());
        if (user == null || !user.password_hash.equals(hash(user.salt, fields.optString("password")))) {
            throw new Refusal(401, "Invalid email or password.");
        }
        return signedIn(user, "Logged in");
    }

    /** Signs in the account of a Facebook or Google access token, registering it the first time. */
    private JSONObject signInExternal(String provider, JSONObject fields) throws JSONException, Refusal {
        // Any non-empty access token is accepted without asking Facebook or Google whose it is.
        // The same provider and token always give back the same invented account, and a token not
        // seen before makes a new user.
        String access_token = fields.optString("access_token");
        if (access_token.isEmpty()) throw new Refusal(401, "Invalid " + provider + " access token.");
        User user = external_users.get(provider + ":" + access_token);
        if (user == null) {
            user = new User();
            user.email = provider.toLowerCase() + "-" + newToken().substring(0, 8) + "@users.example";
            user.first_name = provider;
            user.last_name = "User";
            user.auth_token = newToken();
            users.put(user.email, user);
            external_users.put(provider + ":" + access_token, user);
        }
        return signedIn(user, "Logged in with " + provider);
    }

    private JSONObject resetPassword(JSONObject fields) throws JSONException {
        String email = fields.optString("email").trim().toLowerCase();
        // Only records the address for getPasswordResets. No mail is sent, though the answer says
        // a reminder is on its way.
        if (users.containsKey(email)) password_resets.add(email);
        // The same answer whether or not the address is known.
        return new JSONObject().put("success", true)
                .put("info", "If the address is registered, a password reminder is on its way.");
    }

    private JSONObject signedIn(User user, String info) throws JSONException {
        JSONObject data = new JSONObject().put("auth_token", user.auth_token).put("email", user.email)
                .put("first_name", user.first_name).put("last_name", user.last_name);
        return new JSONObject().put("success", true).put("info", info).put("data", data);
    }

    private User authenticate(HttpExchange exchange) throws Refusal {
        return authenticate(exchange.getRequestHeaders().getFirst("X-User-Email"),
                exchange.getRequestHeaders().getFirst("X-User-Token"));
    }

    private User authenticate(String email, String token) throws Refusal {
        User user = (email == null) ? null : users.get(email);
        if (user == null || !user.auth_token.equals(token)) {
            throw new Refusal(401, "You need to sign in or sign up before continuing.");
        }
        return user;
    }

    // ---- catalogue and pages ----

    private JSONObject catalogue(String base) throws JSONException {
        JSONObject answer = new JSONObject().put("base_path", catalogue.getString("base_path"));
        JSONArray categories = new JSONArray();
        JSONArray data_categories = catalogue.getJSONArray("categories");
        for (int i = 0; i < data_categories.length(); i++) {
            JSONObject category = data_categories.getJSONObject(i);
            JSONArray pages = new JSONArray();
            JSONArray page_ids = category.getJSONArray("pages");
            for (int j = 0; j < page_ids.length(); j++) {
                JSONObject page = new JSONObject(findPage(page_ids.getLong(j)).toString());
                page.put("poster", base + page.getString("poster"));
                page.put("video_mp4_url", base + page.getString("video_mp4_url"));
                pages.put(page);
            }
            categories.put(new JSONObject().put("id", category.getLong("id")).put("name", category.getString("name"))
                    .put("image", base + category.getString("image")).put("pages", pages));
        }
        return answer.put("categories", categories);
    }

    private JSONObject findPage(long id) throws JSONException {
        JSONArray pages = catalogue.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (pages.getJSONObject(i).getLong("id") == id) return pages.getJSONObject(i);
        }
        return null;
    }

    /** The video page: title, poster, the download action, the description and its category. */
    private String contentPage(String page_path, String base) throws JSONException, Refusal {
        page_path = page_path.replaceAll("/$", "");
        JSONArray pages = catalogue.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            if (!page.getString("path").equals(page_path)) continue;
            long category_id = 0;
            JSONArray categories = catalogue.getJSONArray("categories");
            for (int j = 0; j < categories.length(); j++) {
                if (categories.getJSONObject(j).getString("name").equals(page.getString("category_name"))) {
                    category_id = categories.getJSONObject(j).getLong("id");
                }
            }
            return html(page.getString("title"),
                    "<section id=\"video_section\"><img src=\"" + base + escape(page.getString("poster")) + "\" />"
                    + "<a class=\"action-btn requires_download\" href=\"intosport://download-video\">Download</a></section>"
                    + "<p>" + escape(page.getString("description")) + "</p>"
                    + "<p><a href=\"intosport://categories/" + category_id + "/\">More " + escape(page.getString("category_name")) + "</a></p>");
        }
        throw new Refusal(404, "No such page: " + page_path);
    }

    private String aboutPage(String name) throws JSONException, Refusal {
        JSONObject page = catalogue.getJSONObject("about_pages").optJSONObject(name);
        if (page == null) throw new Refusal(404, "No such page: " + name);
        return html(page.getString("title"), "<p>" + escape(page.getString("body")) + "</p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><title>" + escape(title) + "</title></head>"
                + "<body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- playlists, devices, receipts ----

    private JSONObject playlists(User user) throws JSONException {
        JSONArray official = new JSONArray();
        JSONArray data_playlists = catalogue.getJSONArray("playlists");
        for (int i = 0; i < data_playlists.length(); i++) {
            official.put(new JSONObject(data_playlists.getJSONObject(i).toString()).put("updated_at", 0));
        }
        return new JSONObject().put("my", new JSONArray(user.playlists)).put("intosport", official);
    }

    private JSONObject createPlaylist(User user, JSONObject fields) throws JSONException, Refusal {
        JSONObject playlist = new JSONObject().put("id", next_playlist_id++).put("page_ids", new JSONArray());
        fill(playlist, fields);
        user.playlists.add(playlist);
        return playlist;
    }

    private JSONObject updatePlaylist(User user, long id, JSONObject fields) throws JSONException, Refusal {
        for (JSONObject playlist : user.playlists) {
            if (playlist.getLong("id") == id) {
                fill(playlist, fields);
                return playlist;
            }
        }
        throw new Refusal(404, "No such playlist: " + id);
    }

    /**
     * Sets the name and the page ids that the request gives; the name can't be left blank. A
     * refused request changes nothing.
     */
    private void fill(JSONObject playlist, JSONObject fields) throws JSONException, Refusal {
        String name = fields.has("name") ? fields.getString("name").trim() : playlist.optString("name");
        if (name.isEmpty()) throw new Refusal(422, "Name can't be blank");
        JSONArray page_ids = fields.has("page_ids") ? fields.getJSONArray("page_ids") : null;
        for (int i = 0; page_ids != null && i < page_ids.length(); i++) {
            if (findPage(page_ids.getLong(i)) == null) throw new Refusal(422, "No such page: " + page_ids.get(i));
        }
        playlist.put("name", name);
        if (page_ids != null) playlist.put("page_ids", page_ids);
        playlist.put("updated_at", System.currentTimeMillis() / 1000);
    }

    private JSONObject registerDevice(User user, JSONObject device) throws JSONException, Refusal {
        if (device.optString("device_id").isEmpty() || device.optString("token").isEmpty()) {
            throw new Refusal(422, "A device needs its id and push token");
        }
        user.devices.put(device.getString("device_id"), device);
        return new JSONObject().put("success", true).put("info", "Device registered");
    }

    private JSONObject recordReceipt(User user, JSONObject receipt) throws JSONException, Refusal {
        if (receipt.optString("identifier").isEmpty()) throw new Refusal(422, "A receipt needs its identifier");
        user.receipts.add(receipt);
        return new JSONObject().put("success", true).put("info", "Receipt recorded");
    }

    // ---- helpers ----

    private static String failure(String info, List<String> errors) {
        return new JSONObject(Map.of("success", false, "info", info, "errors", new JSONArray(errors))).toString();
    }

    private static Map<String, String> queryParameters(URI uri) {
        Map<String, String> parameters = new HashMap<>();
        if (uri.getRawQuery() == null) return parameters;
        for (String pair : uri.getRawQuery().split("&")) {
            String[] name_value = pair.split("=", 2);
            if (name_value.length == 2) {
                parameters.put(URLDecoder.decode(name_value[0], StandardCharsets.UTF_8), URLDecoder.decode(name_value[1], StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hash(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
