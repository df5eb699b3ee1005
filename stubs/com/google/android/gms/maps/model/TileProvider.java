// Stand-in for the Google Maps SDK's TileProvider: gives the tile at x, y and zoom of the map's
// tile grid.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
