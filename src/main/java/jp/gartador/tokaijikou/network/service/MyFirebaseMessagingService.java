/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. onMessageReceived reads the
 * payload from the data map, marks StoragePaths as having a new notification, and searches the
 * stored app details for apps_id. For a match or an empty list it builds the dialog Intent and
 * sender name, then on Android O and later schedules AlertJobService. On older versions it instead
 * posts the notification and broadcasts the package's .sleep.recieve action. onNewToken stores the
 * refreshed token in StoragePaths before sending RootActivityImpl.TOKEN_REFRESH_ACTION.
 */
package jp.gartador.tokaijikou.network.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.regex.Pattern;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.storage.StoragePaths;

/**
 * Implementation of FirebaseMessagingService to handle incoming FCM messages.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned only in the pre-O branch of onMessageReceived and overwritten by each push.
     */
    private NotificationManager notificationManager;            //Notificationのマネージャ
    private Notification notification;                          //Notification

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }

    /**
     * The Intent carries only the action, with no extras and no package restriction, so a listener
     * has to read the token back from StoragePaths.
     */
    private void sendTokenBroadcast(String token) {
        Intent tokenIntent = new Intent();    //小さいIntentを作成
        tokenIntent.setAction(RootActivityImpl.TOKEN_REFRESH_ACTION);  //intentのアクションを設定
        this.sendBroadcast(tokenIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; its keys are apps_name and apps_id, while the Intents and
        // bundle below use app_name and app_id.
        Map<String, String> data = remoteMessage.getData();
        // Any exception inside is logged and the message is dropped without a rethrow.
        try {
            String apps_name = data.get("apps_name");            //アプリケーション名
            String apps_id = data.get("apps_id");               //アプリケーションのID
            String notificationText = data.get("message");            //表示するテキスト
            String push_messages_id = data.get("push_messages_id");
            String news_id = data.get("news_id");
            String coupons_id = data.get("coupons_id");
            String tickets_id = data.get("tickets_id");
            String histories_id = data.get("histories_id");

            StoragePaths.getInstance(this.getApplicationContext()).setHasNewNotification(true);

            //インストールされているアプリケーションのIDをすべて取ってくる
            String everyAppDetail = StoragePaths.getInstance(this).getAppDetails();

            //プッシュ通知を受け取ったインストールされているアプリケーションのID
            boolean isInstalled = false;
            // An empty list counts as installed. Otherwise the text must hold "APP_ID": plus the
            // quoted id not followed by a digit: for apps_id "7", "APP_ID":7} matches but
            // "APP_ID":75 does not.
            if (everyAppDetail.isEmpty() || everyAppDetail.matches("(?s).*\"APP_ID\":" + Pattern.quote(String.valueOf(apps_id)) + "(?!\\d).*")) {
                //配列に含まれていた場合、Notificationを表示する
                isInstalled = true;
            }

            if (isInstalled) {
                //Resourceを取得しNotificationの変数を定義する
                Resources resources = getResources();        //リソースの取得
                String notificationTitle = resources.getString(R.string.dialog_notification_title);    //ダイアログ部分のタイトル

                String notitficationButtonText = resources.getString(R.string.dialog_button_close);    //ボタン部分のテキスト


                //ダイアログ表示に必要はIntentを作成する
                Intent dialogIntent = new Intent(getApplicationContext(), RootActivityImpl.class);//表示的なIntentを作成
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);    //TOPのActivityのみ残す
                dialogIntent.setType("notification");   //どの画面から遷移したか判断するのに必要
                // These key names must match what RootActivityImpl reads for a notification-type
                // Intent.
                dialogIntent.putExtra("app_name", apps_name);
                dialogIntent.putExtra("app_id", apps_id);
                dialogIntent.putExtra("title", notificationTitle);//タイトル
                dialogIntent.putExtra("button", notitficationButtonText);//ボタン
                dialogIntent.putExtra("message", notificationText);//表示するテキスト
                // Put even when null or empty, unlike the job bundle, which leaves out an empty
                // value.
                dialogIntent.putExtra("push_messages_id", push_messages_id);
                dialogIntent.putExtra("news_id", news_id);
                dialogIntent.putExtra("coupons_id", coupons_id);
                dialogIntent.putExtra("tickets_id", tickets_id);
                dialogIntent.putExtra("histories_id", histories_id);

                //Notificationを構築する
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                //多言語対応
                String fromName = "";
                StoragePaths storage = StoragePaths.getInstance(this);
                String language = storage.getLanguage(apps_id);
                // Substring test in order: "vi" gives the app name alone, "en-GB" gives from, a
                // space and the app name, and anything else gives the app name followed by from.
                if (language.contains("vi")) {
                    fromName = resources.getString(R.string.app_name);
                } else if (language.contains("en")) {
                    fromName = resources.getString(R.string.from) + " " + resources.getString(R.string.app_name);
                } else {
                    fromName = resources.getString(R.string.app_name) + resources.getString(R.string.from);
                }

                // The ticker is the sender name joined to the dialog title with no separator.
                String tickerText = fromName + resources.getString(R.string.dialog_notification_title);
                // The dialog Intent, PendingIntent and sender name built above feed only the else
                // branch; on O and later AlertJobService rebuilds them from the bundle.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    PersistableBundle bundle= new PersistableBundle();
                    bundle.putString("message", notificationText);
                    bundle.putString("app_name", apps_name);
                    bundle.putString("app_id", apps_id);
                    bundle.putString("news_id", news_id);
                    bundle.putString("coupons_id", coupons_id);
                    bundle.putString("tickets_id", tickets_id);
                    bundle.putString("histories_id", histories_id);
                    if (push_messages_id != null && push_messages_id.length() > 0) {
                        bundle.putString("push_messages_id", push_messages_id);
                    }
                    JobScheduler jobScheduler= (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // Scans upward from 100000 for an id with no pending job so a queued alert is
                    // not replaced: with 100000 to 100002 pending, this push uses 100003.
                    int jobId = 100000;
                    while (jobScheduler.getPendingJob(jobId) != null) jobId++;    //待機中のジョブを置き換えない
                    // Waits at least 5 seconds and asks for an unmetered network and an idle
                    // device; the 60-second override deadline lets the job run after that time
                    // even if those conditions are not met.
                    JobInfo job= new JobInfo.Builder(jobId,new ComponentName(this, AlertJobService.class))
                            .setMinimumLatency(5 * 1000L)
                            .setOverrideDeadline(60 * 1000L)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                            .setRequiresDeviceIdle(true)
                            .setExtras(bundle)
                            .setRequiresCharging(false)
                            .build();
                    jobScheduler.schedule(job);
                } else {
                    // Refers to the raw notification_sound by package and numeric resource id.
                    Uri soundPath = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.notification_sound);
                    Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                            .setContentIntent(pendingIntent)                //intentを設定(Activityが起動される)
                            .setSmallIcon(getNotificationIcon())                //アイコン
                            .setTicker(tickerText)                          //ステータスバーに表示されるテキスト
                            .setContentTitle(fromName) //通知バーに表示されるテキスト(タイトル
                            .setContentText("[" + apps_name + "]" + notificationText)      //通知バーに表示されるテキスト(本文)
                            .setWhen(System.currentTimeMillis())            //表示時刻?
                            .setOngoing(false)                              //ずっと残るか
                            .setAutoCancel(true)                            //自動的に消すか?
                            .setSound(soundPath, AudioManager.STREAM_NOTIFICATION);

                    // Values are delay, on, off, on in milliseconds: buzz 100 ms, pause 300 ms,
                    // buzz 1000 ms.
                    long[] vibratePattern = {0, 100, 300, 1000};             //バイブパターン
                    notification = notificationBuilder.build();
                    notification.vibrate = vibratePattern;                   //Notificationにバイブパターンをセット
                    notification.defaults |= Notification.DEFAULT_LIGHTS;

                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); //通知のManagerを取得し、Notificationを表示する
                    // The fixed id R.string.app_name replaces any alert already shown.
                    notificationManager.notify(R.string.app_name, notification);

                    //指定したActivityにデータを送る
                    Intent broadcastIntent = new Intent();                  //小さいIntentを作成
                    broadcastIntent.putExtra("message", notificationText);          //表示するテキスト
                    broadcastIntent.putExtra("app_name", apps_name);
                    broadcastIntent.putExtra("app_id", apps_id);
                    broadcastIntent.putExtra("news_id", news_id);
                    // This broadcast uses coupon_id and ticket_id, so a receiver must read those
                    // names here.
                    broadcastIntent.putExtra("coupon_id", coupons_id);
                    broadcastIntent.putExtra("ticket_id", tickets_id);
                    broadcastIntent.putExtra("histories_id", histories_id);
                    // The same action GcmSleepIntentService registers its receiver for; setPackage
                    // keeps delivery inside this app.
                    broadcastIntent.setAction(getPackageName() + ".sleep.recieve");     //ブロードキャストのアクションをセットする
                    broadcastIntent.setPackage(getPackageName());
                    sendBroadcast(broadcastIntent);                         //Intentを送信する
                }
            }
        } catch (Exception e) {
            // Logs the failure and drops the message.
            Log.e("MyFirebaseMessagingService", "Push handling error", e);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // Stored before the broadcast, so the token can already be read back when listeners
        // receive the refresh action.
        StoragePaths.getInstance(this.getApplicationContext()).setToken(refreshedToken);

        sendTokenBroadcast(refreshedToken);
    }
}
