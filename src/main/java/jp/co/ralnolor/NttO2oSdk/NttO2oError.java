/*
 * Reports an SDK error code by queueing an "ERR" KPI record with the code and ten empty fields.
 * notifyError also sends it as a local broadcast with action ntto2o_error and the code as the int
 * extra "code".
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// SDKのエラー(エラーコードをKPIキューで送信、ホストアプリへはローカル通知)
class NttO2oError {
    static final String ERROR_ACTION = "ntto2o_error";

    static void report(Context context, int code) {
        NttO2oKpi.addLog(context, "ERR", String.valueOf(code), "", "", "", "", "", "", "", "", "");
    }

    static void notifyError(Context context, int code) {
        report(context, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ERROR_ACTION).putExtra("code", code));
    }
}
