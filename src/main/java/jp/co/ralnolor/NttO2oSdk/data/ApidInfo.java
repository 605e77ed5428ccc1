/*
 * Serializable record of one access point entry: number, priority, SSID and BSSID, security value,
 * password, shop identifier and coordinates.
 */
package jp.co.ralnolor.NttO2oSdk.data;

import java.io.Serializable;

public class ApidInfo implements Serializable {
    private static final long serialVersionUID = -6088445835132366812L;

    public int ID;
    public int Priority;
    public String SSID;
    public String BSSID;
    public int WifiSec;
    public String WifiPass;
    public String NTTShopID;
    public double Latitude;
    public double Longitude;
}
