/*
 * Uploads the KPI queue file that NttO2oKpi writes and removes the uploaded part once the server
 * answers "ok". Reading and rewriting the queue both hold the NttO2oKpi class lock, the same lock
 * addLog appends under. The upload itself runs outside that lock, so logging is not held up by the
 * network. send runs sendQueued on a new thread, and sendQueued is synchronized so two uploads on
 * one instance never overlap.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

// キューに溜まったKPI・エラーレコードをサーバーへ送信(送信済みはキューから削除)
class LogSender {
    private static LogSender instance;
    private final Context context;

    private LogSender(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized LogSender getInstance(Context context) {
        // A different application context replaces the instance, so the stored context always
        // matches the latest caller's application.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LogSender(context);
        }
        return instance;
    }

    void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendQueued();
            }
        }).start();
    }

    /**
     * Returns true when nothing is queued or the upload was accepted. It returns false on a read
     * error, a network failure or a refused answer.
     */
    synchronized boolean sendQueued() {
        File queue = NttO2oKpi.queueFile(context);
        String lines;
        synchronized (NttO2oKpi.class) {
            if (!queue.exists() || queue.length() == 0) return true;
            try {
                lines = new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                LogUtil.error("LogSender", e);
                return false;
            }
        }
        String result = HttpUtil.executePost(new HttpPost(Servers.LOG_URL + "?" + Servers.getCommonParams(context)), lines);
        try {
            if (result == null || !new JSONObject(result).optString("result").equals("ok")) return false;
            synchronized (NttO2oKpi.class) {
                // 送信中に追加された分は残す
                String now = new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8);
                try (FileWriter w = new FileWriter(queue, false)) {
                    // Lines appended during the upload come after the uploaded prefix and are
                    // kept: e.g. if 300 characters were sent and the file now holds 350, the last
                    // 50 are written back.
                    w.write(now.substring(lines.length()));
                }
            }
            return true;
        } catch (Exception e) {
            LogUtil.error("LogSender", e);
            return false;
        }
    }
}
