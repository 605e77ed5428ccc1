/*
 * Runs one form POST on its own thread and answers through the given Handler with a what code. The
 * parameters are URL-encoded into a form body and sent with 10-second connect and read timeouts. A
 * 200 response is read in full and parsed as a JSON object. Callers start the thread and receive
 * what 1, -1 or -2 on the handler's looper.
 */
package com.nortadex.echosdk.net;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the parameters as form fields to the url and answers on the handler:
 * what 1 with the response JSONObject (holding "url" = the request url), -1 when the server cannot be reached, -2 on a bad answer.
 */
public class NetworkThread extends Thread {

	private final String url;
	private final ArrayList<NameValuePair> params;
	private final Handler handler;

	public NetworkThread(String url, ArrayList<NameValuePair> params, Handler handler) {
		this.url = url;
		this.params = params;
		this.handler = handler;
	}

	@Override
	public void run() {
		String body;
		HttpURLConnection con = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair p : params) {
				// Separators go only between pairs, so a single parameter gives "name=value" with
				// no leading ampersand. Null values are sent as empty strings.
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is reported as -2 without reading the body; the finally
			// block still disconnects.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				handler.obtainMessage(-2).sendToTarget();
				return;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
			in.close();
			body = buf.toString("UTF-8");
		} catch (IOException e) {
			handler.obtainMessage(-1).sendToTarget();
			return;
		} finally {
			if (con != null) con.disconnect();
		}
		try {
			JSONObject json = new JSONObject(body);
			// An answer that carries its own "url" keeps it; otherwise the request url is added so
			// the handler can tell which request replied.
			if (!json.has("url")) json.put("url", url);
			handler.obtainMessage(1, json).sendToTarget();
		} catch (JSONException e) {
			handler.obtainMessage(-2).sendToTarget();
		}
	}
}
