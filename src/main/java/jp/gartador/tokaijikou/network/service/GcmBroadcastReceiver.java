package jp.gartador.tokaijikou.network.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * GCMのメッセージを受け取り、WakeLockを保持したままサービスへ渡す
 * （画面点灯中はGcmIntentService、消灯中はGcmSleepIntentService）
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Class<?> service = powerManager.isInteractive() ? GcmIntentService.class : GcmSleepIntentService.class;
        ComponentName component = new ComponentName(context.getPackageName(), service.getName());
        startWakefulService(context, intent.setComponent(component));
    }
}
