/*
 * Holds one process-wide volatile flag, so a write on one thread is seen by readers on others.
 */
package jp.co.ralnolor.NttO2oSdk;

// 自動Wi-Fi接続処理の実行中フラグ(実行中はレシーバーが接続判定をしない)
class AutoWiFiService {
    static volatile boolean isRunning;
}
