/*
 * Reads access-point rows from the encrypted apid_table into ApidInfo arrays, highest Priority
 * first and then by ID. Rows are split into a station list and an "other" list by comparing each
 * row's SSID with the SSID list saved in preferences. Each read opens the database with the
 * per-device key, runs one query and closes it again, and any error yields null.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

import net.sqlcipher.database.SQLiteDatabase;

// apid_tableの読み出し(光STは保存済みの光ST SSIDリストで判別)
class ApidRepository {

    /**
     * An empty where clause selects every row.
     */
    static ApidInfo[] loadApidInfos(Context context) {
        return query(context, "", null);
    }

    static ApidInfo[] getApidInfos(Context context) {
        return loadApidInfos(context);
    }

    static ApidInfo[] getFletsApids(Context context) {
        return ofList(context, true);
    }

    static ApidInfo[] getOtherApids(Context context) {
        return ofList(context, false);
    }

    static ApidInfo[] getEtcApidInfos(Context context) {
        return getOtherApids(context);
    }

    /**
     * Returns the first matching row, or null when the id is unknown or the read failed.
     */
    static ApidInfo findApidInfo(Context context, String apId) {
        ApidInfo[] infos = query(context, " where ID=?", new String[]{apId});
        return infos != null && infos.length > 0 ? infos[0] : null;
    }

    /**
     * Doubles each single quote so the SSID can sit inside a quoted SQL literal, e.g. O'Cafe
     * becomes O''Cafe.
     */
    static String escapeSsid(String ssid) {
        return ssid.replace("'", "''");
    }

    private static ApidInfo[] ofList(Context context, boolean flets) {
        ArrayList<String> ssids = PreferenceStore.getRegisteredSsids(context);
        // With no saved SSID list nothing counts as a station: the station list is empty and the
        // other list holds every row.
        if (ssids == null || ssids.isEmpty()) {
            return flets ? new ApidInfo[0] : loadApidInfos(context);
        }
        // Adds one placeholder per saved SSID, e.g. three SSIDs give " where SSID in (?,?,?)", and
        // binds the SSIDs as arguments rather than splicing them into the SQL. Rows whose SSID is
        // NULL match neither IN nor NOT IN, so they appear in neither list.
        StringBuilder in = new StringBuilder(flets ? " where SSID in (" : " where SSID not in (");
        for (int i = 0; i < ssids.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        return query(context, in.append(")").toString(), ssids.toArray(new String[0]));
    }

    private static ApidInfo[] query(Context context, String where, String[] args) {
        SQLiteDatabase db = null;
        try {
            db = new ApidDbHelper(context).getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
            Cursor c = db.rawQuery("select * from apid_table" + where + " order by Priority desc, ID", args);
            // The array is sized by the cursor count and filled in cursor order, so it keeps the
            // ORDER BY order.
            ApidInfo[] infos = new ApidInfo[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ApidInfo info = infos[i] = new ApidInfo();
                info.ID = c.getInt(c.getColumnIndex("ID"));
                info.NTTShopID = c.getString(c.getColumnIndex("NTTShopID"));
                info.Latitude = c.getDouble(c.getColumnIndex("Latitude"));
                info.Longitude = c.getDouble(c.getColumnIndex("Longitude"));
                info.SSID = c.getString(c.getColumnIndex("SSID"));
                info.WifiSec = c.getInt(c.getColumnIndex("WifiSec"));
                info.WifiPass = c.getString(c.getColumnIndex("WifiPass"));
                info.BSSID = c.getString(c.getColumnIndex("BSSID"));
                info.Priority = c.getInt(c.getColumnIndex("Priority"));
            }
            c.close();
            return infos;
        } catch (Exception e) {
            LogUtil.error("ApidRepository", e);
            return null;
        } finally {
            if (db != null) db.close();
        }
    }
}
