/*
 * Builds Wi-Fi network configurations from an SSID, a password and a security code, then adds them
 * to WifiManager or updates them there. It also removes every saved configuration for an SSID,
 * keeps two synchronized static reconnect flags, and reports connection states as local
 * broadcasts. Every lookup wraps the SSID in double quotes, because saved entries are matched by
 * exact string equality with that quoted form. Receivers listen for CONNECTION_ACTION and read the
 * "state" extra: success, failure, connecting or connected. Only connected also carries SSID and
 * BSSID extras.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// Wi-Fiネットワーク構成の登録・削除、再接続状態、接続状態のホストアプリへの通知
class SSIDService {
    /**
     * A receiver must register for this exact action with LocalBroadcastManager, since notify
     * sends nothing else.
     */
    static final String CONNECTION_ACTION = "ntto2o_connection";
    /**
     * Static, so one value is shared by every caller in the process; it is read and written only
     * through the synchronized accessors below.
     */
    private static boolean reconnecting;
    private static boolean reconnectChecking;

    // 構成を登録してnetworkIdを返す(失敗・更新できない既存構成は-1)
    static int setNetWorkId(WifiManager wm, String ssid, String pass, int wifiSec, int priority) {
        WifiConfiguration config = new WifiConfiguration();
        // The quoted form is also the key passed to find, so the lookup and the stored entry stay
        // comparable.
        config.SSID = "\"" + ssid + "\"";
        config.priority = priority;
        // Code 1 gives WEP with shared-key auth and the password as key 0. Code 2 gives WPA-PSK.
        // Any other value, 0 included, gives an open network and ignores pass.
        switch (wifiSec) {
            case 1:
                config.wepKeys[0] = "\"" + pass + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case 2:
                config.preSharedKey = "\"" + pass + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        // Reusing the existing networkId updates the saved entry in place, so repeated calls don't
        // add duplicates. updateNetwork returns -1 when the system refuses.
        WifiConfiguration existing = find(wm, config.SSID);
        if (existing == null) {
            return wm.addNetwork(config);
        }
        config.networkId = existing.networkId;
        return wm.updateNetwork(config);
    }

    static void removeNetWorkId(WifiManager wm, String ssid) {
        WifiConfiguration config;
        // Several saved entries can share one SSID, so each pass re-reads the list and removes the
        // first match. The loop stops when nothing matches or removeNetwork returns false, so a
        // refused removal can't loop forever.
        while ((config = find(wm, "\"" + ssid + "\"")) != null && wm.removeNetwork(config.networkId)) {
        }
    }

    private static WifiConfiguration find(WifiManager wm, String quotedSsid) {
        java.util.List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        // A null list is treated as no match.
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(config.SSID)) return config;
            }
        }
        return null;
    }

    static synchronized boolean isReconnecting() {
        return reconnecting;
    }

    static synchronized void setReconnecting(boolean value) {
        reconnecting = value;
    }

    // 再接続完了チェック中にする(すでにチェック中ならfalse)
    static synchronized boolean setReconnectChecking(boolean value) {
        // Works as test-and-set: only the first true request while the flag is clear succeeds. A
        // false request always clears it and returns true.
        if (value && reconnectChecking) return false;
        reconnectChecking = value;
        return true;
    }

    static void notifyConnectionResult(Context context, boolean success) {
        notify(context, success ? "success" : "failure", null);
    }

    static void onApConnecting(Context context) {
        notify(context, "connecting", null);
    }

    static void onWifiConnected(Context context, WifiInfo info) {
        notify(context, "connected", info);
    }

    private static void notify(Context context, String state, WifiInfo info) {
        Intent intent = new Intent(CONNECTION_ACTION).putExtra("state", state);
        if (info != null) {
            intent.putExtra("SSID", info.getSSID()).putExtra("BSSID", info.getBSSID());
        }
        // Local broadcasts reach only receivers inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
