package jp.gartador.tokaijikou.fragment.navi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

/**
 * 現在地の取得（GPS・ネットワーク）。stop()まで位置を受け取るたびにコールバックする
 */
public class NaviLocationHelper implements LocationListener {

    /** 位置の更新間隔(ms) */
    private static final long INTERVAL = 1000;

    public interface LocationCallback {
        void onLocationResult(com.google.android.gms.location.LocationResult locationResult);
    }

    private final Context context;
    private final LocationCallback callback;
    private final LocationManager locationManager;

    public NaviLocationHelper(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> providers = locationManager.getAllProviders();
        if (fine && providers.contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL, 0, this, Looper.getMainLooper());
        }
        if ((fine || coarse) && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL, 0, this, Looper.getMainLooper());
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        callback.onLocationResult(com.google.android.gms.location.LocationResult.create(Collections.singletonList(location)));
    }

    // API 29以前では実装が必要
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
