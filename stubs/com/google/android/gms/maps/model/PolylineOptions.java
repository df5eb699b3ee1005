// Stand-in for the Google Maps SDK's PolylineOptions: what a new line starts with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;

public final class PolylineOptions {
    final ArrayList<LatLng> points = new ArrayList<>();
    float width = 10f;
    int color = 0xff000000;

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
