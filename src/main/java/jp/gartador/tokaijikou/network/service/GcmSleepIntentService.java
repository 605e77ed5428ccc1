/*
 * Handles a push Intent by surfacing every message without consulting the stored app details. It
 * reads the payload extras and marks StoragePaths as having a new notification. On Android O and
 * later it schedules AlertJobService with the payload. On older versions it registers a
 * SleepBroadcastReceiver on the application context for the package's .sleep.recieve action, posts
 * the notification, and then broadcasts that same action so the receiver it has just registered
 * gets the payload. The receiver is kept in a field so that onDestroy can unregister it, and
 * completing the wakeful Intent is the last step of onHandleIntent.
 */
package jp.gartador.tokaijikou.network.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.storage.StoragePaths;

public class GcmSleepIntentService extends IntentService {
	private NotificationManager notificationManager;            //Notificationのマネージャ
	private Notification notification;                          //Notification
	private MediaPlayer mediaPlayer = null;
    /**
     * Created on first use in the pre-O branch, reused by later Intents, and unregistered in
     * onDestroy.
     */
    private SleepBroadcastReceiver receiver = null;

	public GcmSleepIntentService() {
		super("GcmSleepIntentService");
	}

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.info_icon_transfer : R.drawable.info_icon;
    }


	@Override
	public void onDestroy() {
		// Unregistering throws when the receiver is not registered with that context; here that
		// case is only logged at debug level.
		super.onDestroy();

        try {
            if (this.receiver != null) {
                getApplicationContext().unregisterReceiver(this.receiver);
            }
        } catch (Exception e) {
            Log.d("GcmSleepIntentService", "Unregister broadcast error");
        }

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on IntentService's worker thread, one Intent at a time.
		Context context = getApplicationContext();

		Bundle extras = intent.getExtras();

		//intentの値を取り出す
		String apps_name = extras.getString("apps_name");            //アプリケーション名
		String apps_id = extras.getString("apps_id");               //アプリケーションのID
		String notificationText = extras.getString("message");            //表示するテキスト
        String push_messages_id = extras.getString("push_messages_id");
        String news_id = extras.getString("news_id");
        String coupons_id = extras.getString("coupons_id");
        String tickets_id = extras.getString("tickets_id");
        String histories_id = extras.getString("histories_id");

        // Set before branching, so every push this service handles raises the flag.
        StoragePaths.getInstance(this.getApplicationContext()).setHasNewNotification(true);


		//Resourceを取得しNotificationの変数を定義する
		Resources resources = getResources();        //リソースの取得
		String notificationTitle = resources.getString(R.string.dialog_notification_title);    //ダイアログ部分のタイトル

		String notitficationButtonText = resources.getString(R.string.dialog_button_close);    //ボタン部分のテキスト
		// From Android O on, AlertJobService posts the notification; the else branch posts it
		// here.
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
            // Scans upward from 100000 for an id with no pending job so a queued alert is kept:
            // with 100000 pending, this push uses 100001.
            int jobId = 100000;
            while (jobScheduler.getPendingJob(jobId) != null) jobId++;    //待機中のジョブを置き換えない
            // At least 5 seconds' delay and a request for an unmetered network and an idle device;
            // the 60-second override deadline lets the job run after that time even if these
            // conditions are not met.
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
            // Must equal the action set on the broadcast at the end of this branch, or the
            // receiver never matches it.
            String action = context.getPackageName() + ".sleep.recieve";
            IntentFilter intentFilter = new IntentFilter(action);

            // One receiver object is kept per service instance, so onDestroy has the same object
            // to unregister.
            if (this.receiver == null) {
                this.receiver = new SleepBroadcastReceiver();
            }

            // Registered on the application context and before the broadcast below, so this
            // receiver is in place when that broadcast is sent.
            context.registerReceiver(this.receiver, intentFilter);

            Intent dialogIntent = new Intent(context, RootActivityImpl.class);    //表示的なIntentを作成
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); //TOPのActivityのみ残す
            dialogIntent.setType("notification");   //どの画面から遷移したか判断するのに必要

            dialogIntent.putExtra("title", notificationTitle);                                        //タイトル
            dialogIntent.putExtra("app_name", apps_name);
            dialogIntent.putExtra("app_id", apps_id);
            dialogIntent.putExtra("button", notitficationButtonText);//ボタン
            dialogIntent.putExtra("message", notificationText);//表示するテキスト
            // Put even when null or empty, unlike the job bundle, which leaves out an empty value.
            dialogIntent.putExtra("push_messages_id", push_messages_id);
            dialogIntent.putExtra("news_id", news_id);
            dialogIntent.putExtra("coupons_id", coupons_id);
            dialogIntent.putExtra("tickets_id", tickets_id);
            dialogIntent.putExtra("histories_id", histories_id);

            // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent whose extras the
            // newest push overwrites.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);    //遷移するPendingIntentを作成

            //多言語対応
            String fromName = "";
            StoragePaths storage = StoragePaths.getInstance(this);
            String language = storage.getLanguage(apps_id);
            // Substring test in order: "vi" gives the app name alone, "en" gives from, a space and
            // the app name, and any other language gives the app name followed by from.
            if (language.contains("vi")) {
                fromName = resources.getString(R.string.app_name);
            } else if (language.contains("en")) {
                fromName = resources.getString(R.string.from) + " " + resources.getString(R.string.app_name);
            } else {
                fromName = resources.getString(R.string.app_name) + resources.getString(R.string.from);
            }
            String tickerText = fromName + resources.getString(R.string.dialog_notification_title);
            // Refers to the raw notification_sound by package and numeric resource id.
            Uri soundPath = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.notification_sound);
            //Notificationの各属性を設定する
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setContentIntent(pendingIntent)                //intentを設定(Activityが起動される)
                    .setSmallIcon(getNotificationIcon())                //アイコン
                    .setTicker(tickerText)                          //ステータスバーに表示されるテキスト
                    .setContentTitle(fromName) //通知バーに表示されるテキスト(タイトル
                    .setContentText("[" + apps_name + "]" + notificationText)       //通知バーに表示されるテキスト(本文)
                    .setWhen(System.currentTimeMillis())            //表示時刻?
                    .setOngoing(false)                              //ずっと残るか
                    .setAutoCancel(true)                            //自動的に消すか?
                    .setSound(soundPath, AudioManager.STREAM_NOTIFICATION);

            // Values are delay, on, off, on in milliseconds: buzz 100 ms, pause 300 ms, buzz 1000
            // ms.
            long[] vibratePattern = {0, 100, 300, 1000};             //バイブパターン
            notification = notificationBuilder.build();
            notification.vibrate = vibratePattern;                   //Notificationにバイブパターンをセット
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); //通知のManagerを取得し、Notificationを表示する
            // The fixed id R.string.app_name means a new alert replaces the one already shown.
            notificationManager.notify(R.string.app_name, notification);

            //Activityにデータを送る
            Intent broadcastIntent = new Intent();                  //小さいIntentを作成
            broadcastIntent.putExtra("reciever", "reciever");
            broadcastIntent.putExtra("message", notificationText);          //表示するテキスト
            broadcastIntent.putExtra("app_name", apps_name);
            broadcastIntent.putExtra("app_id", apps_id);
            broadcastIntent.putExtra("news_id", news_id);
            // This service sends coupons_id and tickets_id under their plural key names.
            broadcastIntent.putExtra("coupons_id", coupons_id);
            broadcastIntent.putExtra("tickets_id", tickets_id);
            broadcastIntent.putExtra("histories_id", histories_id);
            // Matches the IntentFilter registered above; setPackage keeps the broadcast inside
            // this app.
            broadcastIntent.setAction(getPackageName() + ".sleep.recieve");     //ブロードキャストのアクションをセットする
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);                         //Intentを送信する
        }
        // Runs only after both branches finish.
        GcmBroadcastReceiver.completeWakefulIntent(intent); //WakeLockを解放する
	}
}
