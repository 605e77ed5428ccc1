/*
 * Keeps one eagerly created shared instance whose volatile connecting flag can be set from any
 * thread.
 */
package jp.co.ralnolor.NttO2oSdk;

// 光STへのログイン処理中か
class ConnectionStatus {
    private static final ConnectionStatus instance = new ConnectionStatus();
    private volatile boolean connecting;

    static ConnectionStatus getInstance() {
        return instance;
    }

    void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }
}
