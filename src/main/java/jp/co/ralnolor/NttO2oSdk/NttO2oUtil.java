/*
 * Builds the database passphrase by passing the package name and the device's ANDROID_ID, joined
 * by a colon, to HttpUtil.sha256Hex.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.provider.Settings;

class NttO2oUtil {

    // 端末ごとのDBパスフレーズ
    static String getDatabaseKey(Context context) {
        return HttpUtil.sha256Hex(context.getPackageName() + ":"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
