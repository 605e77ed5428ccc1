/*
 * Finds the shop whose stored BSSID matches the connected access point, saves its id and BSSID,
 * and starts a background fetch of its messages.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

class NttO2oWifi {

    // 接続中のBSSIDから店舗を特定して保存し、店舗のメッセージを取得する
    static int getCurrentShopId(final Context context) {
        String bssid = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();
        ApidInfo[] infos = ApidRepository.getApidInfos(context);
        // -10000 means no shop, which is also O2oPreferences' default shopId. It is returned when
        // no BSSID is available, the table read failed or no row matches.
        if (bssid == null || infos == null) return -10000;
        for (final ApidInfo info : infos) {
            // The comparison ignores case, and the first match in priority order wins.
            if (bssid.equalsIgnoreCase(info.BSSID)) {
                O2oPreferences.setShopId(context, info.ID);
                O2oPreferences.setShopBssid(context, bssid);
                final ApidDataManager manager = ApidDataManager.getInstance(context);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        manager.fetchShopInfo(info.ID);
                    }
                }).start();
                return info.ID;
            }
        }
        return -10000;
    }
}
