package jp.gartador.tokaijikou.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * アプリの設定（assets/settings.json）
 */
public class AppConfig {

    private static final String SETTINGS_FILE = "settings.json";

    private static AppConfig instance;

    // カード番号削除ボタンを表示するか
    public boolean cardDeleteEnabled;
    // gnote入力ボタンを表示するか
    public boolean gnoteInputEnabled;

    private final String baseUrl;
    private final String basicAuthUser;
    private final String basicAuthPassword;
    private final String futurePayPath;
    private final JSONObject navi;

    private AppConfig(JSONObject settings) {
        baseUrl = settings.optString("base_url");
        basicAuthUser = settings.optString("basic_auth_user");
        basicAuthPassword = settings.optString("basic_auth_password");
        futurePayPath = settings.optString("futurepay_path");
        cardDeleteEnabled = settings.optBoolean("card_delete_enabled");
        gnoteInputEnabled = settings.optBoolean("gnote_input_enabled");
        JSONObject naviSettings = settings.optJSONObject("navi");
        navi = naviSettings != null ? naviSettings : new JSONObject();
    }

    /**
     * 設定ファイルを一度だけ読み込む（RootActivityImpl.onCreateで呼ぶ）
     */
    public static synchronized AppConfig init(Context context) {
        if (instance == null) {
            try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int size;
                while ((size = in.read(buf)) >= 0) {
                    out.write(buf, 0, size);
                }
                instance = new AppConfig(new JSONObject(out.toString("UTF-8")));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
            }
        }
        return instance;
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppConfig.init(Context) has not been called");
        }
        return instance;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBasicAuthUser() {
        return basicAuthUser;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public String getFuturePayPath() {
        return futurePayPath;
    }

    // フッターボタン1〜5の遷移先URL
    public JSONArray getNaviFooterUrls() {
        return naviArray("footer_urls");
    }

    // スポット一覧（未設定ならnull）
    public JSONArray getNaviSpots() {
        return navi.optJSONArray("spots");
    }

    // カテゴリ名（添字 = MapSpotのカテゴリ）
    public JSONArray getNaviCategories() {
        return naviArray("categories");
    }

    // 地図範囲の南西端 [緯度, 経度]
    public JSONArray getNaviSouthWest() {
        return naviArray("south_west");
    }

    // 地図範囲の北東端 [緯度, 経度]
    public JSONArray getNaviNorthEast() {
        return naviArray("north_east");
    }

    // タイルURLのテンプレート（{zoom}, {x}, {y}）
    public String getNaviTileUrl() {
        return navi.optString("tile_url");
    }

    private JSONArray naviArray(String key) {
        JSONArray array = navi.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }
}
