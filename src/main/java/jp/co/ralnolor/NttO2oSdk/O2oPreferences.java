/*
 * Stores SDK flags and connection state in the private SharedPreferences file "NttO2oSdk", which
 * PreferenceStore also uses. Boolean settings fall back to Servers.settings until they are saved,
 * and a saved value then overrides the properties default. Writes use apply, so they reach disk
 * asynchronously while readers in this process see the new value at once.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

// SDKの設定と接続状態(SharedPreferences)
class O2oPreferences {
    static final String NAME = "NttO2oSdk";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // 保存された設定、無ければ ntto2o.properties の値
    static boolean setting(Context context, String key) {
        // A key missing from both places reads as false, since parseBoolean(null) is false. Only
        // the text "true", in any letter case, counts as true.
        return prefs(context).getBoolean(key, Boolean.parseBoolean(Servers.settings.getProperty(key)));
    }

    // プリセットAP(店舗APの自動登録)が有効
    static boolean isPresetApEnabled(Context context) {
        return setting(context, "presetAp");
    }

    static boolean isPresetApSuspended(Context context) {
        return setting(context, "presetApSuspended");
    }

    // 光STへの自動接続
    static boolean isWifiAutoConnect(Context context) {
        return setting(context, "wifiAutoConnect");
    }

    // 他社WiFiへの自動接続
    static boolean isWifiEtcAutoConnect(Context context) {
        return setting(context, "wifiEtcAutoConnect");
    }

    static String getShopBssid(Context context) {
        return prefs(context).getString("shopBssid", null);
    }

    static void setShopBssid(Context context, String bssid) {
        prefs(context).edit().putString("shopBssid", bssid).apply();
    }

    static int getShopId(Context context) {
        // -10000 marks no shop, the same value NttO2oWifi returns when nothing matches.
        return prefs(context).getInt("shopId", -10000);
    }

    static void setShopId(Context context, int shopId) {
        prefs(context).edit().putInt("shopId", shopId).apply();
    }

    /**
     * The pending message is stored as a JSON object holding "shopId" and "message". A missing
     * entry, or one not in that shape, yields null.
     */
    static ApidMessage getPendingMessage(Context context) {
        String saved = prefs(context).getString("pendingMessage", null);
        if (saved == null) return null;
        try {
            JSONObject json = new JSONObject(saved);
            return new ApidMessage(json.getJSONObject("message"), json.getInt("shopId"));
        } catch (JSONException e) {
            return null;
        }
    }

    static void setPendingMessage(Context context, ApidMessage message) {
        // A null message, or one that fails to serialize, is written as null, which removes the
        // entry, so the next read returns null.
        String saved = null;
        if (message != null) {
            try {
                saved = new JSONObject().put("shopId", message.shopId).put("message", message.json).toString();
            } catch (JSONException e) {
                LogUtil.error("O2oPreferences", e);
            }
        }
        prefs(context).edit().putString("pendingMessage", saved).apply();
    }

    static String getConnectedSsid(Context context) {
        return prefs(context).getString("connectedSsid", null);
    }

    static void setConnectedSsid(Context context, String ssid) {
        prefs(context).edit().putString("connectedSsid", ssid).apply();
    }

    static String getConnectedBssid(Context context) {
        return prefs(context).getString("connectedBssid", null);
    }

    static void setConnectedBssid(Context context, String bssid) {
        prefs(context).edit().putString("connectedBssid", bssid).apply();
    }

    // 保存済みの光STのSSIDか
    static boolean isHikariStationSsid(String ssid, Context context) {
        // A list that was never saved counts as not a station. The match is exact and
        // case-sensitive.
        java.util.ArrayList<String> ssids = PreferenceStore.getRegisteredSsids(context);
        return ssids != null && ssids.contains(ssid);
    }

    static long getLastConnectionTime(Context context) {
        // Reads 0 when the time was never set.
        return prefs(context).getLong("lastConnectionTime", 0);
    }

    static void setLastConnectionTime(Context context, long time) {
        prefs(context).edit().putLong("lastConnectionTime", time).apply();
    }
}
