/*
 * Works with the station portal in two steps. getApId fetches an ap_id from the portal page and
 * stores it in a static field. connectAp then posts that id to the portal's login endpoint and
 * checks outside connectivity. Each step runs on a new background thread and delivers progress and
 * results to its listener on the main looper. connectAp sends whatever apId holds, which is the
 * text "null" if no fetch has succeeded, so getApId must succeed first.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

// FLET'S光ステーションのポータル: ap_idの取得、ログイン、インターネット疎通確認
class HikariStationConnection {

    interface getApResultListner {
        void onProgress(int state);

        void onSuccess(String apId, int tries);

        void onFailure(int state); // -1:ポータルに届かない, -2:ap_idなし
    }

    interface connectApResultListner {
        void onSuccess();

        void onFailure(int state); // -3:ログイン要求失敗, -4:ログイン拒否, -5:ログイン後も疎通なし

        void onProgress(int state); // 101:ログイン開始, 102:ログイン受付, 111:疎通確認OK
    }

    /**
     * Holds the last fetched ap_id. It is volatile because the thread that fetches it and the
     * thread that logs in with it are different.
     */
    private static volatile String apId;

    // ポータルからap_idを取得(tries回まで試行、結果はメインスレッドへ)
    static void getApId(final Context context, final int tries, final getApResultListner listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int state = -1;
                // At least one attempt runs even when tries is zero or negative. Success on
                // attempt i stops the loop and reports i.
                for (int i = 1; i <= Math.max(tries, 1); i++) {
                    String page = HttpUtil.executeRequest(new HttpGet(Servers.HIKARI_PORTAL_URL));
                    // An unreachable portal gives a null page. A page that is not JSON parses to
                    // an empty object and so has no ap_id.
                    String id = page == null ? null : parse(page).optString("ap_id", null);
                    if (id != null) {
                        apId = id;
                        final int attempt = i;
                        post(new Runnable() { public void run() { listener.onSuccess(apId, attempt); } });
                        return;
                    }
                    // Only the last attempt decides the failure code: with tries 3, giving no
                    // answer, no answer, then a page without ap_id, the result is -2.
                    state = page == null ? -1 : -2;
                }
                final int failure = state;
                post(new Runnable() { public void run() { listener.onFailure(failure); } });
            }
        }).start();
    }

    // インターネット疎通確認(204が返ればポータルを経ずに外へ出られる)
    static boolean checkCommunication() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Servers.HIKARI_CHECK_URL).openConnection();
            // Redirects are not followed, so a portal that redirects to its login page returns a
            // 3xx code and counts as not connected.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            c.disconnect();
            return code == HttpURLConnection.HTTP_NO_CONTENT;
        } catch (Exception e) {
            // Any network error counts as no connectivity.
            LogUtil.printException("flets", e);
            return false;
        }
    }

    // 取得したap_idでポータルにログインし、疎通を確認する(結果はメインスレッドへ)
    static void connectAp(final Context context, final int tries, final connectApResultListner listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int state = -3;
                // Retries until state reaches 0 or the attempts run out. Each attempt reports 101
                // first, and reports 102 only if the portal answered "ok".
                for (int i = 0; i < Math.max(tries, 1) && state != 0; i++) {
                    post(new Runnable() { public void run() { listener.onProgress(101); } });
                    Map<String, String> form = new HashMap<String, String>();
                    form.put("ap_id", String.valueOf(apId));
                    String result = HttpUtil.executeFormPost(new HttpPost(Servers.HIKARI_PORTAL_URL + "login?" + Servers.getCommonParams(context)), form);
                    if (result == null) {
                        state = -3;
                    } else if (!parse(result).optString("result").equals("ok")) {
                        state = -4;
                    } else {
                        post(new Runnable() { public void run() { listener.onProgress(102); } });
                        // The connectivity check runs only after the login was accepted. A failed
                        // check gives -5 and a new attempt if tries remain.
                        state = checkCommunication() ? 0 : -5;
                    }
                }
                final int end = state;
                post(new Runnable() {
                    public void run() {
                        // On success, 111 is reported just before onSuccess within one main-thread
                        // task, so no other posted task runs between them.
                        if (end == 0) {
                            listener.onProgress(111);
                            listener.onSuccess();
                        } else {
                            listener.onFailure(end);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Never throws: text that cannot be parsed becomes an empty object, so callers only see
     * missing keys.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void post(Runnable r) {
        // Creates a Handler on the main looper for each call; tasks still run on the main thread
        // in the order they were posted.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
