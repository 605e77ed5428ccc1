// Stand-in for the NttO2oSdk APID server (shop access points, deleted APIDs, shop messages, KPI/log upload).
// HTTP on loopback only; real work on its own JSON data file (layout of stubs/data/apid.json: "apids" rows and "deleted"
// ids, each with the time "upd" (yyyyMMddHHmmss) it changed, "messages" per shop id, "kpi" lines kept).
// Paths under /apid/: deleted, shops, shopids, shopdata (GET, ?{common}&upd=&shopID=), messages (?shopID=&upd=), log (POST).
// Run alone: java -cp <test classpath> stub.ApidServer [data file] [port]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApidServer implements Closeable {
    private final File file;
    private final JSONObject db;
    private final HttpServer server;

    public ApidServer(File file, int port) throws IOException, JSONException {
        this.file = file;
        db = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apid/", ex -> {
            try {
                respond(ex, handle(ex));
            } catch (Exception e) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
                ex.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new ApidServer(new File(args.length > 0 ? args[0] : "stubs/data/apid.json"), args.length > 1 ? Integer.parseInt(args[1]) : 18480);
    }

    private synchronized JSONObject handle(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String call = ex.getRequestURI().getPath().substring("/apid/".length());
        if (q.get("UUID") == null || q.get("ORGID") == null) {
            return new JSONObject().put("result", "ng").put("data", JSONObject.NULL);
        }
        String upd = q.get("upd") == null || q.get("upd").equals("null") ? "" : q.get("upd");
        JSONArray data = new JSONArray();
        switch (call) {
            case "deleted":
            case "shopids":
                for (JSONObject row : since(db.getJSONArray(call.equals("deleted") ? "deleted" : "apids"), upd)) {
                    data.put(new JSONObject().put("ID", row.getInt("ID")));
                }
                break;
            case "shops":
            case "shopdata":
                List<String> ids = q.get("shopID") == null ? null : Arrays.asList(q.get("shopID").split(","));
                for (JSONObject row : since(db.getJSONArray("apids"), upd)) {
                    if (ids == null || ids.contains(String.valueOf(row.getInt("ID")))) data.put(row);
                }
                break;
            case "messages":
                JSONArray messages = db.getJSONObject("messages").optJSONArray(String.valueOf(q.get("shopID")));
                for (JSONObject row : since(messages == null ? new JSONArray() : messages, upd)) data.put(row);
                break;
            case "log":
                for (String line : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    if (!line.isEmpty()) db.getJSONArray("kpi").put(q.get("UUID") + "\t" + line);
                }
                save();
                return new JSONObject().put("result", "ok").put("data", JSONObject.NULL);
            default:
                return null;
        }
        return new JSONObject().put("result", "ok").put("data", data);
    }

    // 更新・追加(APID)
    public synchronized void put(JSONObject apid) throws Exception {
        remove(db.getJSONArray("apids"), apid.getInt("ID"));
        db.getJSONArray("apids").put(apid.put("upd", now()));
        save();
    }

    // 削除(APID → 削除リスト)
    public synchronized void delete(int id) throws Exception {
        remove(db.getJSONArray("apids"), id);
        db.getJSONArray("deleted").put(new JSONObject().put("ID", id).put("upd", now()));
        save();
    }

    public synchronized List<String> kpiLines() throws JSONException {
        List<String> lines = new java.util.ArrayList<>();
        for (int i = 0; i < db.getJSONArray("kpi").length(); i++) lines.add(db.getJSONArray("kpi").getString(i));
        return lines;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static List<JSONObject> since(JSONArray rows, String upd) throws JSONException {
        List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("upd").compareTo(upd) >= 0) out.add(row);
        }
        return out;
    }

    private static void remove(JSONArray rows, int id) throws JSONException {
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).getInt("ID") == id) rows.remove(i);
        }
    }

    private void save() throws IOException, JSONException {
        Files.write(file.toPath(), db.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    static void respond(HttpExchange ex, JSONObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
