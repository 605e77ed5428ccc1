/*
 * Appends KPI records as tab-separated lines to ntto2o_kpi.txt in the files directory, where
 * LogSender later uploads them.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// KPIレコードを送信待ちキューに追加(LogSenderが送信)
class NttO2oKpi {

    static File queueFile(Context context) {
        return new File(context.getFilesDir(), "ntto2o_kpi.txt");
    }

    static void addLog(Context context, String code, String... fields) {
        // Each line starts with a local yyyyMMddHHmmss time stamp followed by a tab and the record
        // code.
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())).append('\t').append(code);
        for (String field : fields) {
            // Tabs and newlines inside a field become spaces and null fields become empty, so each
            // record stays one line with fixed columns.
            line.append('\t').append(field == null ? "" : field.replace('\t', ' ').replace('\n', ' '));
        }
        // This is the same class lock LogSender holds while it reads and rewrites the file, so an
        // append never lands between its read and its rewrite.
        synchronized (NttO2oKpi.class) {
            try (FileWriter w = new FileWriter(queueFile(context), true)) {
                w.write(line.append('\n').toString());
            } catch (Exception e) {
                LogUtil.error("NttO2oKpi", e);
            }
        }
    }
}
