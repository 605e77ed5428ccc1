// Stand-in for a FLET'S Hikari Station captive portal and the internet check behind it (HTTP on loopback only).
// GET /portal/ gives {"ap_id":…} of this access point; POST /portal/login?{common} with form ap_id logs the device in
// (only this ap_id and a UUID are accepted); GET /generate_204 answers 204 once logged in, else 302 to the portal.
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HikariPortal implements Closeable {
    private final HttpServer server;
    public final List<String> logins = new ArrayList<>();
    private volatile boolean loggedIn;

    public HikariPortal(String apId, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/portal/", ex -> {
            try {
                JSONObject body;
                if (ex.getRequestURI().getPath().endsWith("/login") && ex.getRequestMethod().equals("POST")) {
                    Map<String, String> form = ApidServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String uuid = ApidServer.query(ex.getRequestURI().getRawQuery()).get("UUID");
                    boolean ok = apId.equals(form.get("ap_id")) && uuid != null && !uuid.isEmpty();
                    if (ok) {
                        synchronized (logins) {
                            logins.add(apId + "\t" + uuid);
                        }
                        loggedIn = true;
                    }
                    body = new JSONObject().put("result", ok ? "ok" : "ng");
                } else {
                    body = new JSONObject().put("ap_id", apId);
                }
                ApidServer.respond(ex, body);
            } catch (Exception e) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
                ex.close();
            }
        });
        server.createContext("/generate_204", ex -> {
            if (!loggedIn) ex.getResponseHeaders().set("Location", "/portal/");
            ex.sendResponseHeaders(loggedIn ? HttpURLConnection.HTTP_NO_CONTENT : HttpURLConnection.HTTP_MOVED_TEMP, -1);
            ex.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
