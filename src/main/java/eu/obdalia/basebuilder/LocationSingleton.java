/*
 * Process-wide holder of the user's latest location, published through LiveData, together with a
 * short history of timestamped fixes. setLocation appends to the history and trims it.
 * getInRangeWarning uses the latest fix and that history to check whether the user is within the
 * game's userRange of a position and has stayed there for IN_RANGE_SECONDS. It returns a localized
 * message while not, and null once the check passes.
 */
package eu.obdalia.basebuilder;

import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.lib.geoutil.GeoUtil;

import java.util.ArrayList;

/**
 * Keeps the current location of the user.
 */
public class LocationSingleton {
    private static volatile LocationSingleton INSTANCE;
    /**
     * Oldest first, each fix stamped with the wall-clock time it arrived.
     */
    private ArrayList<LocationAndTime> lastLocations = new ArrayList<>();

    private class LocationAndTime {
        Location location;
        long time;

        public LocationAndTime(Location location, long time) {
            this.location = location;
            this.time = time;
        }
    }

    private MutableLiveData<Location> userLocation = new MutableLiveData<>();

    private LocationSingleton () {
    }

    /**
     * Double-checked locking on a volatile field, so only one instance is ever created.
     */
    public static LocationSingleton getInstance() {
        if (INSTANCE == null) {
            synchronized (LocationSingleton.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocationSingleton();
                }
            }
        }

        return INSTANCE;
    }

    public long getLastLocationTime() {
        Location lastLocation = userLocation.getValue();

        if (lastLocation == null)
            return 0;

        // The fix's own timestamp, or 0 when there is no location yet.
        return lastLocation.getTime();
    }

    /**
     * In seconds; it is multiplied by 1000 when compared with millisecond times.
     */
    final long IN_RANGE_SECONDS = 5;

    final long STORE_POS_SECONDS = 30;

    public CharSequence getInRangeWarning(LatLng position) {
        BBApplication app = BBApplication.getInstance();
        float distance = GeoUtil.distance(userLocation.getValue(), position);

        int userRange = GameRules.getInstance().userRange;
        float allowedDistance = userRange;
        if (distance > allowedDistance) {
            // A distance this large means there is no usable position
            if (distance > 25000000)
                return app.getLocalizedString(R.string.locationNone);

            // Rounded up, so 150.2 is reported as 151.
            long missingDistance = (long) Math.ceil(distance);

            return app.getLocalizedString(R.string.locationToFar,
                    missingDistance, userRange);
        }

        // check the last seconds
        long now = System.currentTimeMillis();
        long delta = 0;
        // Walks from the newest fix back while each one is in range and stops at the first one out
        // of range, so delta ends as the age of the oldest unbroken in-range fix. For example,
        // fixes 3 s and 7 s old give delta 3000, then 7000, which is 5000 or more, so the result
        // is null.
        for (int i = lastLocations.size() - 1; i >= 0; --i) {
            if (GeoUtil.distance(lastLocations.get(i).location, position) < allowedDistance) {
                delta = now - lastLocations.get(i).time;
                if (delta >= IN_RANGE_SECONDS * 1000L)
                    return null;
            }
            else
                break;
        }

        // Integer division truncates. A delta of 2900 ms gives 2, so 3 seconds remain. With no
        // in-range history, delta stays 0 and 5 seconds remain.
        long requiredTime = IN_RANGE_SECONDS - (int) (delta / 1000L);

        return app.getLocalizedString(R.string.locationStayNSeconds, requiredTime);
    }

    public LiveData<Location> getUserLocation() {
        return userLocation;
    }

    public LatLng getUserLatLng() {
        Location location = userLocation.getValue();
        if (location == null)
            return null;
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Updates the location.
     * @param location New user location, may be null.
     */
    public void setLocation(Location location) {
        // postValue is asynchronous, so getValue can return the previous location until the main
        // thread runs it, while the history below updates at once.
        userLocation.postValue(location);
        lastLocations.add(new LocationAndTime(location, System.currentTimeMillis()));
        // Keeps at least two entries and drops the oldest while the second-oldest is more than 30
        // s old. For example, fixes 50, 40, 10 and 0 s old lose only the 50 s one. The history
        // then reaches back at least 30 s whenever it can.
        while (lastLocations.size() > 2 && System.currentTimeMillis() - lastLocations.get(1).time > STORE_POS_SECONDS * 1000L) {
            lastLocations.remove(0);
        }
    }
}
