/*
 * Public entry point of the SDK. getLocation reads the encrypted APID table directly and calls its
 * listener synchronously on the caller's thread. Syncing, message fetching and counting are handed
 * to the ApidDataManager instance for the application context.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

// 店舗Wi-Fi SDKの窓口
public class NttO2oMgrApid {

    public interface NetworkDataListner {
        void OnStart();

        void OnSuccess(ApidInfo[] apidInfos);

        void OnFailure(Throwable throwable);
    }

    public interface LocationResultListner {
        void OnSuccess(LocationInfo[] locationInfo);

        void OnFailure(Throwable throwable);
    }

    // 店舗(APID)の位置情報
    public static void getLocation(Context context, String shopId, LocationResultListner listener) {
        // The shop id is matched against the table's ID column. An unknown id and a failed read
        // both end in OnFailure with an IllegalArgumentException.
        ApidInfo info = ApidRepository.findApidInfo(context, shopId);
        if (info == null) {
            listener.OnFailure(new IllegalArgumentException("unknown shop " + shopId));
            return;
        }
        LocationInfo location = new LocationInfo();
        location.latitude = info.Latitude;
        location.longitude = info.Longitude;
        // Passes a one-element array built from the stored latitude and longitude.
        listener.OnSuccess(new LocationInfo[]{location});
    }

    // APIDデータの同期(結果はメインスレッドでlistenerへ)
    public static void syncNetworkData(Context context, NetworkDataListner listener) {
        ApidDataManager.getInstance(context.getApplicationContext()).syncNetworkData(listener);
    }

    // 店舗のメッセージを取得して通知(通信するためメインスレッド以外から呼ぶ)
    public static void fetchShopMessages(Context context, int shopId) {
        ApidDataManager.getInstance(context.getApplicationContext()).fetchShopInfo(shopId);
    }

    // 保存済みAPIDの件数(エラー時-1)
    public static int countApids(Context context) {
        return ApidDataManager.getInstance(context.getApplicationContext()).countApids();
    }
}
