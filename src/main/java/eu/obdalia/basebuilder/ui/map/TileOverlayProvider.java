/*
 * Renders overlay tiles that show which player influences each point of the active game. getTile
 * gets a 256-pixel bitmap from colorize, and convertBitmap wraps it as a PNG Tile. A tile with no
 * overlap with the game area reuses the bitmap built once in the constructor. Every other tile
 * samples Game.getInfluenceOwner on a grid one pixel wider on each side, so edge pixels can be
 * compared with neighbours that lie in adjacent tiles.
 */
package eu.obdalia.basebuilder.ui.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;

import java.io.ByteArrayOutputStream;

public class TileOverlayProvider implements TileProvider {

    private static final int TILE_DIM = 256;
    static final int OUTSIDE_COLOR = 0x554433;
    // Influence owner value marking territory outside the playable area
    private static final byte BAD_TERRITORY = -2;
    /**
     * Shared by every tile that has no overlap with the game area.
     */
    Bitmap totallyOutsideTile;

    public TileOverlayProvider() {
        int[] colors = getOutsideTile();
        Bitmap bitmap = Bitmap.createBitmap(TILE_DIM, TILE_DIM,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, TILE_DIM, 0, 0, TILE_DIM, TILE_DIM);
        totallyOutsideTile = bitmap;
    }

    /**
     * Returns a new array that is transparent except for wavy strokes. There are 32 bands of 8
     * rows, each with four 32-pixel strokes, and odd bands are shifted 32 pixels: band 0 starts
     * strokes at x 0, 64, 128 and 192, band 1 at 32, 96, 160 and 224.
     */
    int[] getOutsideTile() {
        int[] colors = new int[TILE_DIM * TILE_DIM];
        int dim = 32;
        int h = 8;
        for (int y = 0; y < TILE_DIM / h; y++) {
            for (int x = 0; x < 4; x++) {
                int xoffset = (x * 2 + y % 2) * dim;
                int yval = y * h;

                for (int i = 0; i < dim; i++) {
                    double s = (Math.sin((double) i / 2) + 1) / 2;
                    // ydiff runs from 1 to 6, since s is between 0 and 1 and 8/1.5 is about 5.33.
                    // The 1 keeps the row above at 0 or more, and the last band ends at row
                    // 248+6=254, so the row below stays within 255.
                    int ydiff = 1 + (int) ((h / 1.5) * s);
                    int index = xoffset + i + (ydiff + yval) * TILE_DIM;
                    colors[index] = OUTSIDE_COLOR + (0x66 << 24);
                    colors[index - TILE_DIM] = 0x33bbbbdd;
                    colors[index + TILE_DIM] = 0x33bbbbdd;
                }

            }
        }
        return colors;
    }


