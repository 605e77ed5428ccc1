/*
 * Wraps one shop message JSON object, keeping the raw object so it can be saved again and reading
 * the typed fields once in the constructor.
 */
package jp.co.ralnolor.NttO2oSdk;

import org.json.JSONObject;

// 店舗のメッセージ(1:即時通知, 2:店舗Wi-Fi切断時に通知, 3:遅延通知)
class ApidMessage {
    final JSONObject json;
    final int shopId;
    int type, isWebView, id, delaySeconds;
    String text, url, messageTag;

    ApidMessage(JSONObject json, int shopId) {
        this.json = json;
        this.shopId = shopId;
        // optInt yields 0 and the optString calls yield null for absent keys, so a message without
        // "Type" reads as type 0.
        type = json.optInt("Type");
        isWebView = json.optInt("isWebView");
        id = json.optInt("ID");
        delaySeconds = json.optInt("DelaySec");
        text = json.optString("MsgText", null);
        url = json.optString("MsgUrl", null);
        messageTag = json.optString("messageTag", null);
    }
}
