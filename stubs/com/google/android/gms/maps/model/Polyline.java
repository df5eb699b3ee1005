// Stand-in for the Google Maps SDK's Polyline: a line through points that the map keeps until it
// is removed; it is not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private List<LatLng> points;
    private final float width;
    private int color;
    private Object tag;

    /**
     * Made by the map, which holds it in the given list until remove is called.
     */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