    /**
     * Get the tile for the provided tile (x,y) and zoom.
     *
     * @param x tile number in x-direction
     * @param y tile number in y-direction
     * @param zoom zoom level for the provided tile coordinates
     *
     * @return tile display data
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        Bitmap bitmap = colorize(x, y, zoom);
        if (bitmap == null) {
            return null;
        }
        return convertBitmap(bitmap);
    }


    /**
     * Generate a tile for the provided tile (x,y) and zoom.
     *
     * @param x tile number in x-direction
     * @param y tile number in y-direction
     * @param zoom zoom level for the provided tile coordinates
     * @return generated tile
     */
    private Bitmap colorize(int x, int y, int zoom) {
        final Game game = DataManager.getInstance().getActiveGame();
        if (game == null)
            return null;

        // Converts tile x to longitude; for example zoom 1, x 0 spans -180 to 0.
        double xmin = ((double) x / (1 << zoom)) * 360.0 - 180;
        double xmax = ((double) (x + 1) / (1 << zoom)) * 360.0 - 180;

        // Inverse Web Mercator, atan(sinh(pi - 2*pi*y/2^zoom)), with sinh written out. Row y is
        // the north edge, so y gives ymax and y+1 gives ymin; for example zoom 0, y 0 gives about
        // 85.05 degrees.
        double tempy = Math.PI - 2 * Math.PI * y / (1 << zoom);
        double pi = Math.PI;
        double ymax = 180.0 / pi * Math.atan(0.5 * (Math.exp(tempy)
                - Math.exp(-tempy)));
        tempy = Math.PI - 2 * Math.PI * (y + 1) / (1 << zoom);
        double ymin = 180.0 / pi * Math.atan(0.5 * (Math.exp(tempy)
                - Math.exp(-tempy)));


        LatLng sw = new LatLng(ymin, xmin);
        LatLng ne = new LatLng(ymax, xmax);

        LatLngBounds latLngBounds = new LatLngBounds(sw,ne);
        if (!game.hasOverlappingArea(latLngBounds)) {
            return totallyOutsideTile;
        }

        // Indexed [py+1][px+1] for py and px from -1 to 256, so the outer ring lets each real
        // pixel read its four neighbours without bounds checks.
        byte[][] p = new byte[TILE_DIM+2][TILE_DIM+2];

        for (int py = -1; py < TILE_DIM+1; py++) {
            for (int px = -1; px < TILE_DIM+1; px++) {
                // Latitude is interpolated linearly with the top row first: py -1 gives ymax and
                // py 255 gives ymin. Longitude runs from xmin at px 0 to xmax at px 256.
                double lat = ymin + (ymax - ymin)
                        * (double)(TILE_DIM - py - 1) / TILE_DIM;
                double lon = xmin + (xmax - xmin)
                        * (double) px / TILE_DIM;
                LatLng latLng = new LatLng(lat, lon);

                byte owner = game.getInfluenceOwner(latLng);
                p[py + 1][px + 1] = owner;
            }
        }

        // Outside pixels that no rule below overwrites keep this wave pattern.
        int[] colors = getOutsideTile();
        int badColor = 0xcc << 24;

        int olapDiff = 6;
        int lineColor = (0x99 << 24);

        for (int py = 0; py < TILE_DIM; py++) {
            // The 6-pixel offsets are clamped to the ring at -1 and 256. For example, py 3 gives
            // miny -1, and py 251 gives maxy 256 instead of 257, which would be past the array.
            int maxyOlap = TILE_DIM+1-olapDiff;
            int miny = py < olapDiff ? -1 : py-olapDiff;
            int maxy = py >= maxyOlap ? TILE_DIM : py+olapDiff;

            for (int px = 0; px < TILE_DIM; px++) {
                int index = py * TILE_DIM + px;

                byte owner = p[py + 1][px + 1];

                if (owner == BAD_TERRITORY) {
                    int maxxOlap = TILE_DIM+1-olapDiff;
                    int minx = px < olapDiff ? -1 : px-olapDiff;
                    int maxx = px >= maxxOlap ? TILE_DIM : px+olapDiff;

                    // An outside pixel whose four neighbours are all outside is interior; any
                    // other outside pixel is on the edge and is drawn at alpha 0xcc.
                    if (p[py+1-1][px + 1] == BAD_TERRITORY &&
                            p[py+1+1][px + 1] == BAD_TERRITORY &&
                            p[py+1][px-1 + 1] == BAD_TERRITORY &&
                            p[py+1][px+1 + 1] == BAD_TERRITORY) {


                        // On every third row, an interior pixel becomes a line if any of the eight
                        // samples 6 pixels away along the axes and diagonals is not outside. This
                        // gives hatching along the edge, while deeper pixels keep the wave
                        // pattern.
                        if (py % 3 == 0 && !(p[miny+1][px+1] == BAD_TERRITORY &&
                                p[maxy+1][px+1] == BAD_TERRITORY &&
                                p[py+1][minx+1] == BAD_TERRITORY &&
                                p[py+1][maxx+1] == BAD_TERRITORY &&
                                p[miny+1][minx+1] == BAD_TERRITORY &&
                                p[miny+1][maxx+1] == BAD_TERRITORY &&
                                p[maxy+1][minx+1] == BAD_TERRITORY &&
                                p[maxy+1][maxx+1] == BAD_TERRITORY)) {
                            colors[index] = (lineColor | OUTSIDE_COLOR);

                        }
                    } else {
                        colors[index] = badColor | OUTSIDE_COLOR;
                    }



                    continue;
                }

                // Any other negative owner stays fully transparent.
                if (owner < 0) {
                    colors[index] = 0;
                } else {
                    int alph = (0x33 << 24);
                    // From zoom 12 on, a pixel with any 4-neighbour of a different owner is drawn
                    // as a border at alpha 0xcc; otherwise it keeps 0x33.
                    if (zoom >= 12) {
                        if (p[py - 1 + 1][px + 1] != owner ||
                                p[py + 1 + 1][px + 1] != owner ||
                                p[py + 1][px - 1 + 1] != owner ||
                                p[py + 1][px + 1 + 1] != owner) {
                            alph = 0xcc << 24;
                        }
                    }
                    colors[index] = alph + game.getPlayerColor(owner);
                }
            }
        }


        Bitmap bitmap = Bitmap.createBitmap(TILE_DIM, TILE_DIM,
                Bitmap.Config.ARGB_8888);

        bitmap.setPixels(colors, 0, TILE_DIM, 0, 0, TILE_DIM, TILE_DIM);

        return bitmap;
    }

    /**
     *  Convert the bitmap to a tile used by the google maps api.
     *
     * @param bitmap the bitmap that will be converted
     * @return the tile containing the converted bitmap data
     */
    private static Tile convertBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return new Tile(TILE_DIM, TILE_DIM, byteArray);
    }
}
