package eu.obdalia.lib.geoutil;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Positions in metres around a centre: +x is east, +y is north.
 */
public class GeoUtil {
    /**
     * Mean earth radius in metres.
     */
    static final double EARTH_RADIUS = 6371000.0;
    static final double METRES_PER_DEGREE = EARTH_RADIUS * Math.PI / 180.0;

    /**
     * The centre moved east and north by the given metres. Linear in both, with the longitude scale
     * taken at the centre's latitude, so the offset from the centre divides back into metres.
     */
    public static LatLng getMovedLatLng(LatLng center, int eastMetres, int northMetres) {
        double lat = center.latitude + northMetres / METRES_PER_DEGREE;
        double lng = center.longitude
                + eastMetres / (METRES_PER_DEGREE * Math.cos(Math.toRadians(center.latitude)));
        return new LatLng(lat, lng);
    }

    /**
     * The box from (-halfX, -halfY) to (halfX, halfY) metres around the centre.
     */
    public static LatLngBounds getBoundingBox(LatLng center, int halfX, int halfY) {
        return new LatLngBounds(getMovedLatLng(center, -halfX, -halfY),
                getMovedLatLng(center, halfX, halfY));
    }

    /**
     * Metres between the two positions. A missing position on either side gives Float.MAX_VALUE,
     * far above any distance on earth.
     */
    public static float distance(Location from, LatLng to) {
        if (from == null || to == null) {
            return Float.MAX_VALUE;
        }
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.latitude, to.longitude,
                results);
        return results[0];
    }
}
