/*
 * Shows SDK status text as a long toast chosen by the Bundle's dialogNumber, first cancelling the
 * toast it showed last. Any number outside the four listed, -1 included, only cancels the current
 * toast. The application context is used, so a toast can be raised from a receiver.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

// SDKのダイアログ(レシーバーから表示するためトースト。番号-1は表示中のものを閉じるだけ)
class NttO2oDialog {
    private static Toast current;

    static void show(Context context, Bundle bundle) {
        if (current != null) {
            current.cancel();
            current = null;
        }
        String text;
        switch (bundle.getInt("dialogNumber")) {
            case 23001: text = "光ステーションに接続しています"; break;
            case 23101: text = "光ステーションの認証をしています"; break;
            case 23102: text = "店舗のWi-Fiに接続しました"; break;
            case 23201: text = "光ステーションへの接続に失敗しました"; break;
            default: return;
        }
        current = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        current.show();
    }
}
