/*
 * Keeps one shared instance that hands a message Bundle straight to NotificationHelper, which
 * builds the notification from the Bundle's keys.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.os.Bundle;

// 店舗Wi-Fi切断時の保留メッセージの通知
class MessageNotifier {
    private static final MessageNotifier instance = new MessageNotifier();

    static MessageNotifier getInstance() {
        return instance;
    }

    void showNotification(Context context, Bundle bundle) {
        NotificationHelper.getInstance().show(context, bundle);
    }
}
