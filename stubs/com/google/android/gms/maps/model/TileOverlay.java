// Stand-in for the Google Maps SDK's TileOverlay: an overlay the map keeps with its tile provider.
// Nothing is drawn, so no tile is ever asked for or cached.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    /**
     * Made by the map, which holds it.
     */
    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
    }

    public void clearTileCache() {
        // there is no cache: tiles are not fetched
    }
}
