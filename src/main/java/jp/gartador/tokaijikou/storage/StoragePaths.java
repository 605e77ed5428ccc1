/*
 * Keeps one process-wide store that holds a SharedPreferences file and an image folder under
 * filesDir. Creating the single instance copies the bundled assets/images tree into that folder
 * and skips files already placed. Every directory getter returns that same folder path. Saved
 * strings are read and written by key; per-app values use the key "<appKey>.<name>".
 */
package jp.gartador.tokaijikou.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * アプリの保存領域（画像フォルダと保存文字列）
 */
public class StoragePaths {

    // アプリに同梱する画像（assets/images/**）
    private static final String IMAGES = "images";
    /**
     * Name of the private SharedPreferences file that read, write and the typed getters and
     * setters all share.
     */
    private static final String PREFERENCES = "storage";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static StoragePaths instance;

    private final SharedPreferences preferences;
    // 画像フォルダ（filesDir/images/）
    private final String imageDir;

    /**
     * The constructor is private, so creation goes only through getInstance. The asset copy runs
     * on the calling thread each time the process first asks for the instance.
     */
    private StoragePaths(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        File dir = new File(context.getFilesDir(), IMAGES);
        // The trailing slash lets callers append a relative name directly, e.g. imageDir +
        // "common/a.png".
        imageDir = dir.getAbsolutePath() + "/";
        // An IOException at any point stops the rest of the copy and is only printed. Construction
        // still succeeds, so the folder can be left partly filled.
        try {
            copyAssets(context.getAssets(), IMAGES, dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized makes two threads that ask at once get the same instance. The application
     * context is stored in place of the caller's, so the long-lived instance does not hold on to
     * an activity.
     */
    public static synchronized StoragePaths getInstance(Context context) {
        if (instance == null) {
            instance = new StoragePaths(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Same result as getInstance.
     */
    public static StoragePaths from(Context context) {
        return getInstance(context);
    }

    // 初回起動時に同梱画像をfilesDirへ配置する（配置済みのファイルはそのまま）
    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        // AssetManager.list returns an empty array for a file path, so an empty result is taken to
        // mean path names a file to copy.
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            // A file that is already placed is left as is, so a changed bundled image is not
            // copied over it again.
            if (target.exists()) return;
            target.getParentFile().mkdirs();
            // The data is written to "<name>.part" and renamed only after the whole stream is
            // copied. An interrupted copy therefore never leaves a target that the exists check
            // would skip on the next start.
            File part = new File(target.getPath() + ".part");
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int size;
                // read returns -1 at the end of the stream. Any count of 0 or more is written as
                // it is.
                while ((size = in.read(buf)) >= 0) {
                    out.write(buf, 0, size);
                }
            }
            part.renameTo(target);
            return;
        }
        // Recurses into each child, e.g. asset "images/common/a.png" goes to
        // filesDir/images/common/a.png.
        for (String name : names) {
            copyAssets(assets, path + "/" + name, new File(target, name));
        }
    }

    // 画像は一つのフォルダに multi/, common/, member/, beacon/, gnote/, point/, doggys_island/ として置かれる
    public String getBaseDir() {
        return imageDir;
    }

    public String getLayoutDir() {
        return imageDir;
    }

    public String getContentDirectory() {
        return imageDir;
    }

    public String getSharedDirectory() {
        return imageDir;
    }

    public String getImagePath() {
        return imageDir;
    }

    public String getCommonImagePath() {
        return imageDir;
    }

    public String getDataPath() {
        return imageDir;
    }

    public String getAssetPath() {
        return imageDir;
    }

    public String getImageDirectory() {
        return imageDir;
    }

    // 保存文字列（未設定なら""）
    public String read(String key) {
        // A missing key gives "" rather than null, so callers cannot tell an unset key from an
        // empty stored value.
        return preferences.getString(key, "");
    }

    public void write(String key, String value) {
        // apply stores the value in memory at once and writes it to disk in the background without
        // reporting failure.
        preferences.edit().putString(key, value).apply();
    }

    // アプリキーごとのアクセストークン（キー "<appKey>.access_token"）
    public String getAccessToken(String appKey) {
        // For appKey "abc" the key is "abc.access_token".
        return read(appKey + ".access_token");
    }

    public void setAccessToken(String appKey, String accessToken) {
        write(appKey + ".access_token", accessToken);
    }

    // アプリキーごとのアプリユーザーID（キー "<appKey>.app_users_id"）
    public String getAppUsersId(String appKey) {
        return read(appKey + ".app_users_id");
    }

    public void setAppUsersId(String appKey, String appUsersId) {
        write(appKey + ".app_users_id", appUsersId);
    }

    // アプリキーごとの言語（キー "<appKey>.language"、未設定なら端末の言語）
    public String getLanguage(String key) {
        // The device language is only the default returned for a missing key; it is not stored.
        return preferences.getString(key + ".language", Locale.getDefault().getLanguage());
    }

    // 登録済みアプリ情報のJSON文字列（キー "app_details"）
    public String getAppDetails() {
        return read("app_details");
    }

    public void setToken(String token) {
        write("token", token);
    }

    public void setLoginTarget(String loginTarget) {
        write("login_target", loginTarget);
    }

    public void setHasNewNotification(boolean hasNewNotification) {
        // Stored as a boolean, unlike the string values handled by read and write.
        preferences.edit().putBoolean("has_new_notification", hasNewNotification).apply();
    }
}
