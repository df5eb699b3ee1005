// Stand-in for the Google Maps SDK's TileOverlayOptions: the provider a new tile overlay takes its
// tiles from.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
