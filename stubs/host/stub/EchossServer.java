// Stand-in for the Echoss stamp SDK's TEST auth server (SB4010) and log server (SL0010):
// HTTPS on 127.0.0.1:443 (stubs/stub-tls.jks); the JVM reaches it through stubs/hosts (-Djdk.net.hosts.file).
// Services, their registered app ids and settings come from stubs/data/echoss.json; received stamp logs are kept.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EchossServer {

	private static EchossServer running;

	private final JSONObject data;
	private final List<Map<String, String>> stampLogs = Collections.synchronizedList(new ArrayList<>());

	/** Starts the stand-in once (later calls return it); run from the project directory. */
	public static synchronized EchossServer start() throws Exception {
		if (running == null) running = new EchossServer();
		return running;
	}

	private EchossServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/echoss.json")), StandardCharsets.UTF_8));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(AppServer.tls()));
		server.createContext("/auth/SB4010.action", ex -> answer(ex, () -> init(form(ex))));
		server.createContext("/log/SL0010.action", ex -> answer(ex, () -> log(form(ex))));
		server.start();
	}

	/** The stamp logs (SL0010 form fields) received so far. */
	public List<Map<String, String>> stampLogs() {
		return stampLogs;
	}

	private JSONObject init(Map<String, String> f) throws JSONException {
		for (String k : new String[] {"version", "s", "p", "c", "sysGbn", "equipTyp", "svcCd"}) {
			if (f.get(k) == null || f.get(k).isEmpty()) return error("SB4010", "badRequest");
		}
		JSONObject svc = data.getJSONObject("services").optJSONObject(f.get("svcCd"));
		if (svc == null) return error("SB4010", "unknownService");
		JSONObject result = new JSONObject(svc.toString());
		JSONArray rec = new JSONArray();
		JSONArray ids = (JSONArray) result.remove("appIds");
		for (int i = 0; i < ids.length(); i++) rec.put(new JSONObject().put("appId", ids.getString(i)));
		return new JSONObject().put("trxCd", "SB4010").put("resCd", "0000").put("resMsg", "OK").put("result", result.put("rec", rec));
	}

	private JSONObject log(Map<String, String> f) throws JSONException {
		if (f.get("svcCd") == null || f.get("tchTyp") == null || f.get("equipNo") == null) return error("SL0010", "badRequest");
		if (!data.getJSONObject("services").has(f.get("svcCd"))) return error("SL0010", "unknownService");
		stampLogs.add(f);
		return new JSONObject().put("trxCd", "SL0010").put("resCd", "0000").put("resMsg", "OK");
	}

	private JSONObject error(String trxCd, String kind) throws JSONException {
		JSONArray e = data.getJSONObject("errors").getJSONArray(kind);
		return new JSONObject().put("trxCd", trxCd).put("resCd", e.getString(0)).put("resMsg", e.getString(1));
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return ApidServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private interface Reply { JSONObject get() throws IOException, JSONException; }

	private static void answer(HttpExchange ex, Reply reply) throws IOException {
		byte[] out;
		try {
			out = reply.get().toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}
}
