/*
 * Keeps APID sync state in the same SharedPreferences file as O2oPreferences: the last update
 * marker, the station SSID list, per-shop JSON and a few flags. The SSID list is stored as one
 * JSON array string, which ApidRepository and O2oPreferences read to tell station rows from the
 * others. Setting flags go through O2oPreferences.setting, so they share its properties fallback.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// APID同期の保存情報(O2oPreferencesと同じSharedPreferences)
class PreferenceStore {

    static String getLastUpdate(Context context) {
        return O2oPreferences.prefs(context).getString("lastUpdate", null);
    }

    static void setLastUpdate(Context context, String lastUpdate) {
        O2oPreferences.prefs(context).edit().putString("lastUpdate", lastUpdate).apply();
    }

    // 光STのSSIDリスト(未保存ならnull)
    static ArrayList<String> getRegisteredSsids(Context context) {
        String saved = O2oPreferences.prefs(context).getString("ssids", null);
        // Returning null for a list that was never saved lets callers tell it apart from a saved
        // empty list. ApidRepository treats both as having no stations.
        if (saved == null) return null;
        ArrayList<String> ssids = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                ssids.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Text that cannot be parsed as an array is logged and yields an empty list rather
            // than null.
            LogUtil.error("PreferenceStore", e);
        }
        return ssids;
    }

    static void saveSsids(Context context, ArrayList<String> ssids) {
        // Saving null removes the entry, so the next read returns null again.
        O2oPreferences.prefs(context).edit().putString("ssids", ssids == null ? null : new JSONArray(ssids).toString()).apply();
    }

    static String getRegisteredSsid(Context context) {
        return O2oPreferences.prefs(context).getString("registeredSsid", null);
    }

    static void setRegisteredSsid(Context context, String ssid) {
        O2oPreferences.prefs(context).edit().putString("registeredSsid", ssid).apply();
    }

    static void setPriorityOffset(Context context, int offset) {
        O2oPreferences.prefs(context).edit().putInt("priorityOffset", offset).apply();
    }

    static void setApidActive(Context context, boolean active) {
        O2oPreferences.prefs(context).edit().putBoolean("apidActive", active).apply();
    }

    // 削除されたAPIDのネットワーク構成を自動で削除する
    static boolean isAutoRemoveEnabled(Context context) {
        return O2oPreferences.setting(context, "autoRemove");
    }

    // 自動削除の対象が光ST(true)か他社WiFi(false)か
    static boolean isExceptEnabled(Context context) {
        return O2oPreferences.setting(context, "except");
    }

    static void saveMessage(Context context, ApidMessage message) {
        O2oPreferences.setPendingMessage(context, message);
    }

    static void saveShops(Context context, int shopId, JSONObject shop) {
        // Each shop gets one entry keyed "shop_" plus its id, e.g. shop_12, and a later save for
        // the same id overwrites it.
        O2oPreferences.prefs(context).edit().putString("shop_" + shopId, shop.toString()).apply();
    }
}
