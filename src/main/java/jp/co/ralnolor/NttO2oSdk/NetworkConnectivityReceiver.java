/*
 * Reacts to Wi-Fi state and connectivity broadcasts. On Wi-Fi state changes it re-registers the
 * preset access-point networks; every other action is relayed to in-process listeners as a local
 * CONNECTIVITY_CHANGE broadcast and then runs through the disconnect and connect handling.
 * onReceive filters each connect event through preference flags, a stored SSID/BSSID pair and a
 * one-minute interval. It then does one of three things: finishes a pending reconnect through
 * notifyReconnectSuccess, reports a match against the stored access-point lists, or, for a station
 * SSID, binds the process to Wi-Fi, fetches an AP id, checks reachability and falls back to
 * connectAp. The static networkCallback and the connectionTask field act as in-flight guards for
 * both network flows. onOtherWifiConnected and onStationConnected show a dialog at once and
 * rebuild the registered networks one minute later.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

/**
 * ネットワーク接続状態が変更になった際のBroadcastReceiver
 *
 */

/**
 * ***************************************************************
 * 1.ネットワーク接続関連イベントを受信して呼び出し元アプリへ通知
 * 2.光STスポットへの接続処理を実行、接続完了して呼び出し元アプリに結果を通知
 * ***************************************************************
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    /**
     * Action of the local broadcast sent for every received action other than
     * WIFI_STATE_CHANGED_ACTION, so in-app receivers hear of connectivity changes without a
     * system-wide broadcast.
     */
    public static final String CONNECTIVITY_CHANGE = "connectivity_change";

    private static String logTag = "NetworkConnectivityReceiver";
    /**
     * Static, so one pending network request is shared by every receiver instance and by both the
     * station flow in onReceive and notifyReconnectSuccess. Non-null means a request is
     * registered. It is set back to null by the station callback's onAvailable and by the
     * reconnect callback's onAvailable and onLost.
     */
    private static ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Background reachability check started once a network is available. It is non-null while
     * running and reset to null first thing in its result handler. Being an instance field, it
     * only guards against work started by this same receiver object.
     */
    private AsyncTask connectionTask= null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        LogUtil.d(logTag, "onReceive");
        LogUtil.d(logTag, "action:" + intent.getAction());

        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi on/off changes only refresh the access-point registrations and never reach the
        // connect handling below; the method returns here whatever the flags say.
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            //プリセットAPが有効でWi-FiがONの場合はAPIDネットワークを登録
            if(O2oPreferences.isPresetApEnabled(context) == true && O2oPreferences.isPresetApSuspended(context) == false && wm.isWifiEnabled()) {
                ApidDataManager.registerApidNetworks(context, O2oPreferences.isWifiAutoConnect(context), O2oPreferences.isWifiEtcAutoConnect(context));
            }
            return;
        }else{
            //////////////////////////////////////////
            //LocalBroadcastで通知
            //////////////////////////////////////////
            Intent localintent = new Intent();
            // Sent before any filtering, so listeners hear about every connectivity action even
            // when the rest of this method returns early.
            localintent.setAction(CONNECTIVITY_CHANGE);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(localintent);
        }

        //情報の取得
        WifiInfo wifiInfo = wm.getConnectionInfo();
        LogUtil.d(logTag, "SSID=" + wifiInfo.getBSSID() + "(" + wifiInfo.getSSID() + ")");
        // The SSID keeps its surrounding quotes here; the stored SSID is also written raw from
        // getSSID, so the duplicate checks below compare quoted with quoted.
        String ssID = wifiInfo.getSSID();
        // From here on only the BSSID decides whether an event counts as a disconnect or a
        // connection.
        String bssID = wifiInfo.getBSSID();

        // A null or all-zero BSSID is handled as a disconnect: a shop visit is logged, the cached
        // shop is cleared and any pending message is shown. The code then still falls through to
        // the gates below.
        if(bssID == null || bssID.equals("00:00:00:00:00:00")){
            LogUtil.d(logTag, "*** 切断時前処理");
            // The disconnect log is written only when a shop BSSID is stored and the shop id is
            // positive, so the cleared state written below (null BSSID, id -10000) does not log
            // the same departure twice.
            if(HttpUtil.isNullOrEmpty(O2oPreferences.getShopBssid(context)) == false && O2oPreferences.getShopId(context) > 0){
                LogUtil.d(logTag, "*** add disconnect log");

                // Copied to a final local so the listener still has the id even if it runs after
                // the preference is cleared a few lines below.
                final int shopId = O2oPreferences.getShopId(context);
                NttO2oMgrApid.getLocation(context,""+ shopId,new NttO2oMgrApid.LocationResultListner() {
                    @Override
                    public void OnSuccess(LocationInfo[] locationInfo) {
                        // On success the first location's latitude and longitude fill the position
                        // fields of the UCW1 entry; on failure the same entry is written with them
                        // empty.
                        NttO2oKpi.addLog(context, "UCW1", "", "", "", locationInfo[0].latitude+"", locationInfo[0].longitude+"", ""+ shopId, "", "", "", "");
                    }
                    @Override
                    public void OnFailure(Throwable throwable) {
                        NttO2oKpi.addLog(context, "UCW1", "", "", "", "", "", ""+ shopId, "", "", "", "");
                    }
                });
            }
            // Clears whenever either value differs from the cleared state, so a repeated
            // disconnect broadcast does not rewrite the preferences.
            if(HttpUtil.isNullOrEmpty(O2oPreferences.getShopBssid(context)) == false || O2oPreferences.getShopId(context) != -10000){
                LogUtil.d(logTag, "*** clear previous BSSID and ShopId for getCurrentShopId");
                O2oPreferences.setShopBssid(context, null);
                O2oPreferences.setShopId(context,-10000);
            }
            // A message saved for later is shown as a notification on disconnect and then removed,
            // so it is delivered at most once. A message with empty text is neither shown nor
            // removed.
            ApidMessage message = O2oPreferences.getPendingMessage(context);
            if(message != null && HttpUtil.isNullOrEmpty(message.text) == false){
                Bundle bundle = new Bundle();
                bundle.putString("MsgText", message.text);
                bundle.putString("MsgUrl", message.url);
                bundle.putInt("isWebView", (message.isWebView));
                bundle.putString("messageTag", message.messageTag);
                bundle.putInt("ID", message.id);
                // Looks up the host app's ic_launcher drawable by name; getIdentifier returns 0
                // when no such resource exists, and that 0 is passed on as iconResId.
                int iconResId = context.getResources().getIdentifier("ic_launcher","drawable", context.getPackageName());
                bundle.putInt("iconResId", iconResId);
                MessageNotifier.getInstance().showNotification(context, bundle);

                O2oPreferences.setPendingMessage(context,null);

            }
        }

        LogUtil.detail(logTag,"*Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        LogUtil.detail(logTag,"*PresetAPFlg = " + O2oPreferences.isPresetApEnabled(context));

        // On Android 6.0+ with preset access points enabled, the event is dropped only when both
        // auto-connect flags are off, no manual connection is starting and no reconnect is in
        // progress.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && O2oPreferences.isPresetApEnabled(context) == true) {
            LogUtil.detail(logTag,"isWifiAutoConnect = " + O2oPreferences.isWifiAutoConnect(context));
            LogUtil.detail(logTag,"isWifiEtcAutoConnect = " + O2oPreferences.isWifiEtcAutoConnect(context));
            LogUtil.detail(logTag,"ManualConnection.isStarting = " +  ManualConnection.getInstance(context).isStarting());
            if(O2oPreferences.isWifiAutoConnect(context) == false && O2oPreferences.isWifiEtcAutoConnect(context) == false && ManualConnection.getInstance(context).isStarting() == false && SSIDService.isReconnecting() == false){
                return;
            }
        }else{
            // Older releases, or preset access points disabled. Before Lollipop the reconnect
            // state is not consulted. From Lollipop on, this block is skipped while SSIDService is
            // reconnecting, so the reconnect can be completed further down.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SSIDService.isReconnecting() == false)) {
                //自動再接続中ではない場合は自動接続判定を行う
                if (O2oPreferences.isWifiAutoConnect(context) == false) {
                    //自動接続OFFのとき
                    LogUtil.d(logTag, "自動接続 OFF");
                    // With the main auto-connect off, only the other-operator list can still
                    // trigger a success report. This branch always returns at its end, whether or
                    // not anything matched.
                    if (O2oPreferences.isWifiEtcAutoConnect(context) == true) {
                        String inSSID = O2oPreferences.getConnectedSsid(context);
                        String inBSSID = O2oPreferences.getConnectedBssid(context);

                        // Same duplicate check as further down but without the one-minute
                        // interval: an unchanged SSID and BSSID pair means this event repeats one
                        // already handled.
                        if (bssID != null && bssID.equals("00:00:00:00:00:00") == false) {
                            bssID = bssID.replace("\"", "");

                            LogUtil.d(logTag, "SSID:" + inSSID + "=>" + ssID + ", BSSID:" + inBSSID + "=>" + bssID);

                            if (ssID.equals(inSSID) && inBSSID.equals(bssID)) {
                                LogUtil.d(logTag, "return");
                                return;
                            }

                            // Stores the raw values before searching the list, so even an SSID
                            // that matches nothing is remembered and its next repeat returns
                            // early.
                            O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                            O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                            // Quotes are stripped only for the list lookup, since the ApidInfo
                            // SSIDs are compared against the unquoted form.
                            ssID = wifiInfo.getSSID().replace("\"", "");
                            ApidInfo[] apidInfo = ApidRepository.getEtcApidInfos(context);

                            if (apidInfo == null) {
                                return;
                            }

                            // Every matching entry is handled, not just the first. Two entries
                            // sharing an SSID would each log, show the dialog and report success.
                            for (ApidInfo apid : apidInfo) {
                                if (ssID.equals(apid.SSID)) {
                                    NttO2oKpi.addLog(context, "EACN2", "", "", "", String.valueOf(apid.Latitude), String.valueOf(apid.Longitude), String.valueOf(apid.ID), "", "", "", "");

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("dialogNumber", 23102);
                                    bundle.putInt("dialog_type", 3);
                                    NttO2oDialog.show(context, bundle);

                                    LogUtil.d(logTag, "接続成功", context, LogUtil.getLogInfo(context));
                                    // Reports success to SSIDService, then asks for the current
                                    // shop id; the same steps follow a list match in the 6.0+
                                    // branch.
                                    SSIDService.notifyConnectionResult(context, true);

                                    NttO2oWifi.getCurrentShopId(context);
                                }
                            }
                        }else{
                            // Stores the literal text "null" as the disconnected marker, so the
                            // next real connection is not taken for a repeat of the stored pair.
                            LogUtil.d(logTag, "BSSID=null or 00:00:00:00:00:00");
                            O2oPreferences.setConnectedSsid(context, "null");
                            O2oPreferences.setConnectedBssid(context, "null");
                        }
                    }

                    // Reached after the other-operator check, or directly when that flag is off.
                    // Automatic station connection is off, so nothing further is done.
                    return;
                } else {
                    //自動接続ONのとき
                    if (ManualConnection.getInstance(context).isStarting()) {
                        LogUtil.d(logTag, "手動接続 開始中");
                        return;
                    }
                    else if (AutoWiFiService.isRunning) {
                        return;
                    }
                }
            }
        }

        // Previous pair, read again because the branch above may have returned before reading it
        // or may have just overwritten it.
        String inSSID = O2oPreferences.getConnectedSsid(context);
        String inBSSID = O2oPreferences.getConnectedBssid(context);

        // Second disconnect check. The stored pair is reset to the "null" marker, except during a
        // reconnect, when the last connected pair is kept.
        if(bssID == null || bssID.equals("00:00:00:00:00:00") == true){
            LogUtil.d(logTag, "BSSID=null or 00:00:00:00:00:00");
            if(SSIDService.isReconnecting() == false){
                O2oPreferences.setConnectedSsid(context, "null");
                O2oPreferences.setConnectedBssid(context, "null");
            }
            return;
        }

        // Quotes are removed from the BSSID, while the stored BSSID was written raw from getBSSID;
        // the two match only when getBSSID returns the value without quotes.
        bssID = bssID.replace("\"", "");

        // Android 6.0+ with preset access points: the duplicate and interval checks are skipped
        // while a manual connection is starting or a reconnect runs, so those flows always go on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && O2oPreferences.isPresetApEnabled(context) == true) {
            //OSが 6.0 以降かつプリセットAP有効の場合、手動接続中または自動再接続中は判定しない
            if (ManualConnection.getInstance(context).isStarting() == true || SSIDService.isReconnecting() == true) {
            }else{
                LogUtil.d(logTag, "SSID:" + inSSID + "=>" + ssID + ", BSSID:" + inBSSID + "=>" + bssID);

                // An unchanged SSID and BSSID means this broadcast repeats the current connection,
                // so nothing is redone.
                if (ssID.equals(inSSID) && inBSSID.equals(bssID)) {
                    LogUtil.d(logTag, "return");
                    return;
                }

                // Example: last connection time 100000 ms and now 130000 ms gives 30000 < 60000,
                // so the event is only recorded and dropped. At now 160000 ms the difference is
                // 60000 and processing continues.
                if (isConnectionIntervalElapsed(context, 1 * 60 * 1000) == false) {
                    // The pair is stored even on this early exit, so a repeat of the same event
                    // within the minute is caught by the equality check instead.
                    O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                    O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                    LogUtil.d(logTag, "return");
                    return;
                }
            }
        }else if (SSIDService.isReconnecting() == false) {
            LogUtil.d(logTag, "SSID:" + inSSID + "=>" + ssID + ", BSSID:" + inBSSID + "=>" + bssID);

            if (ssID.equals(inSSID) && inBSSID.equals(bssID)) {
                LogUtil.d(logTag, "return");
                return;
            }

            if (isConnectionIntervalElapsed(context, 1 * 60 * 1000) == false) {
                O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                LogUtil.d(logTag, "return");
                return;
            }
        }

        //ネットワーク接続完了のチェック
        if(notifyReconnectSuccess(context) == true){
            //再接続完了チェックを実行&再接続完了時の処理が終了してから次の処理へ
            return;
        }

        // Reached when notifyReconnectSuccess returns false: before Lollipop, with no reconnect
        // running, or on a non-station SSID. SSIDService is told about the connection before the
        // list matching below.
        SSIDService.onWifiConnected(context, wifiInfo);

        // Exceptions raised from here on in onReceive are logged instead of thrown out of the
        // receiver. Work done later inside the network and task callbacks is outside this try.
        try{
            if(wifiInfo.getSSID() == null){
                return;
            }

            // From here inSSID holds the current SSID without quotes, no longer the stored
            // previous one.
            inSSID = wifiInfo.getSSID();
            inSSID = inSSID.replace("\"", "");

            // Main access-point list. The pre-6.0 branch replaces it with the other-operator list,
            // while the 6.0+ branch matches non-station SSIDs against this main list.
            ApidInfo[] apidInfo = ApidRepository.getApidInfos(context);

            LogUtil.detail(logTag,"**Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            LogUtil.detail(logTag, "**PresetAPFlg = " + O2oPreferences.isPresetApEnabled(context));

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || O2oPreferences.isPresetApEnabled(context) == false) {
                //OSバージョンが6.0 未満、またはプリセットAP無効の場合
                if (O2oPreferences.isHikariStationSsid(inSSID, context) && SSIDService.isReconnecting() == false) {
                    //対象光STスポットの場合
                    Intent fletsIntent = null;

                    // On older releases a station SSID is only announced. The time and pair are
                    // stored so the interval check starts counting, then a system broadcast
                    // carries the SSID and BSSID to receivers of that action.
                    O2oPreferences.setLastConnectionTime(context, System.currentTimeMillis());

                    O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                    O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                    fletsIntent = new Intent();
                    fletsIntent.putExtra("SSID", wifiInfo.getSSID());
                    fletsIntent.putExtra("BSSID", wifiInfo.getBSSID());
                    fletsIntent.setAction("FOUND_FLETS");
                    context.sendBroadcast(fletsIntent);
                } else if (O2oPreferences.isWifiEtcAutoConnect(context) == true) {
                    // Unlike the station branch, the pair is stored here only when an entry
                    // matches; an unmatched SSID leaves the earlier stored pair in place.
                    apidInfo = ApidRepository.getEtcApidInfos(context);

                    if(apidInfo == null){
                        return;
                    }

                    for (ApidInfo apid : apidInfo) {
                        if (inSSID.equals(apid.SSID)) {
                            O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                            O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                            NttO2oKpi.addLog(context, "EACN2", "", "", "", String.valueOf(apid.Latitude), String.valueOf(apid.Longitude), String.valueOf(apid.ID), "", "", "", "");

                            Bundle bundle = new Bundle();
                            bundle.putInt("dialogNumber", 23102);
                            bundle.putInt("dialog_type", 3);
                            NttO2oDialog.show(context, bundle);

                            LogUtil.d(logTag, "接続成功", context, LogUtil.getLogInfo(context));
                            SSIDService.notifyConnectionResult(context, true);

                            NttO2oWifi.getCurrentShopId(context);
                        }
                    }
                }

            }else {
                //OSバージョンが6.0 以上、かつプリセットAP有効の場合
                if (O2oPreferences.isHikariStationSsid(inSSID, context) == false) {
                    //光ST以外のスポットの場合
                    if (ManualConnection.getInstance(context).isStarting() == false && O2oPreferences.isWifiEtcAutoConnect(context) == false) {
                        // Non-station SSIDs are processed only during a manual connection or with
                        // other-operator auto-connect on.
                        return;
                    }

                    // A missing list ends processing with no result reported, also for a manual
                    // connection.
                    if (apidInfo == null) {
                        return;
                    }

                    //他社WiFi対象の場合
                    for (ApidInfo apid : apidInfo) {
                        LogUtil.d(logTag, "apidInfo.SSID:" + apid.SSID);
                        // Only the first matching entry is handled: the return after the try ends
                        // onReceive.
                        if (inSSID.equals(apid.SSID)) {
                            try {
                                if (ManualConnection.getInstance(context).isStarting() == false) {
                                    //自動判定しているときの処理
                                }else{
                                    // Marks the manual connection as connected;
                                    // onOtherWifiConnected later resets both its starting and
                                    // connected flags.
                                    ManualConnection.getInstance(context).setConnected(true);
                                }

                                O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                                O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                                if (apid != null) {
                                    LogUtil.d(logTag, "「他社WiFi」の接続に成功しました。:" + apid.SSID);

                                    // A manual connection gets its own EMCN2 entry and no dialog;
                                    // automatic detection logs EACN2 and shows dialog 23102.
                                    if (ManualConnection.getInstance(context).isStarting() == true) {
                                        //手動判定しているときの処理（取得できたApidInfoの内容をKPIに出力する）
                                        if (apid != null) {
                                            NttO2oKpi.addLog(context, "EMCN2", "", "", "", String.valueOf(apid.Latitude), String.valueOf(apid.Longitude), String.valueOf(apid.ID), "", "", "", "");
                                        }
                                    } else {
                                        //自動判定しているときの処理
                                        NttO2oKpi.addLog(context, "EACN2", "", "", "", String.valueOf(apid.Latitude), String.valueOf(apid.Longitude), String.valueOf(apid.ID), "", "", "", "");

                                        Bundle bundle = new Bundle();
                                        bundle.putInt("dialogNumber", 23102);
                                        bundle.putInt("dialog_type", 3);
                                        NttO2oDialog.show(context, bundle);
                                    }

                                    LogUtil.d(logTag, "接続成功", context, LogUtil.getLogInfo(context));
                                    SSIDService.notifyConnectionResult(context, true);

                                    NttO2oWifi.getCurrentShopId(context);
                                }

                                // Called for every match, so the dialog and the delayed network
                                // rebuild follow both manual and automatic connections, even when
                                // the block above was skipped.
                                onOtherWifiConnected(context, true, inSSID);
                            } catch (Exception e) {
                                LogUtil.error(logTag, e);
                            }
                            return;
                        }
                    }
                } else {
                    //光STスポットの場合

                    try{
                        LogUtil.d(logTag, "対象光ST：" + inSSID);
                        ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo nwInfo = mConnMgr.getActiveNetworkInfo();
                        // Only a CONNECTED active network continues; any other state returns
                        // without action.
                        if (nwInfo.getState() == NetworkInfo.State.CONNECTED) {
                            LogUtil.d(logTag, "NetworkInfo.State.CONNECTED");

                            // The automatic path runs when no manual connection is starting, and
                            // also during a reconnect even if one is. Otherwise the event goes to
                            // ManualConnection.
                            if(ManualConnection.getInstance(context).isStarting() == false || SSIDService.isReconnecting() == true){
                                if(O2oPreferences.isWifiAutoConnect(context) == false && SSIDService.isReconnecting() == false){
                                    //自動接続OFF かつ 自動再接続中ではない場合は処理しない
                                    return;
                                }

                                // The request asks only for a Wi-Fi transport; its callback moves
                                // this process onto that network so the lookups that follow use
                                // it.
                                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                                // One station attempt at a time: a pending request or a running
                                // check from an earlier event makes this event a no-op.
                                if (networkCallback != null) {
                                    return;
                                }

                                if (this.connectionTask != null){
                                    return;
                                }

                                // Stored before the asynchronous work starts, so events in the
                                // next minute are filtered by the interval check even while the
                                // attempt is still running.
                                O2oPreferences.setLastConnectionTime(context, System.currentTimeMillis());

                                O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                                O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                                // Final copy for the callbacks, which pass this SSID to
                                // onStationConnected on success.
                                final String stationSsid = inSSID;
                                // Registered at the end of this block; onAvailable runs later,
                                // after onReceive has returned.
                                networkCallback = new ConnectivityManager.NetworkCallback() {
                                    @Override
                                    public void onAvailable(Network network) {
                                        super.onAvailable(network);

                                        boolean isOnAvailable = false;
                                        // bindProcessToNetwork is used from 6.0 and the static
                                        // setProcessDefaultNetwork below that. Both return whether
                                        // binding succeeded, and that result is only logged.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                            isOnAvailable = mConnMgr.bindProcessToNetwork(network);
                                        }else{
                                            isOnAvailable = ConnectivityManager.setProcessDefaultNetwork(network);
                                        }

                                        // The callback is released at once, so it handles a single
                                        // onAvailable per request and the static guard is freed
                                        // for the next attempt.
                                        try {
                                            mConnMgr.unregisterNetworkCallback(networkCallback);
                                        } catch (IllegalArgumentException e) {
                                            //登録が解除されてる場合はスキップする
                                        }
                                        networkCallback = null;

                                        LogUtil.d(logTag, "ネットワーク切替：" + isOnAvailable);

                                        // Looks up the AP id with argument 1 while the process is
                                        // bound to Wi-Fi. Every outcome below ends the binding,
                                        // either with a null bind or through unbindProcessNetwork.
                                        HikariStationConnection.getApId(context, 1, new HikariStationConnection.getApResultListner() {
                                            @Override
                                            public void onProgress(int state) {
                                            }

                                            @Override
                                            public void onSuccess(String apId, int tries) {
                                                // Reachability is checked off the main thread with
                                                // checkCommunication; onPostExecute then runs on the
                                                // main thread with the Boolean result.
                                                connectionTask = new AsyncTask() {
                                                    @Override
                                                    protected Object doInBackground(Object[] objects) {
                                                        return onGooCommunicationCheck();
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Object o) {
                                                        onConnectionResult((Boolean)o);
                                                    }

                                                    protected Boolean onGooCommunicationCheck(Void... unused) {
                                                        return HikariStationConnection.checkCommunication();
                                                    }

                                                    protected void onConnectionResult(boolean isSuccess) {
                                                        // Cleared first so a later event can start a new
                                                        // attempt whatever the outcome.
                                                        connectionTask = null;
                                                        LogUtil.d(logTag, "疎通確認:" + isSuccess);
                                                        // Already reachable: the binding is dropped, the
                                                        // time and pair are refreshed and the reconnect flag
                                                        // is cleared, so no connectAp is needed.
                                                        if (isSuccess) {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                                                mConnMgr.bindProcessToNetwork(null);
                                                            }else{
                                                                ConnectivityManager.setProcessDefaultNetwork(null);
                                                            }
                                                            O2oPreferences.setLastConnectionTime(context, System.currentTimeMillis());

                                                            // wifiInfo is the snapshot taken when the broadcast
                                                            // arrived, not a fresh read.
                                                            O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                                                            O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                                                            SSIDService.notifyConnectionResult(context, true);
                                                            SSIDService.setReconnecting(false);

                                                            onStationConnected(context,true, stationSsid);
                                                        }else{
                                                            // Not reachable: connectAp is tried with argument 1,
                                                            // and the connecting flag stays set until it reports
                                                            // success or failure.
                                                            ConnectionStatus.getInstance().setConnecting(true);
                                                            HikariStationConnection.connectAp(context, 1, new HikariStationConnection.connectApResultListner() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    LogUtil.d(logTag,"onSuccess");

                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                                                        mConnMgr.bindProcessToNetwork(null);
                                                                    }else{
                                                                        ConnectivityManager.setProcessDefaultNetwork(null);
                                                                    }

                                                                    // Cleared only after the binding is dropped, then
                                                                    // onStationConnected reports the connected SSID.
                                                                    ConnectionStatus.getInstance().setConnecting(false);

                                                                    onStationConnected(context,true, stationSsid);
                                                                }

                                                                @Override
                                                                public void onFailure(int state) {
                                                                    LogUtil.d(logTag,"onFailure");

                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                                                        mConnMgr.bindProcessToNetwork(null);
                                                                    }else{
                                                                        ConnectivityManager.setProcessDefaultNetwork(null);
                                                                    }

                                                                    // Failure states -3, -4 and -5 each write their own
                                                                    // KPI code and error number and show dialog 23201;
                                                                    // any other state goes straight to the failure
                                                                    // report.
                                                                    if(state == -3) {
                                                                        NttO2oKpi.addLog(context, "ACE8", "", "","","","","","","","","");
                                                                        NttO2oError.notifyError(context, -91701);
                                                                        Bundle bundle = new Bundle();

                                                                        bundle.putInt("dialogNumber", 23201);
                                                                        bundle.putInt("dialog_type", 3);
                                                                        NttO2oDialog.show(context, bundle);
                                                                    }else if(state == -4){
                                                                        NttO2oKpi.addLog(context, "ACE9", "", "","","","","","","","","");
                                                                        NttO2oError.notifyError(context, -91801);
                                                                        Bundle bundle = new Bundle();

                                                                        bundle.putInt("dialogNumber", 23201);
                                                                        bundle.putInt("dialog_type", 3);
                                                                        NttO2oDialog.show(context, bundle);
                                                                    }else if(state == -5){
                                                                        NttO2oKpi.addLog(context, "ACE10", "", "","","","","","","","","");
                                                                        NttO2oError.notifyError(context, -91901);
                                                                        Bundle bundle = new Bundle();

                                                                        bundle.putInt("dialogNumber", 23201);
                                                                        bundle.putInt("dialog_type", 3);
                                                                        NttO2oDialog.show(context, bundle);
                                                                    }

                                                                    // Every failure reports false to SSIDService and
                                                                    // still runs onStationConnected, with connected
                                                                    // false, so the dialog and delayed rebuild follow
                                                                    // here too.
                                                                    SSIDService.notifyConnectionResult(context, false);
                                                                    ConnectionStatus.getInstance().setConnecting(false);

                                                                    onStationConnected(context,false, null);
                                                                }

                                                                @Override
                                                                public void onProgress(int state) {
                                                                    LogUtil.d(logTag, "onProgress="+state);
                                                                    // Progress 101 shows dialog 23001. Progress 102 logs
                                                                    // the AP position when findApidInfo knows apId and
                                                                    // shows 23101. Progress 111 logs ACN3 and reports
                                                                    // success before connectAp finishes. Other values
                                                                    // are only logged.
                                                                    if (state == 101) {
                                                                        NttO2oKpi.addLog(context, "ACN1", "","","","","","","","","","");

                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("dialogNumber", 23001);
                                                                        bundle.putInt("dialog_type", 3);
                                                                        NttO2oDialog.show(context, bundle);
                                                                    } else if (state == 102) {
                                                                        ApidInfo apidInfo = ApidRepository.findApidInfo(context, apId);
                                                                        if (apidInfo != null) {
                                                                            NttO2oKpi.addLog(context, "ACN2", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                                                        } else {
                                                                            NttO2oKpi.addLog(context, "ACN2", "", "", "", "", "", "", "", "", "", "");
                                                                        }
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("dialogNumber", 23101);
                                                                        bundle.putInt("dialog_type", 3);
                                                                        NttO2oDialog.show(context, bundle);

                                                                        SSIDService.onApConnecting(context);
                                                                    } else if (state == 111) {
                                                                        ApidInfo apidInfo = ApidRepository.findApidInfo(context, apId);
                                                                        if (apidInfo != null) {
                                                                            NttO2oKpi.addLog(context, "ACN3", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                                                                        } else {
                                                                            NttO2oKpi.addLog(context, "ACN3", "", "", "", "", "", "", "", "", "", "");
                                                                        }
                                                                        SSIDService.notifyConnectionResult(context, true);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }.execute(new Void[0]);
                                            }

                                            @Override
                                            public void onFailure(int state) {
                                                LogUtil.d(logTag, "ap_id取得失敗:" + state);
                                                // Releases the process binding made in onAvailable
                                                // before any reporting.
                                                HttpUtil.unbindProcessNetwork(context);
                                                LogUtil.d(logTag, "ネットワーク切り戻し" + state);

                                                // Only states -1 and -2 get a KPI code and error
                                                // number. Every failure still reports false, clears
                                                // the connecting flag and calls onStationConnected.
                                                if(state == -1){
                                                    NttO2oKpi.addLog(context, "ACE5", "", "","","","","","","","","");
                                                    NttO2oError.notifyError(context, -91401);

                                                }else if(state == -2){
                                                    NttO2oKpi.addLog(context, "ACE6", "", "","","","","","","","","");
                                                    NttO2oError.notifyError(context, -91501);
                                                }

                                                SSIDService.notifyConnectionResult(context, false);
                                                ConnectionStatus.getInstance().setConnecting(false);

                                                onStationConnected(context, false, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCapabilitiesChanged(Network network,NetworkCapabilities networkCapabilities) {
                                        super.onCapabilitiesChanged(network, networkCapabilities);
                                    }

                                    @Override
                                    public void onLinkPropertiesChanged(Network network,LinkProperties linkProperties) {
                                        super.onLinkPropertiesChanged(network, linkProperties);
                                    }

                                    @Override
                                    public void onLosing(Network network, int maxMsToLive) {
                                        super.onLosing(network, maxMsToLive);
                                    }

                                    @Override
                                    public void onLost(Network network) {
                                        super.onLost(network);
                                    }
                                };

                                // The result arrives through the callback above; onReceive returns
                                // right after registering.
                                mConnMgr.requestNetwork(builder.build(), networkCallback);

                                return;

                            }else {
                                // A manual connection that is starting, with no reconnect running,
                                // hands the station connection to ManualConnection instead.
                                ManualConnection.getInstance(context).onHikariStationConnected(wifiInfo);
                            }
                        }else{
                            return;
                        }

                    }catch (Exception e) {
                        LogUtil.error(logTag, e);
                    }
                }
            }
        }catch (Exception e) {
            LogUtil.error(logTag, e);
        }
    }

    /**
     * Finishes a successful other-operator connection. It shows the dialog now and ends any manual
     * connection, then one minute later rebuilds the access-point registrations on the main
     * thread.
     */
    private void onOtherWifiConnected(Context context, boolean connected, String inSSID) {
        LogUtil.d(logTag, "他社WiFi接続完了後処理");

        // Main-looper handler, so the delayed rebuild runs on the main thread whichever thread
        // called this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removes with flag true and re-registers from the current preferences. With
                // other-operator auto-connect off, removeApidNetworksExcept is then called with
                // the current unquoted SSID and false.
                ApidDataManager.removeApidNetworksOf(context, true);
                ApidDataManager.registerApidNetworks(context, O2oPreferences.isWifiAutoConnect(context), O2oPreferences.isWifiEtcAutoConnect(context));
                if (O2oPreferences.isWifiEtcAutoConnect(context) == false) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    String ssID = wifiInfo.getSSID();
                    // The null check keeps replace from throwing; a null SSID is passed on as
                    // null.
                    if (ssID != null) {
                        ssID = ssID.replace("\"", "");
                    }
                    ApidDataManager.removeApidNetworksExcept(context, ssID, false);
                }
            }
        }, 1 * 60 * 1000);

        //ダイアログを表示
        Bundle bundle = new Bundle();
        // Same dialog values as onStationConnected.
        bundle.putInt("dialogNumber", -1);
        bundle.putInt("dialog_type", 5);

        NttO2oDialog.show(context, bundle);

        // Ends the manual connection, so later broadcasts go back through the automatic checks.
        if(ManualConnection.getInstance(context).isStarting() == true){
            ManualConnection.getInstance(context).setStarting(false);
            ManualConnection.getInstance(context).setConnected(false);
        }
    }

    /**
     * Same sequence as onOtherWifiConnected with the flags swapped: removal uses false, the check
     * is on station auto-connect, and the exception call passes true. It leaves ManualConnection
     * untouched.
     */
    private void onStationConnected(Context context, boolean connected, String inSSID) {
        LogUtil.d(logTag, "光ST接続完了後処理");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApidDataManager.removeApidNetworksOf(context, false);
                ApidDataManager.registerApidNetworks(context, O2oPreferences.isWifiAutoConnect(context), O2oPreferences.isWifiEtcAutoConnect(context));
                if (O2oPreferences.isWifiAutoConnect(context) == false) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    String ssID = wifiInfo.getSSID();
                    if (ssID != null) {
                        ssID = ssID.replace("\"", "");
                    }
                    ApidDataManager.removeApidNetworksExcept(context, ssID, true);
                }
            }
        }, 1*60*1000);

        //ダイアログを表示
        Bundle bundle = new Bundle();
        bundle.putInt("dialogNumber", -1);
        bundle.putInt("dialog_type", 5);

        NttO2oDialog.show(context, bundle);
    }

    /**
     * Returns true when at least interval ms have passed since the stored last connection time. A
     * clock set back before that time gives a negative difference and false. With interval 60000:
     * stored 500000 and now 559999 gives 59999, false; now 560000 gives true.
     */
    static boolean isConnectionIntervalElapsed(Context context, long interval) {
        LogUtil.d(logTag, "checkConnectionInterval");
        final long previousConnectionTime = O2oPreferences.getLastConnectionTime(context);
        // The Calendar only serves to log the previous time in readable form.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(previousConnectionTime);
        LogUtil.d(logTag, "前回=" + cal.getTime());
        return (System.currentTimeMillis() - previousConnectionTime) >= interval;
    }

    /**
     * Completes a Wi-Fi reconnect run by SSIDService. Returns false to let onReceive continue:
     * before Lollipop, with no reconnect, or on a known non-station SSID. Returns true once a
     * check is started or another is found in progress, so onReceive stops.
     */
    private boolean notifyReconnectSuccess(final Context context){
        LogUtil.d(logTag, "start connectionSuccessNotifyAfterReconnecting");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            LogUtil.d(logTag, "*** OS version < LOLLIPOP");
            return false;
        }

        if (SSIDService.isReconnecting() == false){
            LogUtil.d(logTag, "***This device is not reconnecting Wi-Fi");
            return false;
        }

        LogUtil.d(logTag, "***reconnecting Wi-Fi now");
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wm.getConnectionInfo();

        // A null SSID skips the station test and goes on as if it were a station.
        String ssID = wifiInfo.getSSID();
        if (ssID != null){
            ssID = ssID.replace("\"", "");

            if (O2oPreferences.isHikariStationSsid(ssID, context) == false){
                LogUtil.d(logTag, "*** current SSID is not hikariST");
                return false;
            }
        }

        // When setReconnectChecking(true) returns false, nothing is started and true is returned.
        // Past this point, every path that registers no callback resets the flag to false itself.
        if (SSIDService.setReconnectChecking(true) == false){
            LogUtil.d(logTag, "*** now finishing reconnect. ");
            return true;
        }

        NetworkRequest.Builder builder;
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        builder = new NetworkRequest.Builder();
        // Asks for Wi-Fi and explicitly removes the cellular transport from the request.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        //***再接続の完了の通知と疎通確認
        //ネットワークの変化を監視 & 疎通確認がOKかどうかをチェック
        if (networkCallback != null){
            // A pending request, a running check or a bound process network each release the
            // checking flag and still return true, so onReceive stops.
            LogUtil.detail(logTag, "***mNetworkCallback != null");
            SSIDService.setReconnectChecking(false);
            return true;
        }
        if (this.connectionTask != null){
            LogUtil.detail(logTag, "***task != null");
            SSIDService.setReconnectChecking(false);
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // getProcessDefaultNetwork is non-null while the process is bound, as it is in the
            // station flow between onAvailable and its unbind calls.
            Network defaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
            if (defaultNetwork != null){
                LogUtil.detail(logTag, "***defaultNetwork != null");
                SSIDService.setReconnectChecking(false);
                return true;
            }
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Non-Wi-Fi networks are ignored and the callback stays registered, waiting for a
                // Wi-Fi one.
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == false){
                    LogUtil.d(logTag, "***WiFiではないネットワークのため終了");
                    return;
                }
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    //登録が解除されてる場合はスキップする
                }
                networkCallback = null;

                // Same reachability check as the station flow, but with no connectAp fallback: on
                // failure the reconnect simply ends.
                connectionTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        return onGooCommunicationCheck();
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        onConnectionResult((Boolean)o);
                    }

                    protected Boolean onGooCommunicationCheck(Void... params) {
                        return HikariStationConnection.checkCommunication();
                    }

                    protected void onConnectionResult(boolean communicationStatus) {
                        connectionTask = null;
                        LogUtil.d(logTag, "***疎通確認:" + communicationStatus);
                        if (communicationStatus) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                connectivityManager.bindProcessToNetwork(null);
                            }else{
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }

                            O2oPreferences.setLastConnectionTime(context, System.currentTimeMillis());
                            O2oPreferences.setConnectedSsid(context, wifiInfo.getSSID());
                            O2oPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

                            // Refreshes the current shop, then asks LogSender to send 5000 ms
                            // later on the main thread.
                            NttO2oWifi.getCurrentShopId(context);

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogSender.getInstance(context).send();
                                }
                            }, 5000);

                            // Both flags end false on either result, so the next connected
                            // broadcast is treated as an ordinary connection.
                            SSIDService.notifyConnectionResult(context, true);
                            //再接続完了処理
                            SSIDService.setReconnecting(false);
                            SSIDService.setReconnectChecking(false);
                        }else{
                            SSIDService.setReconnecting(false);
                            SSIDService.setReconnectChecking(false);
                        }
                    }
                }.execute(new Void[0]);
            }

            @Override
            public void onCapabilitiesChanged(Network network,NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(Network network,LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);

            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onLost(Network network) {
                // If the network is lost while the request is still registered, the request and
                // the checking flag are released but SSIDService stays reconnecting, so a later
                // broadcast starts a fresh check.
                super.onLost(network);
                LogUtil.d(logTag, "***onLost");

                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    //登録が解除されてる場合はスキップする
                }
                networkCallback = null;

                SSIDService.setReconnectChecking(false);
            }
        };

        //ネットワークの状態変化、疎通確認結果をこのCallbackに通知する
        connectivityManager.requestNetwork(builder.build(), networkCallback);
        // Returned as soon as the request is registered; the outcome arrives through the callback.
        return true;
    }
}
