// Stand-in for the Google Maps SDK's Marker: a marker the map keeps until it is removed; it is
// not drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private String snippet;
    private Object tag;
    private float alpha = 1f;

    /**
     * Made by the map, which holds it in the given list until remove is called.
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        snippet = options.snippet;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
