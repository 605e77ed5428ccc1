/*
 * Runs as a JobScheduler job and turns the payload saved in the job's extras into a status-bar
 * notification plus an in-app broadcast; each push service in this package schedules it, and only
 * on Android O and later. onStartJob reads the message and target ids from the PersistableBundle,
 * marks StoragePaths as having a new notification, and wraps an Intent for RootActivityImpl in a
 * PendingIntent. It then makes sure the notification channel exists and posts the notification
 * under one fixed id. Last, it sends the show_alert_notification broadcast limited to this package
 * and finishes the job itself without asking for a retry.
 */
package jp.gartador.tokaijikou.network.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.storage.StoragePaths;

public class AlertJobService extends JobService {

    /**
     * Picks info_icon_transfer on API 21 (Lollipop) and above and info_icon below it; each push
     * service repeats the same choice.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

            if (jobParameters != null) {

                // Keys must match the bundle the schedulers write: app_name and app_id here, not
                // the apps_name and apps_id keys of the incoming push.
                PersistableBundle extras= jobParameters.getExtras();

                //Notificationを構築する
                String notificationText=extras.getString("message");            //表示するテキスト
                Resources resources = getResources();       //リソースの取得
                String notificationTitle = resources.getString(R.string.dialog_notification_title);    //ダイアログ部分のタイトル

                String notitficationButtonText = resources.getString(R.string.dialog_button_close);    //ボタン部分のテキスト
                String apps_name=extras.getString("app_name");
                String app_id = extras.getString("app_id"); //アプリケーションのID
                String news_id=extras.getString("news_id");
                String coupons_id=extras.getString("coupons_id");
                String tickets_id=extras.getString("tickets_id");
                String histories_id=extras.getString("histories_id");
                // Defaults to empty because the schedulers add push_messages_id only when it is
                // non-empty; an empty value keeps it out of the Intent below.
                String push_messages_id="";
                if (extras.containsKey("push_messages_id")) {
                    push_messages_id = extras.getString("push_messages_id");
                }

                StoragePaths.getInstance(this.getApplicationContext()).setHasNewNotification(true);

                // Every notification reuses one PendingIntent for this Intent (request code 0 with
                // FLAG_UPDATE_CURRENT), so its extras are overwritten by the newest push and a tap
                // opens with the latest payload.
                Intent intent = new Intent(getApplicationContext(),RootActivityImpl.class);    //表示的なIntentを作成
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); //TOPのActivityのみ残す
                intent.setType("notification");    //どの画面から遷移したか判断するのに必要
                intent.putExtra("title",notificationTitle);  //タイトル
                intent.putExtra("app_name", apps_name); //遷移先のアプリケーション名
                intent.putExtra("app_id", app_id); //遷移先のアプリケーションのID
                intent.putExtra("button", notitficationButtonText); //ボタン
                intent.putExtra("message", notificationText); //表示するテキスト
                if (push_messages_id != null && push_messages_id.length() > 0) {
                    intent.putExtra("push_messages_id", push_messages_id);
                }
                intent.putExtra("news_id", news_id);
                intent.putExtra("coupons_id", coupons_id);
                intent.putExtra("tickets_id", tickets_id);
                intent.putExtra("histories_id", histories_id);

                //Notificationを構築する
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                String fromName = "";
                StoragePaths storage=StoragePaths.getInstance(this.getApplicationContext());
                String language = storage.getLanguage(app_id);
                // contains is a substring test, checked in order: a language of "vi" gives the app
                // name alone, "en-US" gives from, a space and the app name, and any other value
                // such as "ja" gives the app name followed directly by from.
                if (language.contains("vi")) {
                    fromName=resources.getString(R.string.app_name);
                } else if (language.contains("en")) {
                    fromName=resources.getString(R.string.from) + " " + resources.getString(R.string.app_name);
                } else {
                    fromName=resources.getString(R.string.app_name) + resources.getString(R.string.from);
                }
                // The ticker is the sender name joined to the dialog title with no separator.
                String tickerText=fromName+resources.getString(R.string.dialog_notification_title);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Uri soundPath = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.notification_sound);

                //通知のManagerを取得し、Notificationを表示する
                long when = System.currentTimeMillis();
                // The channel id is fixed per package, and createNotificationChannel on an id that
                // already exists leaves its sound and importance unchanged, so edits to these
                // settings reach only installs that never created the channel.
                String channelId = getPackageName() + ".Notification";
                NotificationChannel channel = new NotificationChannel(channelId, notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(getPackageName());
                channel.enableLights(true);
                channel.setSound(soundPath, null);
                channel.setShowBadge(true);
                manager.createNotificationChannel(channel);

                // setChannelId ties the notification to the channel above; the body is the message
                // alone, without the [app name] prefix the pre-O paths add.
                Notification notification= new Notification.Builder(getApplicationContext())
                        .setContentIntent(pendingIntent)						//intentを設定(Activityが起動される)
                        .setSmallIcon(getNotificationIcon())							//アイコン
                        .setTicker(tickerText)                   //ステータスバーに表示されるテキスト
                        .setContentTitle(fromName) //通知バーに表示されるテキスト(タイトル)
                        .setContentText(notificationText)              //通知バーに表示されるテキスト(本文)
                        .setWhen(when)                           //表示時刻?
                        .setOngoing(false)                       //ずっと残るか
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        .build();
                // Values are delay, on, off, on in milliseconds: start at once, buzz 100 ms, pause
                // 300 ms, buzz 1000 ms.
                long[] vibrate_pattern = {0, 100, 300, 1000};  //バイブパターン
                notification.vibrate = vibrate_pattern;        //Notificationにバイブパターンをセット
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                // The id is always R.string.app_name, so each new alert replaces the one before
                // instead of stacking.
                manager.notify(R.string.app_name, notification);

                //指定したActivityにデータを送る
                Intent broadcastIntent = new Intent();                        //小さいIntentを作成
                // setPackage limits delivery to receivers inside this app.
                broadcastIntent.setAction("show_alert_notification");         //intentのアクションを設定
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra("message", notificationText);          //表示するテキスト
                broadcastIntent.putExtra("app_name", apps_name); //遷移先のアプリケーション名
                broadcastIntent.putExtra("app_id", app_id); //遷移先のアプリケーションのID
                broadcastIntent.putExtra("news_id", news_id);
                broadcastIntent.putExtra("coupons_id", coupons_id);
                broadcastIntent.putExtra("tickets_id", tickets_id);
                broadcastIntent.putExtra("histories_id", histories_id);
                sendBroadcast(broadcastIntent);//Intentを送信する
                // false means the job is not rescheduled; all of its work has already run above.
                jobFinished(jobParameters, false);
            }

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false as well tells JobScheduler not to retry an interrupted alert.
        jobFinished(jobParameters, false);
        return false;
    }
}
