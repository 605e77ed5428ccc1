/*
 * Writes SDK log lines to Logcat at several levels. The overloads that take a context or path also
 * append a timestamped line to a log file. File appends are synchronized on the class, so lines
 * from different threads do not interleave. The default file is ntto2o.log in the app's files
 * directory.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// SDKのログ出力(Logcatとログファイル)
class LogUtil {
    /**
     * The file limit is 256 KiB. A file larger than that is deleted before the next write, so the
     * log starts again from empty rather than being trimmed.
     */
    private static final long MAX_LOG_SIZE = 256 * 1024;

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void d(String tag, String msg, Context context, String logInfo) {
        Log.d(tag, msg + " " + logInfo);
        append(getLogPath(context), tag, msg + " " + logInfo);
    }

    static void detail(String tag, String msg) {
        Log.v(tag, msg);
    }

    static void write(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void write(String tag, String msg, Context context, String logPath) {
        Log.i(tag, msg);
        append(logPath, tag, msg);
    }

    static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    static void printException(String tag, Throwable e) {
        Log.w(tag, String.valueOf(e), e);
    }

    static String getLogPath(Context context) {
        return new File(context.getFilesDir(), "ntto2o.log").getPath();
    }

    // 接続中のAP(ログの付記情報)
    static String getLogInfo(Context context) {
        // Values that were never set print as "null", e.g. "SSID=null BSSID=null" before any
        // connection has been saved.
        return "SSID=" + O2oPreferences.getConnectedSsid(context) + " BSSID=" + O2oPreferences.getConnectedBssid(context);
    }

    static String describe(ApidMessage m) {
        return "メッセージ ID=" + m.id + " 店舗=" + m.shopId + " 種別=" + m.type + " 遅延=" + m.delaySeconds + " " + m.text + " " + m.url;
    }

    private static synchronized void append(String path, String tag, String msg) {
        File file = new File(path);
        // The size is checked before writing, so the file can exceed the limit by one line before
        // it is reset.
        if (file.length() > MAX_LOG_SIZE) {
            file.delete();
        }
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + " " + msg + "\n");
        } catch (Exception e) {
            Log.w(tag, "log file: " + e);
        }
    }
}
