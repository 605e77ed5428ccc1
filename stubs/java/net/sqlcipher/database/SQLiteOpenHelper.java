// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher). Its Android build needs a device's native
// library, so this replacement, with only the members this project calls, hands on to the platform SQLite (no encryption:
// the passphrase is accepted and ignored).
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper platform;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The given factory is never used, unlike SQLCipher, which builds cursors with it.
        platform = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(platform.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(platform.getReadableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
