/*
 * Covers the push path. A message reaching MyFirebaseMessagingService, or arriving as a GCM
 * broadcast, becomes a pending job for AlertJobService, and running that job posts a notification
 * and broadcasts an alert. setUp resets the StoragePaths singleton and stores one installed app,
 * id 5 with language en, which decides whether a message is accepted. runJob plays the job
 * scheduler's part by binding to the service and starting the job with its scheduled extras.
 * Further tests cover a repeated message, a message for an app not stored, token refresh, and wake
 * lock release by the GCM intent services.
 */
package jp.gartador.tokaijikou.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.storage.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Extra keys that must be copied unchanged from the message into both the open intent and the
     * alert broadcast.
     */
    private static final String[] KEYS = {"news_id", "coupons_id", "tickets_id", "histories_id"};
    private Application app;
    private StoragePaths storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a new store on this test's application
        // instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(StoragePaths.class, "instance", null);
        storage = StoragePaths.getInstance(app);
        // App 5, named Shop, is the only installed app, so a message with apps_id 6 matches none.
        storage.write("app_details", "[{\"APP_ID\":5,\"NAME\":\"Shop\"}]");
        storage.write("5.language", "en");
    }

    // 配信データ（FCMのdata、GCMのextras）
    private static Bundle message(String appsId) {
        Bundle data = new Bundle();
        data.putString("apps_name", "Shop");
        data.putString("apps_id", appsId);
        data.putString("message", "Sale today");
        data.putString("push_messages_id", "77");
        // Each key gets its own first two letters as its value, news_id giving "ne", so a value
        // copied under the wrong key fails the comparison.
        for (String key : KEYS) data.putString(key, key.substring(0, 2));
        return data;
    }

    private List<JobInfo> pendingJobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // 端末のJobSchedulerと同じく、サービスに結び付いてジョブをJobParameters（ジョブのextras）で開始する
    private void runJob(JobInfo job) throws Exception {
        AlertJobService service = Robolectric.buildService(AlertJobService.class).create().get();
        IJobService binder = IJobService.Stub.asInterface(service.onBind(new Intent().setComponent(job.getService())));
        // JobParameters is built with the job's id and both extras bundles; the remaining
        // arguments are null, false or 0.
        binder.startJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                false, false, false, null, null, null));
        // Running the main looper lets work the job posted there finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataMessageSchedulesJobThatPostsNotification() throws Exception {
        // A data message for app 5 schedules exactly one job on AlertJobService; the notification
        // exists only after runJob.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message("5")));
        List<JobInfo> jobs = pendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(AlertJobService.class.getName(), jobs.get(0).getService().getClassName());
        runJob(jobs.get(0));

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // Message, app name, app id and message id come from the push data, while the title and
        // the open intent's title and button are fixed texts.
        assertEquals("から 東海自工", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("jp.gartador.tokaijikou.Notification", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
        // The open intent targets the root activity and is typed notification.
        assertEquals("notification", open.getType());
        assertEquals("お知らせ", open.getStringExtra("title"));
        assertEquals("閉じる", open.getStringExtra("button"));
        assertEquals("Shop", open.getStringExtra("app_name"));
        assertEquals("5", open.getStringExtra("app_id"));
        assertEquals("77", open.getStringExtra("push_messages_id"));
        // The alert is picked out from all sent broadcasts by its action name.
        Intent alert = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "show_alert_notification".equals(i.getAction())).findFirst().get();
        assertEquals("Sale today", alert.getStringExtra("message"));
        for (String key : KEYS) {
            assertEquals(key.substring(0, 2), open.getStringExtra(key));
            assertEquals(key.substring(0, 2), alert.getStringExtra(key));
        }
    }

    @Test
    public void secondPushWithinDelayKeepsFirstJob() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message("5")));
        service.onMessageReceived(new RemoteMessage(message("5")));
        // Two messages give two pending jobs, so the second neither replaces nor drops the first.
        assertEquals(2, pendingJobs().size());
    }

    @Test
    public void messageForAppNotInstalledPostsNothing() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message("6")));
        // Nothing is scheduled or posted for app 6.
        assertTrue(pendingJobs().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newTokenIsStoredAndBroadcast() {
        // A new token is written to storage under "token" and announced with TOKEN_REFRESH_ACTION.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", storage.read("token"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> RootActivityImpl.TOKEN_REFRESH_ACTION.equals(i.getAction())));
    }

    @Test
    public void gcmIntentReachesGcmIntentService() throws Exception {
        // A GCM receive broadcast carrying the package name as its category leads to
        // GcmIntentService being started.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtras(message("5")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        // The service is started by hand with the captured intent, and its private worker looper
        // is run so the intent is handled. The resulting job carries the message, and apps_id
        // reappears as app_id.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        List<JobInfo> jobs = pendingJobs();
        assertEquals(1, jobs.size());
        assertEquals("Sale today", jobs.get(0).getExtras().getString("message"));
        assertEquals("5", jobs.get(0).getExtras().getString("app_id"));
    }

    // 画面点灯中（GcmIntentService）も消灯中（GcmSleepIntentService）も、ジョブを登録したらWakeLockを解放する
    @Test
    @SuppressWarnings("unchecked")
    public void gcmServicesReleaseWakeLock() throws Exception {
        // The screen state decides which GCM service is started; the class is read from the
        // started intent, so one loop covers both cases.
        for (boolean interactive : new boolean[] {true, false}) {
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(interactive);
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .putExtras(message("5")));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // The wake lock is held once the broadcast has been handled, and it must be released
            // after the service's looper has run; the assertion message names the service.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
            IntentService service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            assertFalse(started.getComponent().getClassName(), ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
