/*
 * Posts one notification per shop message Bundle, reading MsgText, MsgUrl, ID, messageTag and
 * iconResId from it. A tap opens MsgUrl in a viewer, or launches the host app when the URL is null
 * or empty; the Bundle travels along as intent extras. The notification is identified by its tag
 * and ID, so a second message with the same pair replaces the first.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

// 店舗メッセージの通知(タップでMsgUrlを開く、URLなしはアプリを起動)
class NotificationHelper {
    private static final NotificationHelper instance = new NotificationHelper();
    private static final String CHANNEL_ID = "ntto2o_message";

    static NotificationHelper getInstance() {
        return instance;
    }

    void show(Context context, Bundle bundle) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, notifications need a channel. Creating a channel that already
            // exists keeps the user's settings for it.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "店舗メッセージ", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        String url = bundle.getString("MsgUrl");
        Intent intent = HttpUtil.isNullOrEmpty(url)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An app with no launchable activity gets an empty intent, so the builder still has an
        // intent to wrap.
        if (intent == null) intent = new Intent();
        intent.putExtras(bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int iconResId = bundle.getInt("iconResId");
        // A missing or zero iconResId falls back to a system chat icon, because a notification
        // requires a small icon.
        builder.setSmallIcon(iconResId != 0 ? iconResId : android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(bundle.getString("MsgText"))
                .setStyle(new Notification.BigTextStyle().bigText(bundle.getString("MsgText")))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, bundle.getInt("ID"), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(bundle.getString("messageTag"), bundle.getInt("ID"), builder.build());
    }
}
