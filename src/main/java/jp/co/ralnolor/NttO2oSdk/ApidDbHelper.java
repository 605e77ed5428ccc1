/*
 * Opens the SQLCipher-encrypted file "ntto2o_apid.db" at schema version 1 and creates its single
 * apid_table. Each row holds an access point's shop id, coordinates, SSID, security type,
 * password, BSSID and priority.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

// 暗号化DB(apid_table)
class ApidDbHelper extends SQLiteOpenHelper {

    ApidDbHelper(Context context) {
        super(context, "ntto2o_apid.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table apid_table (ID INTEGER PRIMARY KEY, NTTShopID TEXT, Latitude REAL, Longitude REAL,"
                + " SSID TEXT, WifiSec INTEGER, WifiPass TEXT, BSSID TEXT, Priority INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
