package jp.gartador.tokaijikou.network.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.tokaijikou.model.AppConfig;

/**
 * アプリサーバーから画像を取得する（POST base_url + "image"、本文 "id=N"）
 */
public class ImageLoader {

    // サーバーメンテナンス中を表すタグ
    public static final String MAINTENANCE = "maintenance";

    public interface Callback {
        // 取得した画像（失敗時はnull）と呼び出し側のタグ
        default void onImageLoaded(Bitmap bitmap, String tag) {
        }

        // 取得した画像（失敗時はnull）と取得元URL
        default void onBitmapLoaded(Bitmap bitmap, String url) {
        }
    }

    private final Context context;
    private Callback callback;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 別スレッドで取得し、UIスレッドでコールバックする
     *
     * @param query リクエスト本文（"id=画像ID"）
     * @param tag コールバックに渡すタグ
     */
    public void load(Context context, final String query, final String tag) {
        final AppConfig config = AppConfig.init(this.context);
        final String url = config.getBaseUrl() + "image";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                boolean maintenance = false;
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            (config.getBasicAuthUser() + ":" + config.getBasicAuthPassword()).getBytes(), Base64.NO_WRAP));
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(query.getBytes("UTF-8"));
                    }
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    } else {
                        maintenance = status == HttpURLConnection.HTTP_UNAVAILABLE;
                    }
                } catch (Exception e) {
                    bitmap = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                final boolean inMaintenance = maintenance;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) return;
                        if (inMaintenance) {
                            callback.onImageLoaded(null, MAINTENANCE);
                        } else {
                            callback.onImageLoaded(result, tag);
                            callback.onBitmapLoaded(result, url + "?" + query);
                        }
                    }
                });
            }
        }).start();
    }
}
