/*
 * Serializable pair of latitude and longitude, both held as plain doubles.
 */
package jp.co.ralnolor.NttO2oSdk.data;

import java.io.Serializable;

// 位置情報
public class LocationInfo implements Serializable {
    private static final long SERIAL_ID = -6088445835132366812L;
    public double latitude;
    public double longitude;
}
