/*
 * Loads the asset ntto2o.properties once, on first use of the class, and derives every server URL
 * from it. The API endpoints are the apid.url value with a fixed word appended, so that value
 * needs its own trailing separator. It also builds the common query string for requests, creating
 * a random device UUID on first use and storing it.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.UUID;

// サーバーのURL(アセット ntto2o.properties の設定)と共通パラメータ
class Servers {
    /**
     * Must stay above the URL fields: static initializers run in text order, and those fields call
     * settings.getProperty.
     */
    static final Properties settings = load();

    static final String APID_BASE_URL = settings.getProperty("apid.url");
    static final String DELETED_SHOP_URL = APID_BASE_URL + "deleted";
    static final String ALL_SHOP_DATA_URL = APID_BASE_URL + "shops";
    static final String SHOP_ID_URL = APID_BASE_URL + "shopids";
    static final String SHOP_DATA_URL = APID_BASE_URL + "shopdata";
    static final String SHOP_MESSAGE_URL = APID_BASE_URL + "messages";
    static final String LOG_URL = APID_BASE_URL + "log";
    static final String HIKARI_PORTAL_URL = settings.getProperty("hikari.portal.url");
    static final String HIKARI_CHECK_URL = settings.getProperty("hikari.check.url");

    private static Properties load() {
        Properties p = new Properties();
        try {
            // A static initializer has no Context, so the running Application is taken by
            // reflection. Any failure here, including a missing asset, is only logged and leaves
            // the Properties empty, so every lookup gives null or its default.
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            try (InputStream in = app.getAssets().open("ntto2o.properties")) {
                p.load(in);
            }
        } catch (Exception e) {
            LogUtil.error("Servers", e);
        }
        return p;
    }

    // UUID, ORGID, appVer, dNm, osType, osVer (先頭の?なし)
    static String getCommonParams(Context context) {
        String uuid = O2oPreferences.prefs(context).getString("uuid", null);
        // The first call creates and stores the UUID under "uuid"; later calls reuse it, so the
        // device keeps one id until the preferences are cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            O2oPreferences.prefs(context).edit().putString("uuid", uuid).apply();
        }
        // Stays empty if the package lookup fails; String.valueOf later turns a null versionName
        // into "null".
        String appVer = "";
        try {
            appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.error("Servers", e);
        }
        // Order must match HttpUtil.PARAM_KEYS index by index. Only the first pair gets no leading
        // "&", giving key0=value0&key1=value1 and so on, with each value URL-encoded.
        String[] values = {uuid, settings.getProperty("orgid", ""), appVer, Build.MODEL, "Android", Build.VERSION.RELEASE};
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < values.length; i++) {
                sb.append(i == 0 ? "" : "&").append(HttpUtil.PARAM_KEYS[i]).append("=").append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            LogUtil.error("Servers", e);
        }
        return sb.toString();
    }
}
