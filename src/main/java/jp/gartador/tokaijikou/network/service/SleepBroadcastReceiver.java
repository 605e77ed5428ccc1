/*
 * Wakes the screen when a broadcast arrives and opens RootActivityImpl to show the received
 * message as a dialog. onReceive first takes a timed screen wake lock. It then copies the message
 * fields from the received intent into a new activity intent, with the dialog title and
 * close-button label taken from resources. The coupon and ticket ids go through extra, which
 * accepts either of two key spellings.
 */
package jp.gartador.tokaijikou.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PowerManager;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;

/**
 * 画面消灯中に届いたお知らせ：画面を点け、RootActivityImplでメッセージを表示する
 */
public class SleepBroadcastReceiver extends BroadcastReceiver {

    /** 画面を点けておく時間(ms) */
    private static final long WAKE_TIME = 10 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // acquire with a timeout releases the lock by itself after WAKE_TIME (10 s), so nothing
        // here has to release it. ACQUIRE_CAUSES_WAKEUP turns the screen on, rather than only
        // keeping it on if it already is.
        powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "tokaijikou:sleep").acquire(WAKE_TIME);

        Resources resources = context.getResources();
        Intent dialogIntent = new Intent(context, RootActivityImpl.class);
        // A receiver's context has no activity task, so NEW_TASK is needed to start an activity
        // from here. CLEAR_TOP reuses an existing RootActivityImpl by closing the screens above
        // it.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogIntent.setType("notification");   //どの画面から遷移したか判断するのに必要
        dialogIntent.putExtra("title", resources.getString(R.string.dialog_notification_title));
        dialogIntent.putExtra("button", resources.getString(R.string.dialog_button_close));
        dialogIntent.putExtra("message", intent.getStringExtra("message"));
        dialogIntent.putExtra("app_name", intent.getStringExtra("app_name"));
        dialogIntent.putExtra("app_id", intent.getStringExtra("app_id"));
        dialogIntent.putExtra("news_id", intent.getStringExtra("news_id"));
        // 送信元によって coupon_id / ticket_id の綴りがある
        dialogIntent.putExtra("coupons_id", extra(intent, "coupons_id", "coupon_id"));
        dialogIntent.putExtra("tickets_id", extra(intent, "tickets_id", "ticket_id"));
        dialogIntent.putExtra("histories_id", intent.getStringExtra("histories_id"));
        context.startActivity(dialogIntent);
    }

    /**
     * Returns the extra under name when it exists. otherName is tried only when that lookup gives
     * null, so an empty string under name still wins. The result is null if neither key is set.
     */
    private static String extra(Intent intent, String name, String otherName) {
        String value = intent.getStringExtra(name);
        return value != null ? value : intent.getStringExtra(otherName);
    }
}
