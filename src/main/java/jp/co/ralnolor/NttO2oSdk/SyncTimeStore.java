/*
 * Stores, per shop ID, the time of the last message sync in table sync_time of the SQLCipher
 * database opened via ApidDbHelper with the key from NttO2oUtil.getDatabaseKey. Each call opens
 * and closes its own handle. ensureTable must have run before the getter or setter, which assume
 * the table exists.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

// 店舗ごとのメッセージ最終同期日時(APIDのDB)
class SyncTimeStore {

    static void ensureTable(Context context) {
        run(context, "create table if not exists sync_time (ShopID INTEGER PRIMARY KEY, LastSync INTEGER);");
    }

    static long getLastSyncTime(Context context, int shopId) {
        SQLiteDatabase db = new ApidDbHelper(context).getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
        Cursor c = db.rawQuery("select LastSync from sync_time where ShopID=" + shopId, null);
        // A shop with no row reads as 0.
        long time = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        db.close();
        return time;
    }

    static void setLastSyncTime(Context context, int shopId, long time) {
        // ShopID is the primary key, so "insert or replace" overwrites the shop's earlier time
        // instead of adding a row.
        run(context, "insert or replace into sync_time (ShopID, LastSync) values (" + shopId + "," + time + ");");
    }

    private static void run(Context context, String sql) {
        SQLiteDatabase db = new ApidDbHelper(context).getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
        db.execSQL(sql);
        db.close();
    }
}
