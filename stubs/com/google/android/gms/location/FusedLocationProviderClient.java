// Stand-in for Google Play services' FusedLocationProviderClient: hands on the positions of the
// platform LocationManager's GPS provider to the callbacks.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final HashMap<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Callbacks run on the looper given. Without a location permission this throws
     * SecurityException, as Google's client does.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("no location permission");

        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
    }
}
