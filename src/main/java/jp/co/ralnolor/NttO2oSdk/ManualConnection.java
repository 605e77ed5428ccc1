/*
 * Tracks a manual connection attempt through starting and connected flags on one shared instance
 * tied to the application context. When the station is reached, onHikariStationConnected clears
 * starting and saves the connected SSID and BSSID in preferences, which getLogInfo then reports.
 * It then reports success through SSIDService.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.wifi.WifiInfo;

// 手動接続の状態
class ManualConnection {
    private static ManualConnection instance;
    private final Context context;
    private boolean starting;
    private boolean connected;

    private ManualConnection(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized ManualConnection getInstance(Context context) {
        // A different application context replaces the instance, which also resets both flags to
        // false.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ManualConnection(context);
        }
        return instance;
    }

    boolean isStarting() {
        return starting;
    }

    void setStarting(boolean starting) {
        this.starting = starting;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    // 手動接続で光STにつながった
    void onHikariStationConnected(WifiInfo info) {
        connected = true;
        starting = false;
        O2oPreferences.setConnectedSsid(context, info.getSSID());
        O2oPreferences.setConnectedBssid(context, info.getBSSID());
        SSIDService.notifyConnectionResult(context, true);
    }
}
