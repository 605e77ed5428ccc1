/*
 * Keeps a local SQLCipher table of Wi-Fi access point records in step with a server, and pushes
 * those records into the system Wi-Fi configuration. syncNetworkData runs an AsyncTask that first
 * downloads deleted record IDs and deletes those rows, keeping a copy of each. It then upserts new
 * or changed rows, in one request or, below Honeycomb, as an ID list fetched in batches of 200.
 * toContentValues turns each row into columns and also fills two shared SSID lists, which
 * refreshSsidList merges into the stored SSID list. The static helpers add, enable, disable,
 * reconnect or remove the networks of one record group, chosen by isBinding through
 * ApidRepository.getFletsApids or getOtherApids, and record SSIDs that could not be added in the
 * shared instance's failedSsids. fetchShopInfo separately pulls one shop's messages and hands them
 * to handleMessages, which shows notifications or stores them.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApidDataManager {
    /**
     * Tag passed to every LogUtil call in this class; the logged text differs from the class name.
     */
    private static String logTag = "NetworkDataManager";
    /**
     * Shared instance created lazily by getInstance; the static register and reconnect helpers
     * reach failedSsids through it.
     */
    private static ApidDataManager instance;

    /**
     * Created on the thread that constructs the manager; handleMessages posts notification display
     * to it from both the calling thread and Timer threads.
     */
    private Handler handler;
    private Context context;
    /**
     * Set on each syncNetworkData call and read on the main thread in onPreExecute and onResult,
     * so a later call replaces the listener an earlier running task will report to.
     */
    private NttO2oMgrApid.NetworkDataListner listener;
    /**
     * Filled by toContentValues with SSIDs of rows whose isFletsPortal is 1, one entry per SSID;
     * refreshSsidList appends these to the stored SSID list.
     */
    private ArrayList<String> fletsPortalSsids;
    /**
     * Filled by toContentValues with SSIDs of all other rows; refreshSsidList strips these from
     * the stored SSID list.
     */
    private ArrayList<String> otherSsids;
    /**
     * Copies of rows read just before their deletion during sync, so their Wi-Fi configurations
     * can still be removed after the rows are gone from the table.
     */
    private ArrayList<ApidInfo> removedApids;
    /**
     * SSIDs that registerApidNetworks or reconnectApidNetworks could neither add nor find with a
     * matching password; each of those calls swaps in a new list before registering anything.
     */
    private ArrayList<String> failedSsids;
    /**
     * All records reloaded from the table at the end of a sync and handed to the listener's
     * OnSuccess.
     */
    private ApidInfo[] apidInfos;

    /**
     * The constructor is public, so a caller may build separate managers, but the static Wi-Fi
     * helpers only write failedSsids on the instance returned by getInstance.
     */
    public ApidDataManager(Context context) {
        this.context = context;
        handler = new Handler();
        failedSsids = new ArrayList<String>();
    }


    /**
     * The context given on the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    static ApidDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApidDataManager(context);
        }
        return instance;
    }

    /**
     * Formats times as fourteen digits with no separators (year, month, day, hour, minute,
     * second); used for the upd parameter in fetchShopInfo and for the sync start time saved as
     * the last update.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    /**
     * Copies nine named fields into ContentValues keyed by the apid_table column names. A field
     * that is missing or of the wrong type throws JSONException, which is logged, and the method
     * returns null, so callers skip that row. SSID classification runs only after all nine fields
     * were read, so a rejected row adds nothing to either SSID list.
     */
    private ContentValues toContentValues(JSONObject msgJson) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("ID", msgJson.getInt("ID"));
            cv.put("NTTShopID", msgJson.getString("NTTShopID"));
            cv.put("Latitude", msgJson.getDouble("Latitude"));
            cv.put("Longitude", msgJson.getDouble("Longitude"));
            cv.put("SSID", msgJson.getString("SSID"));
            cv.put("WifiSec", msgJson.getString("WifiSec"));
            cv.put("WifiPass", msgJson.getString("WifiPass"));
            cv.put("BSSID", msgJson.getString("BSSID"));
            cv.put("Priority", msgJson.getInt("Priority"));
            LogUtil.write(logTag, "NTTShopID:" + msgJson.getString("NTTShopID"), context, LogUtil.getLogPath(context));
            // The two lists are created on first use rather than in the constructor, so they stay
            // null until at least one row has been converted.
            if (fletsPortalSsids == null) {
                fletsPortalSsids = new ArrayList<String>();
            }
            if (otherSsids == null) {
                otherSsids = new ArrayList<String>();
            }
            // A row without isFletsPortal, or with any value other than 1, counts as other; e.g.
            // {"isFletsPortal":0} and a row with no such key both go to otherSsids.
            if (msgJson.has("isFletsPortal") && msgJson.getInt("isFletsPortal") == 1) {
                // The contains checks keep each list free of duplicates when several rows share
                // one SSID; rows with the same SSID but different flags can put it into both
                // lists.
                if (!fletsPortalSsids.contains(msgJson.getString("SSID"))) {
                    fletsPortalSsids.add(msgJson.getString("SSID"));
                }
            } else {
                if (!otherSsids.contains(msgJson.getString("SSID"))) {
                    otherSsids.add(msgJson.getString("SSID"));
                }
            }
        } catch (JSONException e) {
            LogUtil.error(logTag, e);
            cv = null;
        }
        return cv;
    }

    /**
     * Acts only when result is "ok" and data is present, wrapping each element of data as an
     * ApidMessage tagged with shopId and dispatching on its type: 1 shows a notification at once,
     * 3 shows one after a delay, 2 stores the message, and any other type is ignored. Messages
     * with null or empty text are skipped for all three types. A JSONException stops handling of
     * the remaining messages without logging.
     */
    private void handleMessages(int shopId, JSONObject shop) {
        try {
            if (shop.getString("result").equals("ok") && !shop.isNull("data")) {
                JSONArray messages = shop.getJSONArray("data");
                for (int i = 0; i < messages.length(); i++) {
                    // final so the anonymous TimerTask and Runnable below can capture it.
                    final ApidMessage message = new ApidMessage(messages.getJSONObject(i), shopId);
                    LogUtil.write(logTag, LogUtil.describe(message), context, LogUtil.getLogPath(context));
                    switch (message.type) {
                        default:
                            break;
                        case 1:
                            if (!HttpUtil.isNullOrEmpty(message.text)) {
                                // PUSH通知
                                final Bundle bundle = new Bundle();
                                // The bundle keys are the contract with NotificationHelper.show;
                                // the same six keys are filled in the delayed branch below.
                                bundle.putString("MsgText", message.text);
                                bundle.putString("MsgUrl", message.url);
                                bundle.putInt("isWebView", message.isWebView);
                                bundle.putInt("ID", message.id);
                                bundle.putString("messageTag", message.messageTag);
                                // Looks up the host app's drawable named ic_launcher by name,
                                // which yields 0 when no such resource exists.
                                int iconResId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
                                bundle.putInt("iconResId", iconResId);
                                // Posting moves the call to NotificationHelper onto the handler's
                                // thread instead of the thread running handleMessages.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationHelper.getInstance().show(context, bundle);
                                    }
                                });
                            }
                            break;
                        case 3:
                            if (!HttpUtil.isNullOrEmpty(message.text)) {
                                // タイマー付きPUSH通知
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Cancelling inside the only task lets the timer's thread
                                        // end once this run finishes, rather than staying alive
                                        // idle.
                                        timer.cancel();
                                        final Bundle bundle = new Bundle();
                                        bundle.putString("MsgText", message.text);
                                        bundle.putString("MsgUrl", message.url);
                                        bundle.putInt("isWebView", message.isWebView);
                                        bundle.putInt("ID", message.id);
                                        bundle.putString("messageTag", message.messageTag);
                                        int iconResId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
                                        bundle.putInt("iconResId", iconResId);
                                        // The bundle is built on the timer thread, but display is
                                        // posted to the handler's thread as in the immediate case.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                NotificationHelper.getInstance().show(context, bundle);
                                            }
                                        });
                                    }
                                }, message.delaySeconds * 1000L);
                            }
                            break;
                        // Type 2 is stored through PreferenceStore instead of being shown, so it
                        // raises no notification.
                        case 2:
                            if (!HttpUtil.isNullOrEmpty(message.text)) {
                                // メッセージを保存
                                PreferenceStore.saveMessage(context, message);
                            }
                            break;
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * 不要なApidネットワーク構成の削除
     * （残したいSSID構成以外のクリアに使用）
     */
    static void removeApidNetworksExcept(Context context, String registeredSsid, boolean isBinding) {
        // Removes from the system every network of the chosen group except registeredSsid, then
        // saves the configuration.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // DBを元にシステムに構成登録されているSSIDを削除
        ApidInfo[] infos = null;
        if (isBinding) {
            infos = ApidRepository.getFletsApids(context);
        } else {
            infos = ApidRepository.getOtherApids(context);
        }

        // When the repository returns null nothing is removed and saveConfiguration is not called.
        if (infos != null) {
            for (ApidInfo info : infos) {
                // A null registeredSsid removes every record's network; otherwise matching is
                // exact string equality. Example: registeredSsid "A" with records A and B removes
                // only B.
                if ((registeredSsid == null) || (!info.SSID.equals(registeredSsid))) {
                    SSIDService.removeNetWorkId(wm, info.SSID);
                }
            }
            // コンフィグレーションを保存する
            wm.saveConfiguration();
        }
    }

    /**
     * 指定したApidのネットワーク構成の削除
     */
    static void removeApidNetworks(Context context, List<ApidInfo> apidList) {
        // Removes the system network of each given record, skipping null elements; sync passes the
        // rows it deleted so their networks go away even though the table no longer has them.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // システムに構成登録されているSSIDを削除
        if (apidList != null) {
            // A null list skips both the removals and saveConfiguration.
            for (ApidInfo apidInfo : apidList) {
                if (apidInfo != null) {
                    SSIDService.removeNetWorkId(wm, apidInfo.SSID);
                }
            }
            // コンフィグレーションを保存する
            wm.saveConfiguration();
        }
    }

    /**
     * Apidネットワーク構成の削除
     */
    static void removeApidNetworksOf(Context context, boolean isBinding) {
        // Same as removeApidNetworksExcept with no SSID kept: every record of the chosen group has
        // its network removed.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // DBを元にシステムに構成登録されているSSIDを削除
        ApidInfo[] infos = null;
        if (isBinding) {
            infos = ApidRepository.getFletsApids(context);
        } else {
            infos = ApidRepository.getOtherApids(context);
        }

        if (infos != null) {
            for (ApidInfo info : infos) {
                SSIDService.removeNetWorkId(wm, info.SSID);
            }
            // コンフィグレーションを保存する
            wm.saveConfiguration();
        }
    }

    /**
     * Apidネットワークの登録
     * (現在接続されたままにしたいネットワークがある場合は、再接続をしない)
     */
    static void registerApidNetworks(Context context, boolean isBinding, boolean isOther) {
        // With neither group requested, returns before touching Wi-Fi state or the active flag.
        if (!isBinding && !isOther) return;

        // 無線LAN管理オブジェクト
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Wifiが使えない場合はスルー
        if (!wm.isWifiEnabled()) {
            // With Wi-Fi off the active flag is cleared and nothing is registered; failedSsids
            // keeps whatever the previous run left in it, since it is reset only below.
            PreferenceStore.setApidActive(context, false);
            return;
        }
        // The active flag is set as soon as Wi-Fi is on, before and regardless of how registration
        // turns out.
        PreferenceStore.setApidActive(context, true);

        ApidDataManager dm = ApidDataManager.getInstance(context);
        // A new list per run, so getFailedSsids reports only this run's failures.
        dm.failedSsids = new ArrayList<String>();
        if (isBinding) {
            // DBを元にシステムに構成登録されているSSIDを登録
            ApidInfo[] infos = ApidRepository.getFletsApids(context);
            // -1 is the not-added marker; setNetWorkId's result is compared against it.
            int netId = -1;
            if (infos != null) {
                for (ApidInfo info : infos) {
                    LogUtil.write(logTag, "光ST登録開始：" + info.SSID);
                    netId = -1;
                    // In this group all three priorities pass the same value, 99999. A Priority
                    // outside 1 to 3 skips setNetWorkId, leaving netId at -1 so the row falls
                    // through to the existing-configuration check.
                    switch (info.Priority) {
                        case 3:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99999);
                            break;
                        case 2:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99999);
                            break;
                        case 1:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99999);
                            break;
                    }
                    // When adding failed, the SSID may already be configured; a configuration with
                    // the same SSID and password counts as registered rather than failed.
                    if (netId == -1) {
                        // すでに登録されている場合は、パスワードをチェックする
                        List<WifiConfiguration> currentList = wm.getConfiguredNetworks();
                        if (currentList != null) {
                            for (WifiConfiguration config : currentList) {
                                // Configured SSIDs are held wrapped in double quotes, so the
                                // record's SSID is quoted for comparison; e.g. abc is compared as
                                // "abc" including the quotes.
                                if (config.SSID.equals("\"" + info.SSID + "\"")) {
                                    String currentPass = "";
                                    // WifiSec 2 is compared against the pre-shared key and WifiSec
                                    // 1 against the first WEP key, each with its quotes stripped.
                                    switch (info.WifiSec) {
                                        case 2:
                                            currentPass = config.preSharedKey.replace("\"", "");
                                            break;
                                        case 1:
                                            currentPass = config.wepKeys[0].replace("\"", "");
                                            break;
                                    }
                                    if (currentPass.equals(info.WifiPass)) {
                                        // 0 only marks already present with a matching password;
                                        // unlike a new netId it is not passed to enableNetwork.
                                        netId = 0;
                                    }
                                    // The search stops at the first configuration with this SSID
                                    // whether or not its password matched, so a later duplicate
                                    // entry is not examined.
                                    break;
                                }
                            }
                        }
                        // Still -1 means no configuration with this SSID exists or its password
                        // differs; either case counts as failed.
                        if (netId == -1) {
                            LogUtil.write(logTag, "光ST登録失敗：" + info.SSID);
                            // 失敗したSSIDを記録
                            dm.failedSsids.add(info.SSID);
                        } else {
                            LogUtil.write(logTag, "光ST登録済み：" + info.SSID);
                        }
                    } else {
                        LogUtil.write(logTag, "光ST登録成功：" + info.SSID);
                        // A newly added network is enabled with disableOthers false, so other
                        // configured networks stay enabled.
                        wm.enableNetwork(netId, false);
                    }
                }
            }
        }

        // Runs independently of the isBinding branch, so one call can register both groups, first
        // group first.
        if (isOther) {
            // DBを元にシステムに構成登録されているSSIDを登録
            ApidInfo[] infos = ApidRepository.getOtherApids(context);
            int netId = -1;
            if (infos != null) {
                for (ApidInfo info : infos) {
                    netId = -1;
                    // Here each priority maps to its own value: 3 passes 99996, 2 passes 99997 and
                    // 1 passes 99998.
                    switch (info.Priority) {
                        case 3:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99996);
                            break;
                        case 2:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99997);
                            break;
                        case 1:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99998);
                            break;
                    }
                    if (netId == -1) {
                        // すでに登録されている場合は、パスワードをチェックする
                        List<WifiConfiguration> currentList = wm.getConfiguredNetworks();
                        if (currentList != null) {
                            for (WifiConfiguration config : currentList) {
                                // Same quoted-SSID and password check as for the first group.
                                if (config.SSID.equals("\"" + info.SSID + "\"")) {
                                    String currentPass = "";
                                    switch (info.WifiSec) {
                                        case 2:
                                            currentPass = config.preSharedKey.replace("\"", "");
                                            break;
                                        case 1:
                                            currentPass = config.wepKeys[0].replace("\"", "");
                                            break;
                                    }
                                    if (currentPass.equals(info.WifiPass)) {
                                        netId = 0;
                                    }
                                    break;
                                }
                            }
                        }
                        if (netId == -1) {
                            LogUtil.write(logTag, "他社WiFi登録失敗：" + info.SSID);
                            // 失敗したSSIDを記録
                            dm.failedSsids.add(info.SSID);
                        } else {
                            LogUtil.write(logTag, "他社WiFi登録済み：" + info.SSID);
                        }
                    } else {
                        LogUtil.write(logTag, "他社WiFi登録成功：" + info.SSID);
                        // As above, the new network is enabled without disabling the others.
                        wm.enableNetwork(netId, false);
                    }
                }
            }
        }

        // コンフィグレーションを保存する
        wm.saveConfiguration();

        // One error report with code -93001 per run, however many SSIDs failed; it is sent after
        // the configuration has been saved.
        if (dm != null && dm.failedSsids != null && dm.failedSsids.size() > 0) {
            NttO2oError.report(context, -93001);
        }
    }

    /**
     * Rebuilds the stored SSID list from what is already stored and the two lists gathered during
     * sync. With nothing stored yet it saves fletsPortalSsids as is, which may be null if no row
     * was converted, and returns. Otherwise it drops other-group SSIDs, keeps only stored SSIDs
     * still present in apid_table ordered by Priority descending, appends portal SSIDs not already
     * included, and saves the result.
     */
    private void refreshSsidList(Context context) {
        ArrayList<String> prefSsidList = PreferenceStore.getRegisteredSsids(context);
        if (prefSsidList == null) {
            PreferenceStore.saveSsids(context, fletsPortalSsids);
            return;
        } else {
            // 他社WiFiのSSIDは除外
            if (otherSsids != null) {
                for (String ssid : otherSsids) {
                    if (prefSsidList.contains(ssid)) {
                        // ArrayList.remove(Object) drops only the first occurrence, so an SSID
                        // stored twice keeps one copy.
                        prefSsidList.remove(ssid);
                    }
                }
            }
        }

        ArrayList<String> dbSsids = new ArrayList<String>();
        // If exclusion emptied the list the query is skipped, and only portal SSIDs end up saved.
        if (prefSsidList != null && prefSsidList.size() > 0) {
            // 登録済みSSIDのうちDBに存在するものを優先度順に取得する
            StringBuffer sql = new StringBuffer("select distinct SSID from apid_table");
            StringBuffer where = new StringBuffer(" where SSID in (");
            // Each SSID is escaped by ApidRepository.escapeSsid, quoted, and followed by a comma.
            for (int i = 0; i < prefSsidList.size(); i++) {
                where.append("'" + ApidRepository.escapeSsid(prefSsidList.get(i)) + "'");
                where.append(",");
            }
            // The substring cuts the trailing comma before the closing parenthesis; e.g. X and Y
            // give " where SSID in ('X','Y')" followed by " order by Priority desc".
            sql.append(where.substring(0, where.length() - 1)).append(")");
            sql.append(" order by Priority desc");

            ApidDbHelper dbHelper = new ApidDbHelper(context);
            // The database is opened with the key from NttO2oUtil, the same key used elsewhere in
            // this class.
            SQLiteDatabase db = dbHelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
            Cursor cursor = db.rawQuery(sql.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                // すべて取得する
                do {
                    try {
                        // A row whose read fails is logged and skipped, and the loop moves on to
                        // the next row.
                        dbSsids.add(cursor.getString(cursor.getColumnIndex("SSID")));
                    } catch (Exception e) {
                        LogUtil.error(logTag, e);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            // Covers the empty-result case, where moveToFirst fails and the close inside the block
            // is skipped.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }

        // Portal SSIDs go after the priority-ordered database SSIDs, so they come last unless the
        // query already returned them.
        if (fletsPortalSsids != null) {
            for (String ssid : fletsPortalSsids) {
                if (!dbSsids.contains(ssid)) {
                    // フレッツポータルのSSIDを足し合わせる
                    dbSsids.add(ssid);
                }
            }
        }
        // The built list replaces the stored one even when it is empty.
        PreferenceStore.saveSsids(context, dbSsids);
    }

    /**
     * Apidネットワークの有効化
     */
    static void enableApidNetworks(Context context, boolean isBinding) {
        // Enables every configured network whose quoted SSID matches a record of the chosen group,
        // with disableOthers false, then saves the configuration.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        ApidInfo[] infos = null;
        if (isBinding) {
            infos = ApidRepository.getFletsApids(context);
        } else {
            infos = ApidRepository.getOtherApids(context);
        }

        if (infos != null) {
            for (ApidInfo info : infos) {
                // 登録済みの構成から該当SSIDを探す
                List<WifiConfiguration> currentList = wm.getConfiguredNetworks();
                // A null configuration list ends the method at once, skipping saveConfiguration
                // even for records already enabled.
                if (currentList == null)
                    return;
                for (WifiConfiguration config : currentList) {
                    // Every configuration with a matching SSID is enabled, not just the first one.
                    if (config.SSID.equals("\"" + info.SSID + "\"")) {
                        wm.enableNetwork(config.networkId, false);
                    }
                }
            }
            // コンフィグレーションを保存する
            wm.saveConfiguration();
        }
    }

    /**
     * Apidネットワークの無効化
     */
    static void disableApidNetworks(Context context, boolean isBinding) {
        // Disables every configured network whose quoted SSID matches a record of the chosen
        // group, then saves; it has the same early return on a null configuration list as
        // enableApidNetworks.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        ApidInfo[] infos = null;
        if (isBinding) {
            infos = ApidRepository.getFletsApids(context);
        } else {
            infos = ApidRepository.getOtherApids(context);
        }

        if (infos != null) {
            for (ApidInfo info : infos) {
                // 登録済みの構成から該当SSIDを探す
                List<WifiConfiguration> currentList = wm.getConfiguredNetworks();
                if (currentList == null)
                    return;
                for (WifiConfiguration config : currentList) {
                    if (config.SSID.equals("\"" + info.SSID + "\"")) {
                        wm.disableNetwork(config.networkId);
                    }
                }
            }
            // コンフィグレーションを保存する
            wm.saveConfiguration();
        }
    }

    /**
     * Apidネットワークの再接続
     */
    static void reconnectApidNetworks(Context context, boolean isBinding) {
        // 無線LAN管理オブジェクト
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Wifiが使えない場合はスルー
        if (!wm.isWifiEnabled()) {
            // Registers the networks of exactly one group, chosen by isBinding, and reconnects. It
            // differs from registerApidNetworks in two ways: an existing configuration with a
            // matching password is enabled by its real networkId, and the first network enabled in
            // the run is passed disableOthers true.
            PreferenceStore.setApidActive(context, false);
            return;
        }
        PreferenceStore.setApidActive(context, true);

        // True until the first network is enabled. That call disables every other configured
        // network, and later networks in the loop are enabled again with false. Example: records A
        // (failed), B and C: B is enabled with true, which disables all others, then C is enabled
        // with false, so only B and C remain enabled.
        boolean isFirst = true;
        ApidDataManager dm = ApidDataManager.getInstance(context);
        // Reset before the Wi-Fi checks are used, as in registerApidNetworks, so failures from the
        // earlier run are dropped.
        dm.failedSsids = new ArrayList<String>();
        if (isBinding) {
            // DBを元にシステムに構成登録されているSSIDを登録
            ApidInfo[] infos = ApidRepository.getFletsApids(context);
            int netId = -1;
            if (infos != null) {
                for (ApidInfo info : infos) {
                    LogUtil.write(logTag, "光ST登録開始：" + info.SSID);
                    netId = -1;
                    switch (info.Priority) {
                        case 3:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99999);
                            break;
                        case 2:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99999);
                            break;
                        case 1:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99999);
                            break;
                    }
                    if (netId == -1) {
                        // すでに登録されている場合は、パスワードをチェックする
                        List<WifiConfiguration> currentList = wm.getConfiguredNetworks();
                        if (currentList != null) {
                            for (WifiConfiguration config : currentList) {
                                if (config.SSID.equals("\"" + info.SSID + "\"")) {
                                    String currentPass = "";
                                    switch (info.WifiSec) {
                                        case 2:
                                            currentPass = config.preSharedKey.replace("\"", "");
                                            break;
                                        case 1:
                                            currentPass = config.wepKeys[0].replace("\"", "");
                                            break;
                                    }
                                    if (currentPass.equals(info.WifiPass)) {
                                        // Keeps the existing configuration's id so the enable
                                        // below can act on it, unlike registerApidNetworks which
                                        // stores 0.
                                        netId = config.networkId;
                                    }
                                    break;
                                }
                            }
                        }
                        if (netId == -1) {
                            LogUtil.write(logTag, "光ST登録失敗：" + info.SSID);
                            // 失敗したSSIDを記録
                            dm.failedSsids.add(info.SSID);
                        } else {
                            LogUtil.write(logTag, "光ST登録済み：" + info.SSID);
                            // The first-enabled rule applies to existing and newly added networks
                            // alike.
                            if (isFirst) {
                                wm.enableNetwork(netId, true);
                                isFirst = false;
                            } else {
                                wm.enableNetwork(netId, false);
                            }
                        }
                    } else {
                        LogUtil.write(logTag, "光ST登録成功：" + info.SSID);
                        if (isFirst) {
                            wm.enableNetwork(netId, true);
                            isFirst = false;
                        } else {
                            wm.enableNetwork(netId, false);
                        }
                    }
                }
            }
        } else {
            // DBを元にシステムに構成登録されているSSIDを登録
            ApidInfo[] infos = ApidRepository.getOtherApids(context);
            int netId = -1;
            if (infos != null) {
                for (ApidInfo info : infos) {
                    netId = -1;
                    switch (info.Priority) {
                        case 3:
                            // Priorities map to 99996, 99997 and 99998 as in registerApidNetworks.
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99996);
                            break;
                        case 2:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99997);
                            break;
                        case 1:
                            netId = SSIDService.setNetWorkId(wm, info.SSID, info.WifiPass, info.WifiSec, 99998);
                            break;
                    }
                    if (netId == -1) {
                        // すでに登録されている場合は、パスワードをチェックする
                        List<WifiConfiguration> currentList = wm.getConfiguredNetworks();
                        if (currentList != null) {
                            for (WifiConfiguration config : currentList) {
                                if (config.SSID.equals("\"" + info.SSID + "\"")) {
                                    String currentPass = "";
                                    switch (info.WifiSec) {
                                        case 2:
                                            currentPass = config.preSharedKey.replace("\"", "");
                                            break;
                                        case 1:
                                            currentPass = config.wepKeys[0].replace("\"", "");
                                            break;
                                    }
                                    if (currentPass.equals(info.WifiPass)) {
                                        // As in the first group, an existing configuration with a
                                        // matching password is enabled by its real networkId.
                                        netId = config.networkId;
                                    }
                                    break;
                                }
                            }
                        }
                        if (netId == -1) {
                            LogUtil.write(logTag, "他社WiFi登録失敗：" + info.SSID);
                            // 失敗したSSIDを記録
                            dm.failedSsids.add(info.SSID);
                        } else {
                            LogUtil.write(logTag, "他社WiFi登録済み：" + info.SSID);
                            // The first-enabled rule applies here too; only one group runs per
                            // call, so isFirst is never shared between groups.
                            if (isFirst) {
                                wm.enableNetwork(netId, true);
                                isFirst = false;
                            } else {
                                wm.enableNetwork(netId, false);
                            }
                        }
                    } else {
                        LogUtil.write(logTag, "他社WiFi登録成功：" + info.SSID);
                        if (isFirst) {
                            wm.enableNetwork(netId, true);
                            isFirst = false;
                        } else {
                            wm.enableNetwork(netId, false);
                        }
                    }
                }
            }
        }

        // コンフィグレーションを保存する
        wm.saveConfiguration();

        // Same single -93001 report as registerApidNetworks when any SSID failed.
        if (dm != null && dm.failedSsids != null && dm.failedSsids.size() > 0) {
            NttO2oError.report(context, -93001);
        }
    }

    /**
     * SSID登録失敗ネットワーク名取得
     *
     * @return 登録に失敗したSSIDのリスト。失敗したネットワーク無い場合は要素0のListが返る
     */
    public ArrayList<String> getFailedSsids() {
        // Returns the list object itself; because later register or reconnect runs replace it
        // rather than clear it, a reference kept from an earlier call still holds that run's
        // contents.
        return failedSsids;
    }

    /**
     * Fetches one shop's messages on the calling thread. The URL carries the common parameters,
     * shopID, and an upd timestamp of the last sync formatted by dateFormat. When the response is
     * "ok" with data, it stores the shop JSON, dispatches the messages, and advances the sync
     * time. Every exception is caught and logged.
     */
    public void fetchShopInfo(int shopId) {
        // 店舗情報の同期
        SyncTimeStore.ensureTable(context);
        long lastsync = SyncTimeStore.getLastSyncTime(context, shopId);
        StringBuffer url = new StringBuffer(Servers.SHOP_MESSAGE_URL);
        url.append("?" + Servers.getCommonParams(context));
        url.append("&shopID=" + shopId);
        // A shop with no recorded sync time, lastsync 0, gets no upd parameter.
        if (lastsync > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastsync);
            url.append("&upd=" + dateFormat.format(cal.getTime()));
        }
        try {
            LogUtil.write(logTag, "接続メッセージURL：" + url.toString(), context, LogUtil.getLogPath(context));

            // HTTPリクエストを実行
            HttpGet req = new HttpGet(url.toString());
            // HTTPレスポンスを取得
            String json = HttpUtil.executeRequest(req);
            LogUtil.write(logTag, "接続メッセージJSON：" + json, context, LogUtil.getLogPath(context));
            LogUtil.write(logTag, "接続メッセージ受信完了", context, LogUtil.getLogPath(context));
            if (json != null) {
                JSONObject shop = new JSONObject(json);
                // Any other result, or null data, is only logged; nothing is saved and the sync
                // time stays put.
                if (shop.getString("result").equals("ok") && !shop.isNull("data")) {
                    // 店舗情報を保存
                    PreferenceStore.saveShops(context, shopId, shop);
                    // handleMessages re-checks result and data itself, so the check here mainly
                    // guards saveShops and the sync-time update.
                    handleMessages(shopId, shop);

                    JSONArray messages = shop.getJSONArray("data");
                    // The sync time advances only when at least one message arrived; an empty
                    // array leaves it, so the next call sends the same upd. The stored time is the
                    // device clock at this moment.
                    if (messages != null && messages.length() > 0) {
                        SyncTimeStore.setLastSyncTime(context, shopId, System.currentTimeMillis());
                    }
                } else {
                    LogUtil.write(logTag, "データなし", context, LogUtil.getLogPath(context));
                }
            }
        } catch (JSONException e) {
            LogUtil.error(logTag, e);
        } catch (Exception e) {
            LogUtil.error(logTag, e);
        }
    }

    /**
     * Stores the listener and starts an AsyncTask, returning at once; results arrive through the
     * listener on the main thread. Each call runs its own task with its own error and
     * serverRejected state.
     */
    public final void syncNetworkData(NttO2oMgrApid.NetworkDataListner listener) {
        this.listener = listener;

        AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
            // Set when any endpoint answers result "ng". It stops the last-update time being saved
            // but does not make the sync fail.
            boolean serverRejected = false;
            // Passed to OnFailure. Only exceptions from the record-download phase are stored here,
            // so failures in the deletion or ID-list phases report a null error.
            Throwable error = null;

            @Override
            protected void onPreExecute() {
                if (ApidDataManager.this.listener != null) {
                    ApidDataManager.this.listener.OnStart();
                }
                // The listener's OnStart runs on the main thread before any background work.
                error = null;
                serverRejected = false;
            }

            protected void onProgress(Integer... progress) {
            }

            // Runs the whole sync in the background and returns 0 on success, -2 for a JSON error
            // or null response, and -1 for other exceptions. Phases run in order: deletions, then
            // record download (split or one request), refreshSsidList and the last-update time,
            // then reloading records and, on Android M and later, removing networks.
            protected Integer runSync(Void... params) {
                int result = 0;

                publishProgress(0);

                // 保存した店舗IDのリスト
                ArrayList<String> shops = new ArrayList<String>();
                // The previous sync time is sent as upd to every endpoint in this run.
                String lastUpdate = PreferenceStore.getLastUpdate(context);

                // 今回の同期日時
                final String now = dateFormat.format(new Date());
                // Status of the deletion phase and of the one-request download; 0 means continue.
                int shopResult = 0;
                // Starts at -2 so that a JSONException while reading the ID list, which skips the
                // assignment from shopResult, still ends the task with -2.
                int splitShopResult = -2;
                SQLiteDatabase db = null;

                // 削除
                try {
                    // APID更新(削除)
                    ApidDbHelper dbHelper = new ApidDbHelper(context);
                    // The same writable handle serves deletes and upserts for the whole run and is
                    // closed before each early return and before records are reloaded.
                    db = dbHelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));

                    // 削除店舗データ取得URL
                    StringBuffer deleteUrl = new StringBuffer(Servers.DELETED_SHOP_URL);
                    deleteUrl.append("?" + Servers.getCommonParams(context));
                    deleteUrl.append("&upd=" + lastUpdate);
                    LogUtil.write(logTag, "削除店舗データ受信：" + deleteUrl.toString(), context, LogUtil.getLogPath(context));

                    // HTTPリクエストを実行
                    HttpGet deleteReq = new HttpGet(deleteUrl.toString());

                    // HTTPレスポンスを取得
                    String deleteJson = HttpUtil.executeRequest(deleteReq);
                    LogUtil.write(logTag, "削除店舗データJSON：" + deleteJson, context, LogUtil.getLogPath(context));
                    if (deleteJson != null) {
                        JSONObject deleteShop = new JSONObject(deleteJson);
                        if (deleteShop.getString("result").equals("ok") && !deleteShop.isNull("data")) {
                            JSONArray delMessages = deleteShop.getJSONArray("data");
                            // Any deleted record clears the registered SSID and sets the priority
                            // offset to -10000 before the rows are removed.
                            if (delMessages.length() > 0) {
                                // 保存済みの設定をクリア
                                PreferenceStore.setRegisteredSsid(context, null);
                                PreferenceStore.setPriorityOffset(context, -10000);
                            }
                            // 削除データを元に個別のApidを削除
                            if (delMessages != null) {
                                // A fresh list per deletion response; an empty data array still
                                // yields an empty list and an empty transaction.
                                removedApids = new ArrayList<ApidInfo>();
                                LogUtil.write(logTag, "削除店舗データ受信完了", context, LogUtil.getLogPath(context));
                                // All deletions run in one transaction, which is marked successful
                                // only after the whole loop; an exception midway leaves it
                                // unmarked, so endTransaction below rolls it back.
                                db.beginTransaction();
                                for (int i = 0; i < delMessages.length(); i++) {
                                    JSONObject delMsg = delMessages.getJSONObject(i);

                                    // 削除の前に最終のSSIDをメモる(Android6.0の即時削除のため)
                                    StringBuffer oldSql = new StringBuffer("select * from apid_table where ID='").append(delMsg.getInt("ID")).append("';");
                                    // When no row has this ID nothing is added to removedApids,
                                    // but the delete statement still runs.
                                    Cursor oldSsidCursor = db.rawQuery(oldSql.toString(), null);
                                    ApidInfo oldApidInfo = null;
                                    if (oldSsidCursor.moveToFirst()) {
                                        // レコードをApidInfoインスタンスに詰め替え
                                        oldApidInfo = new ApidInfo();
                                        oldApidInfo.ID = oldSsidCursor.getInt(oldSsidCursor.getColumnIndex("ID"));
                                        oldApidInfo.NTTShopID = oldSsidCursor.getString(oldSsidCursor.getColumnIndex("NTTShopID"));
                                        oldApidInfo.Latitude = oldSsidCursor.getDouble(oldSsidCursor.getColumnIndex("Latitude"));
                                        oldApidInfo.Longitude = oldSsidCursor.getDouble(oldSsidCursor.getColumnIndex("Longitude"));
                                        oldApidInfo.SSID = oldSsidCursor.getString(oldSsidCursor.getColumnIndex("SSID"));
                                        oldApidInfo.WifiSec = oldSsidCursor.getInt(oldSsidCursor.getColumnIndex("WifiSec"));
                                        oldApidInfo.WifiPass = oldSsidCursor.getString(oldSsidCursor.getColumnIndex("WifiPass"));
                                        oldApidInfo.BSSID = oldSsidCursor.getString(oldSsidCursor.getColumnIndex("BSSID"));
                                        oldApidInfo.Priority = oldSsidCursor.getInt(oldSsidCursor.getColumnIndex("Priority"));
                                    }
                                    oldSsidCursor.close();

                                    if (oldApidInfo != null) {
                                        removedApids.add(oldApidInfo);
                                    }
                                    // The delete removes all rows with this ID, and is issued
                                    // after the row was copied.
                                    db.execSQL("delete from apid_table where ID=" + delMsg.getInt("ID") + ";");
                                }
                                LogUtil.write(logTag, "削除店舗データ削除完了", context, LogUtil.getLogPath(context));
                                db.setTransactionSuccessful();
                            }
                        } else {
                            // "ng" marks the server as rejecting; any other result or null data is
                            // only logged and the sync continues.
                            if (deleteShop.getString("result").equals("ng")) {
                                serverRejected = true;
                            } else {
                                LogUtil.write(logTag, "データなし", context, LogUtil.getLogPath(context));
                            }
                        }
                    } else {
                        // A null response ends the sync with -2 right after the transaction is
                        // closed.
                        shopResult = -2;
                    }
                } catch (JSONException e) {
                    LogUtil.error(logTag, e);
                    shopResult = -2;
                } catch (Exception e) {
                    LogUtil.error(logTag, e);
                    shopResult = -1;
                }

                // Ends the deletion transaction on every path; if it was not marked successful its
                // deletes are rolled back.
                if (db != null && db.inTransaction()) {
                    db.endTransaction();
                }

                // エラー時はDBを閉じて終了
                if (shopResult < 0 && db != null && db.isOpen()) {
                    // Any negative status from the deletion phase ends the task here, skipping
                    // download, SSID refresh and the last-update save.
                    db.close();
                    return shopResult;
                }

                publishProgress(1);

                LogUtil.write(logTag, "SDK=" + Build.VERSION.SDK_INT, context, LogUtil.getLogPath(context));
                int progress;
                // Below API 11 records are fetched as an ID list and then in batches; from API 11
                // they come in one request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    // 分割取得(Android 3.0未満)
                    LogUtil.write(logTag, "分割", context, LogUtil.getLogPath(context));

                    // 店舗IDリスト取得
                    JSONArray messages = null;
                    try {
                        StringBuffer idUrl = new StringBuffer(Servers.SHOP_ID_URL);
                        idUrl.append("?" + Servers.getCommonParams(context));
                        idUrl.append("&upd=" + lastUpdate);
                        LogUtil.write(logTag, "店舗データID受信:" + idUrl.toString(), context, LogUtil.getLogPath(context));

                        // HTTPリクエストを実行
                        HttpGet idReq = new HttpGet(idUrl.toString());
                        // HTTPレスポンスを取得
                        String idJson = HttpUtil.executeRequest(idReq);
                        LogUtil.write(logTag, "店舗データJSON：" + idJson, context, LogUtil.getLogPath(context));
                        LogUtil.write(logTag, "店舗データID受信完了", context, LogUtil.getLogPath(context));

                        if (idJson != null) {
                            JSONObject msg = new JSONObject(idJson);
                            // When result is not "ok" or data is null, messages stays null: no
                            // batches run, refreshSsidList and the last-update save are skipped,
                            // and the task still returns 0.
                            if (msg.getString("result").equals("ok") && !msg.isNull("data")) {
                                messages = msg.getJSONArray("data");
                            } else {
                                LogUtil.write(logTag, "データなし", context, LogUtil.getLogPath(context));
                            }
                        } else {
                            shopResult = -2;
                        }
                        // Copies shopResult, so a null response gives -2 and ends the task below.
                        splitShopResult = shopResult;
                    } catch (JSONException e) {
                        messages = null;
                    } catch (Exception e) {
                        // Other exceptions end the task with -1; a JSONException keeps the initial
                        // -2.
                        splitShopResult = -1;
                        messages = null;
                    }

                    if (splitShopResult < 0 && db != null && db.isOpen()) {
                        db.close();
                        return splitShopResult;
                    }

                    // IDs are joined with commas, 200 per request. Example: 450 IDs give div = 2
                    // plus 1 for the remainder 50, so idParams holds IDs 0-199, 200-399 and
                    // 400-449. With 0 IDs the array is empty, no requests run, and refreshSsidList
                    // and the last-update save still follow.
                    if (messages != null) {
                        // 200件ごとに店舗IDをまとめる
                        int count = messages.length();
                        int div = count / 200;
                        if (count % 200 > 0) div++;
                        String[] idParams = new String[div];
                        int step = 0;
                        for (int i = 0; i < count; i++) {
                            if (i == 0) {
                                idParams[step] = "";
                            } else if (i % 200 == 0) {
                                step++;
                                idParams[step] = "";
                            } else {
                                idParams[step] = idParams[step] + ",";
                            }
                            try {
                                idParams[step] = idParams[step] + messages.getJSONObject(i).getString("ID");
                            } catch (JSONException e) {
                            }
                        }

                        // One request per batch; the upserts here are not wrapped in a
                        // transaction, so rows written by earlier batches stay if a later batch
                        // fails.
                        for (String param : idParams) {
                            String msgUrl = Servers.SHOP_DATA_URL;
                            msgUrl += "?" + Servers.getCommonParams(context);
                            msgUrl += "&upd=" + lastUpdate;
                            msgUrl += "&shopID=" + param;
                            LogUtil.write(logTag, "店舗データ受信:" + msgUrl, context, LogUtil.getLogPath(context));

                            try {
                                // HTTPリクエストを実行
                                HttpGet req = new HttpGet(msgUrl);
                                // HTTPレスポンスを取得
                                String json = HttpUtil.executeRequest(req);
                                LogUtil.write(logTag, "店舗データJSON：" + (json != null ? json.length() : 0), context, LogUtil.getLogPath(context));
                                LogUtil.write(logTag, "店舗データ受信完了", context, LogUtil.getLogPath(context));

                                if (json != null) {
                                    JSONObject msg = new JSONObject(json);
                                    if (msg.getString("result").equals("ok") && !msg.isNull("data")) {
                                        JSONArray shopRows = msg.getJSONArray("data");
                                        // Any batch with rows clears the registered SSID and sets
                                        // the priority offset to -10000.
                                        if (shopRows.length() > 0) {
                                            // 保存済みの設定をクリア
                                            PreferenceStore.setRegisteredSsid(context, null);
                                            PreferenceStore.setPriorityOffset(context, -10000);
                                        }
                                        int length = shopRows.length();
                                        for (int i = 0; i < length; i++) {
                                            JSONObject msgJson = shopRows.getJSONObject(i);
                                            // Rows that toContentValues rejects are skipped
                                            // without stopping the batch.
                                            ContentValues cv = toContentValues(msgJson);
                                            if (cv != null) {
                                                String id = msgJson.getString("ID");
                                                // 更新(UPDATE)を試みる
                                                long insertShop = db.update("apid_table", cv, "ID=?", new String[]{id});
                                                if (insertShop < 1) {
                                                    // 追加(INSERT)
                                                    insertShop = db.insert("apid_table", null, cv);
                                                }
                                                if (insertShop > 0) {
                                                    shops.add(id);
                                                }
                                            }
                                        }
                                    } else if (msg.getString("result").equals("ng")) {
                                        serverRejected = true;
                                    } else {
                                        LogUtil.write(logTag, "データなし", context, LogUtil.getLogPath(context));
                                    }
                                } else {
                                    // A null response for a batch ends the task with -2 right
                                    // below.
                                    splitShopResult = -2;
                                }
                            } catch (JSONException e) {
                                error = e;
                                splitShopResult = -2;
                            } catch (Exception e) {
                                error = e;
                                splitShopResult = -1;
                            }

                            // エラー時はDBを閉じて終了
                            if (splitShopResult < 0 && db != null && db.isOpen()) {
                                // A failed batch stops the remaining batches and returns, skipping
                                // refreshSsidList and the last-update save while keeping rows
                                // already written.
                                db.close();
                                return splitShopResult;
                            }
                        }

                        // Runs only after every batch succeeded, using the SSID lists
                        // toContentValues filled during the batches.
                        refreshSsidList(context);
                        if (!serverRejected) {
                            // The saved value is the time taken before the first request of this
                            // run, and it becomes next run's upd.
                            PreferenceStore.setLastUpdate(context, now);
                        }
                    }
                    // Value published once the record phase ends.
                    progress = 2;
                } else {
                    // 一括
                    LogUtil.write(logTag, "一括", context, LogUtil.getLogPath(context));
                    // Starts at 2 and is raised to 3 only once the response has been received.
                    progress = 2;
                    try {
                        StringBuffer idUrl = new StringBuffer(Servers.ALL_SHOP_DATA_URL);
                        idUrl.append("?" + Servers.getCommonParams(context));
                        idUrl.append("&upd=" + lastUpdate);
                        LogUtil.write(logTag, "店舗データ受信:" + idUrl.toString(), context, LogUtil.getLogPath(context));

                        // HTTPリクエストを実行
                        HttpGet idReq = new HttpGet(idUrl.toString());

                        // HTTPレスポンスを取得
                        String idJson = HttpUtil.executeRequest(idReq);
                        LogUtil.write(logTag, "店舗データJSON：" + (idJson != null ? idJson.length() : 0), context, LogUtil.getLogPath(context));
                        LogUtil.write(logTag, "店舗データ受信完了", context, LogUtil.getLogPath(context));
                        progress = 3;

                        // Publishes progress 2 after the download and before parsing, as a
                        // separate update from the final one below.
                        publishProgress(2);
                        if (idJson != null) {
                            JSONObject msg = new JSONObject(idJson);
                            if (msg.getString("result").equals("ok") && !msg.isNull("data")) {
                                JSONArray messages = msg.getJSONArray("data");
                                if (messages != null) {
                                    LogUtil.write(logTag, "店舗データJSON Parse完了", context, LogUtil.getLogPath(context));

                                    // トランザクションを開始
                                    db.beginTransaction();

                                    // Any received row clears the registered SSID and sets the
                                    // priority offset to -10000, as in the split path.
                                    if (messages.length() > 0) {
                                        // 保存済みの設定をクリア
                                        PreferenceStore.setRegisteredSsid(context, null);
                                        PreferenceStore.setPriorityOffset(context, -10000);
                                    }
                                    int count = messages.length();
                                    for (int i = 0; i < count; i++) {
                                        JSONObject msgJson = messages.getJSONObject(i);
                                        ContentValues cv = toContentValues(msgJson);
                                        if (cv != null) {
                                            String id = msgJson.getString("ID");
                                            // 更新(UPDATE)を試みる
                                            long insertShop = db.update("apid_table", cv, "ID=?", new String[]{id});
                                            if (insertShop < 1) {
                                                // 追加(INSERT)
                                                insertShop = db.insert("apid_table", null, cv);
                                            }
                                            if (insertShop > 0) {
                                                shops.add(id);
                                            }
                                        }
                                    }

                                    db.setTransactionSuccessful();

                                    LogUtil.write(logTag, "店舗データ保存完了=" + shops, context, LogUtil.getLogPath(context));
                                }
                            } else if (msg.getString("result").equals("ng")) {
                                // "ng" only sets serverRejected; other results or null data are
                                // logged and the sync continues with no rows written.
                                serverRejected = true;
                            } else {
                                LogUtil.write(logTag, "データなし", context, LogUtil.getLogPath(context));
                            }
                        } else {
                            // A null response ends the task with -2 once the transaction is
                            // closed.
                            shopResult = -2;
                        }
                    } catch (JSONException e) {
                        error = e;
                        // Both catches store the exception in error, so OnFailure receives it.
                        shopResult = -2;
                    } catch (Exception e) {
                        error = e;
                        shopResult = -1;
                    }

                    // トランザクションを閉じてDBを閉じる
                    if (db != null && db.inTransaction()) {
                        // Rolls back the upserts if setTransactionSuccessful was not reached.
                        db.endTransaction();
                    }
                    if (shopResult < 0 && db != null && db.isOpen()) {
                        // A failed download returns here, skipping refreshSsidList, the
                        // last-update save and the record reload.
                        db.close();
                        return shopResult;
                    }

                    // SSIDリストを更新
                    refreshSsidList(context);
                    // refreshSsidList runs even when the response held no data; the last-update
                    // time is saved unless some response said "ng".
                    if (!serverRejected) {
                        // 最終更新日時を保存
                        PreferenceStore.setLastUpdate(context, now);
                    }
                }

                // Publishes 2, or 3 when the one-request path received its response.
                publishProgress(progress);

                if (db != null && db.isOpen()) {
                    db.close();
                }

                // Records are reloaded only after the write handle is closed; they are what the
                // listener receives on success.
                apidInfos = ApidRepository.loadApidInfos(context);

                // Only on Android M and later, and only with auto-remove enabled: first the
                // networks of rows deleted in this sync are removed, then every network of the
                // group chosen by isExceptEnabled except the registered SSID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        PreferenceStore.isAutoRemoveEnabled(context)) {
                    if (removedApids != null && removedApids.size() > 0) {
                        removeApidNetworks(context, removedApids);
                    }
                    removeApidNetworksExcept(context, PreferenceStore.getRegisteredSsid(context),
                            PreferenceStore.isExceptEnabled(context));
                }
                // Always 0 at this point, since every failure path returned earlier with its
                // negative status.
                return result;
            }

            // Runs on the main thread. 0 calls OnSuccess with the reloaded records; any other
            // value calls OnFailure with error, which can be null when the failure came from the
            // deletion or ID-list phase.
            protected void onResult(Integer result) {
                if (ApidDataManager.this.listener != null) {
                    if (result == 0) {
                        ApidDataManager.this.listener.OnSuccess(apidInfos);
                    } else {
                        ApidDataManager.this.listener.OnFailure(error);
                    }
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Background work is delegated to runSync so that its return value becomes the
                // result given to onPostExecute.
                return runSync(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                this.onResult(result);
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                this.onProgress(progress);
            }
        };

        // Starts the task; AsyncTask requires this call on the main thread.
        task.execute();
    }

    /**
     * Returns the row count of apid_table, 0 when the count query yields no row, and -1 when any
     * exception occurs while opening or querying.
     */
    public final int countApids() {
        int result = 0;
        ApidDbHelper dbHelper = new ApidDbHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
            cursor = db.rawQuery("select count(*) from apid_table;", null);
            if (cursor.moveToFirst()) {
                // count(*) comes back as the single column at index 0.
                result = cursor.getInt(0);
            }
            db.close();
            cursor.close();
        } catch (Exception e) {
            result = -1;
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return result;
    }

}
