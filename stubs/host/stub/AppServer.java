/*
 * Stand-in for the app's own server (not available here): the XML API behind AppConfig's base URL (shops, categories,
 * favourites, My Car login, member data, the one-time gnote URL, app settings, push tokens), the shop images and the FuturePay payment
 * endpoint. HTTPS on 127.0.0.1 only, key stubs/stub-tls.jks; its state comes from stubs/data/app.json (images from
 * stubs/data/images/<id>.png), read at start from the project root. Start: AppServer.start(8443), or `java stub.AppServer [port]`.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer implements HttpHandler {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final String[] MEMBER_FIELDS =
            {"card_number", "name", "rank", "point", "point_mode", "card_code", "suffix", "second_label"};

    private final int port;
    private final JSONObject data;
    private final Map<String, LinkedHashSet<Integer>> favorites = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(); // users_id -> current access token
    private final Map<String, String> oneTimeTokens = new HashMap<>(); // gnote ott -> users_id
    private final Map<String, String> pushTokens = new HashMap<>(); // users_id ("" before login) -> FCM token
    private final SecureRandom random = new SecureRandom();

    private AppServer(int port, JSONObject data) {
        this.port = port;
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port);
        System.out.println("AppServer: https://localhost:" + port + "/app/");
    }

    /** Starts the server on 127.0.0.1:port; a second call for the same port returns the running one (also across class loaders). */
    public static synchronized HttpsServer start(int port) throws Exception {
        String key = AppServer.class.getName() + "." + port;
        Object running = System.getProperties().get(key);
        if (running instanceof HttpsServer) {
            return (HttpsServer) running;
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app.json")), StandardCharsets.UTF_8));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/app/", new AppServer(port, data));
        server.start();
        System.getProperties().put(key, server);
        return server;
    }

    /** The stand-ins' TLS: the key and certificate of stubs/stub-tls.jks. */
    static SSLContext tls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/stub-tls.jks"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        // the default provider: inside a Robolectric sandbox that is Conscrypt (SunJSSE's EC tables fail to load there)
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/app/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            JSONObject auth = data.getJSONObject("auth");
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (auth.getString("user") + ":" + auth.getString("password")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, null, new byte[0]);
            } else if (!method.equals("POST") && !(method.equals("GET") && (path.equals("image") || path.equals("gnote")))) {
                send(exchange, HttpURLConnection.HTTP_BAD_METHOD, null, new byte[0]);
            } else if (path.equals("futurepay")) {
                JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
                JSONObject answer = new JSONObject().put("result", "unpaid").put("paid", false)
                        .put("amount", request.has("amount") ? request.get("amount") : 0)
                        .put("order_id", request.has("order_id") ? request.get("order_id") : "");
                send(exchange, HttpURLConnection.HTTP_OK, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> params = ApidServer.query(exchange.getRequestURI().getRawQuery());
                params.putAll(ApidServer.query(body));
                String usersId = header(exchange, "x-omise-app-users-id");
                String token = header(exchange, "x-omise-app-access-token");
                route(exchange, path, params, usersId, token);
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, HttpURLConnection.HTTP_BAD_REQUEST, null, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> params, String usersId, String token)
            throws IOException, JSONException {
        JSONObject member = loggedIn(usersId, token);
        switch (path) {
            case "shops":
                List<Map<String, Object>> shops = new ArrayList<>();
                String category = params.get("category_id");
                String keyword = params.get("keyword");
                for (JSONObject shop : list(data.getJSONArray("shops"))) {
                    boolean inCategory = category == null || category.isEmpty()
                            || shop.getInt("category_id") == Integer.parseInt(category);
                    boolean matches = keyword == null || keyword.isEmpty() || shop.optString("shop_name").contains(keyword)
                            || shop.optString("shop_address").contains(keyword);
                    if (inCategory && matches) {
                        shops.add(fields(shop));
                    }
                }
                xml(exchange, "shop", shops);
                return;
            case "shop_categories":
                List<Map<String, Object>> categories = new ArrayList<>();
                for (JSONObject c : list(data.getJSONArray("shop_categories"))) {
                    categories.add(fields(c));
                }
                xml(exchange, "shop_categories", categories);
                return;
            case "favorites/regist":
                int shopId = Integer.parseInt(params.get("shop_id"));
                if (find("shops", "id", String.valueOf(shopId)) == null) {
                    xml(exchange, "error", Collections.singletonList(status(404)));
                    return;
                }
                favoritesOf(usersId).add(shopId);
                favorites(exchange, usersId);
                return;
            case "favorites/delete":
                favoritesOf(usersId).remove(Integer.parseInt(params.get("shop_id")));
                favorites(exchange, usersId);
                return;
            case "favorites":
                favorites(exchange, usersId);
                return;
            case "mycar/login":
                JSONObject found = null;
                for (JSONObject m : list(data.getJSONArray("members"))) {
                    if (m.getString("car_number").equals(params.get("car_number"))
                            && m.getString("phone_number").equals(params.get("phone_number"))) {
                        found = m;
                        break;
                    }
                }
                if (found != null) {
                    accessTokens.put(found.getString("users_id"), newToken());
                }
                xml(exchange, "member", Collections.singletonList(memberResource(found)));
                return;
            case "member":
                xml(exchange, "member", Collections.singletonList(memberResource(member)));
                return;
            case "gnote/ott":
                Map<String, Object> ott = status(401);
                if (member != null) {
                    String oneTime = newToken();
                    oneTimeTokens.put(oneTime, usersId);
                    ott = Collections.singletonMap("url", "https://localhost:" + port + "/app/gnote?ott=" + oneTime);
                }
                xml(exchange, "ott", Collections.singletonList(ott));
                return;
            case "gnote":
                JSONObject owner = find("members", "users_id", oneTimeTokens.remove(params.get("ott")));
                if (owner == null) {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, null, new byte[0]);
                } else {
                    String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>G-Note</title></head><body><h1>G-Note</h1><p>"
                            + escape(owner.getString("name")) + "</p></body></html>";
                    send(exchange, HttpURLConnection.HTTP_OK, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                }
                return;
            case "push_token":
                if (params.containsKey("token")) {
                    pushTokens.put(usersId, params.get("token"));
                }
                Map<String, Object> kept = status(200);
                kept.put("token", pushTokens.getOrDefault(usersId, ""));
                xml(exchange, "push_token", Collections.singletonList(kept));
                return;
            case "app_settings":
                xml(exchange, "settings", Collections.singletonList(fields(data.getJSONObject("settings"))));
                return;
            case "image":
                String id = params.get("id");
                Path file = id != null && id.matches("\\d+") ? Paths.get("stubs/data/images", id + ".png") : null;
                if (file == null || !Files.isRegularFile(file)) {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, null, new byte[0]);
                } else {
                    send(exchange, HttpURLConnection.HTTP_OK, "image/png", Files.readAllBytes(file));
                }
                return;
            default:
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, null, new byte[0]);
        }
    }

    /** The member the headers name when their access token is the current one, else null. */
    private JSONObject loggedIn(String usersId, String token) throws JSONException {
        return !token.isEmpty() && token.equals(accessTokens.get(usersId)) ? find("members", "users_id", usersId) : null;
    }

    /** The element of data's array whose key has the value, else null. */
    private JSONObject find(String array, String key, String value) throws JSONException {
        for (JSONObject object : list(data.getJSONArray(array))) {
            if (object.optString(key).equals(value)) {
                return object;
            }
        }
        return null;
    }

    private Map<String, Object> memberResource(JSONObject member) throws JSONException {
        if (member == null) {
            return status(401);
        }
        Map<String, Object> resource = status(200);
        resource.put("users_id", member.getString("users_id"));
        resource.put("access_token", accessTokens.get(member.getString("users_id")));
        for (String field : MEMBER_FIELDS) {
            resource.put(field, member.optString(field));
        }
        return resource;
    }

    private LinkedHashSet<Integer> favoritesOf(String usersId) {
        return favorites.computeIfAbsent(usersId, k -> new LinkedHashSet<>());
    }

    private void favorites(HttpExchange exchange, String usersId) throws IOException {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (Integer shopId : favoritesOf(usersId)) {
            resources.add(Collections.singletonMap("shop_id", shopId));
        }
        xml(exchange, "favorites", resources);
    }

    private static Map<String, Object> status(int code) {
        Map<String, Object> resource = new LinkedHashMap<>();
        resource.put("status_code", code);
        return resource;
    }

    private static Map<String, Object> fields(JSONObject object) throws JSONException {
        Map<String, Object> resource = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            resource.put(key, object.get(key));
        }
        return resource;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    /** {@code <response><container><resource><leaf>value</leaf>…</resource>…</container></response>}, no whitespace between tags. */
    private static void xml(HttpExchange exchange, String container, List<Map<String, Object>> resources) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><").append(container).append('>');
        for (Map<String, Object> resource : resources) {
            xml.append("<resource>");
            for (Map.Entry<String, Object> leaf : resource.entrySet()) {
                xml.append('<').append(leaf.getKey()).append('>').append(escape(String.valueOf(leaf.getValue())))
                        .append("</").append(leaf.getKey()).append('>');
            }
            xml.append("</resource>");
        }
        xml.append("</").append(container).append("></response>");
        send(exchange, HttpURLConnection.HTTP_OK, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }


    private String newToken() {
        return String.format("%032x", new BigInteger(128, random));
    }
}
