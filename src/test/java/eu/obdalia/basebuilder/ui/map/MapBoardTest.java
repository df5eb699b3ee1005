/*
 * Robolectric tests of a local game's map screen, each opened through LocalGameScreen after
 * TestApp.setUp. They check the first camera position, map type and style, the influence tile
 * colours, and building markers and road lines at two zoom levels. They also walk the eight intro
 * steps and reopen the saved game, follow the position marker, range circle and in-range wait
 * across GPS fixes, and centre the board on the player. Fields of MapFragment are read directly,
 * and the map objects' internal fields by reflection through LocalGameScreen.field.
 */
package eu.obdalia.basebuilder.ui.map;

import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.destination;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.field;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.game;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.mine;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.pass;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.standAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.LocationSingleton;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.basebuilder.data.TutorialMission;
import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MapBoardTest {

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
    }

    @Test
    public void boardShowsCentreMapTypeStyleInfluenceBuildingsAndRoads() throws Exception {
        // The map type is stored before the game opens, so the map reads it when created; the test
        // expects it as satellite.
        Preferences.setIntUserPreference(RuntimeEnvironment.getApplication(), Constants.PREF_UI, Constants.MAP_TYPE, 2);
        MainActivity activity = LocalGameScreen.openLocalGame();
        MapFragment map = LocalGameScreen.map(activity);
        Game game = game();
        GoogleMap googleMap = map.googleMap;

        // no position yet: the camera looks at the game's centre
        CameraPosition camera = googleMap.getCameraPosition();
        // With no position fix yet, the camera is on the game's centre at zoom 16.
        assertEquals(game.getCurrentCenter(), camera.target);
        assertEquals(16f, camera.zoom, 0f);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
        // Spaces are stripped so the pattern does not depend on how the JSON is formatted, and
        // (?s) lets the dots span line breaks.
        assertTrue(((String) field(field(googleMap, "mapStyle"), "json")).replace(" ", "")
                .matches("(?s).*\"featureType\":\"poi\".*\"visibility\":\"off\".*"));

        // the influence tiles show each castle's area in its owner's colour
        TileOverlayProvider tiles = (TileOverlayProvider) field(map.tileoverlay, "tileProvider");
        // The first two buildings are taken as the castles of players 0 and 1, each checked
        // against its player's colour with alpha byte 0x33.
        for (int i = 0; i < 2; i++) {
            Building castle = game.getBuildingsAsArray().get(i);
            assertEquals(0x33000000 | Game.PLAYER_COLORS[i], pixel(tiles, castle.getPosition(), 16));
        }

        // a mine of mine joined to my castle by a road
        Building castle = mine(6);
        // A type-1 building 40 board units along x from my castle, owned by me.
        Building mine = game.localBuildBuilding(castle.x + 40, castle.y, GameRules.getInstance().getBuildingType(1), game.getMe());
        // A road is made in two steps: first the start building is set, then connectBuildings
        // joins it to the mine.
        game.setStartConnectionFrom(activity, castle);
        game.connectBuildings(activity, mine);
        LocalGameScreen.settle();
        // The map's own marker and polyline lists show what is really drawn, not only what the
        // fragment keeps.
        List<?> markers = (List<?>) field(googleMap, "markers");
        List<?> lines = (List<?>) field(googleMap, "polylines");
        // Two castles and the new mine.
        assertEquals(3, map.buildingMarkers.size());
        for (Building b : game.getBuildingsAsArray()) {
            assertEquals(b.getPosition(), map.buildingMarkers.get(b.getId()).getPosition());
            assertTrue(markers.contains(map.buildingMarkers.get(b.getId())));
        }
        assertEquals(1, map.connectionLines.size());
        // The road runs from the castle to the mine.
        assertEquals(Arrays.asList(castle.getPosition(), mine.getPosition()), map.connectionLines.valueAt(0).getPoints());
        assertTrue(lines.contains(map.connectionLines.valueAt(0)));

        // zoomed out, only the castles are shown and no roads
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(camera.target).zoom(14).build()));
        assertEquals(2, map.buildingMarkers.size());
        assertEquals(0, map.connectionLines.size());
        assertTrue(lines.isEmpty());
    }

    /** The colour the overlay gives a position, from the tile the map would ask for there. */
    static int pixel(TileOverlayProvider provider, LatLng pos, int zoom) {
        // Tiles per side at this zoom: 1 << 16 is 65536.
        int n = 1 << zoom;
        // Longitude to a tile x with its fraction: longitude 0 gives 32768.0 at zoom 16.
        double tx = (pos.longitude + 180) / 360 * n;
        double lat = Math.toRadians(pos.latitude);
        // Mercator latitude to a tile y: at latitude 0, tan is 0 and 1/cos is 1, the log is 0, and
        // y is n/2.
        double ty = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;
        // The integer parts choose the tile the map would request there.
        Tile tile = provider.getTile((int) tx, (int) ty, zoom);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // The fractions times 256 pick the pixel in a 256-pixel tile; tx 32768.5 gives pixel x
        // 128.
        return bitmap.getPixel((int) ((tx - (int) tx) * 256), (int) ((ty - (int) ty) * 256));
    }

    @Test
    public void introWalksThroughEightStepsOnceInAFirstLocalGame() {
        MainActivity activity = LocalGameScreen.startApp();
        // The same spinner positions as openLocalGame, but the intro is stepped through here with
        // a check at each step.
        LocalGameScreen.newLocalGame(activity, 0, 4, 2);
        MapFragment map = LocalGameScreen.map(activity);
        int[] steps = {R.string.mapIntroGameInfo, R.string.mapIntroArea, R.string.mapIntroScore,
                R.string.mapIntroResources, R.string.mapIntroBuild, R.string.mapIntroEventLog,
                R.string.mapIntroLocation, R.string.mapIntroTips};
        // Each step must show its text under the fade before the button moves to the next one.
        for (int step : steps) {
            assertEquals(View.VISIBLE, map.introFade.getVisibility());
            assertEquals(activity.getString(step), map.introText.getText().toString());
            LocalGameScreen.click(activity, R.id.mapIntroButton);
        }
        // After the eighth step the fade and the box are both gone.
        assertEquals(View.GONE, map.introFade.getVisibility());
        assertEquals(View.GONE, map.introBox.getVisibility());

        // the game is saved with its intro done: opened again, no intro
        LocalGameScreen.click(activity, R.id.mapBack);
        // Tile 0 is the game just left, saved with its intro done.
        LocalGameScreen.tapLocalTile(activity, 0);
        LocalGameScreen.click(activity, R.id.gameDetailsLoad);
        // Loading can take several rounds; the cap of 50 makes the test fail rather than hang.
        for (int i = 0; i < 50 && destination(activity) != R.id.mapsFragment; i++)
            LocalGameScreen.settle();
        assertEquals(R.id.mapsFragment, destination(activity));
        assertEquals(View.GONE, LocalGameScreen.map(activity).introFade.getVisibility());
    }

    @Test
    public void myPositionShowsMarkerAndRangeAndTheRangeWarningsFollowIt() throws Exception {
        MainActivity activity = LocalGameScreen.openLocalGame();
        MapFragment map = LocalGameScreen.map(activity);
        // No fix yet, so no position marker.
        assertNull(map.userPos);

        // A spot 40 m from my castle.
        LatLng here = GeoUtil.getMovedLatLng(mine(6).getPosition(), 40, 0);
        standAt(here);
        // The first fix places the marker, a range circle of userRange radius around it, and moves
        // the camera there.
        assertEquals(here, map.userPos.getPosition());
        assertEquals(GameRules.getInstance().userRange, map.userRange.getRadius(), 0);
        assertEquals(here, field(map.userRange, "center"));
        assertEquals(here, map.googleMap.getCameraPosition().target);

        // later fixes move the marker, not the camera
        LatLng there = GeoUtil.getMovedLatLng(here, 0, 30);
        // A second fix 30 m on moves the marker and circle, but the camera stays where the first
        // fix put it.
        standAt(there);
        assertEquals(there, map.userPos.getPosition());
        assertEquals(there, field(map.userRange, "center"));
        assertEquals(here, map.googleMap.getCameraPosition().target);

        LocationSingleton location = LocationSingleton.getInstance();
        // The wait starts at 5 seconds; 2 seconds later 3 remain, and after 3 more the warning is
        // gone.
        assertEquals("Stay in range for 5 more seconds.", location.getInRangeWarning(here).toString());
        pass(2);
        assertEquals("Stay in range for 3 more seconds.", location.getInRangeWarning(here).toString());
        pass(3);
        assertNull(location.getInRangeWarning(here));
        // A point 200 m from the last fix is outside the 100 m range; 199 to 201 allows for
        // rounding.
        assertTrue(location.getInRangeWarning(GeoUtil.getMovedLatLng(there, 0, 200)).toString()
                .matches("Too far away: (199|200|201) m, you must be within 100 m\\."));

        // a step out of range starts the wait again
        standAt(GeoUtil.getMovedLatLng(here, 300, 0));
        standAt(there);
        assertEquals("Stay in range for 5 more seconds.", location.getInRangeWarning(here).toString());
    }

    @Test
    public void centringTheGameOnMePutsMyCastleWhereIStand() {
        MainActivity activity = LocalGameScreen.openLocalGame();
        MapFragment map = LocalGameScreen.map(activity);
        LatLng here = new LatLng(48.2082, 16.3738);
        standAt(here);
        // Tapping my own position marker opens the user-position dialog.
        map.onMarkerClick(map.userPos);
        LocalGameScreen.settle();
        assertEquals(R.id.userPosDialog, destination(activity));

        // The action is found by the start of its title.
        LocalGameScreen.tapAction(activity, R.id.userposActions, "Center my game board here");
        assertEquals(R.id.mapsFragment, destination(activity));
        Building castle = mine(6);
        LocalGameScreen.assertNear(here, castle.getPosition());
        assertEquals(castle.getPosition(), map.buildingMarkers.get(castle.getId()).getPosition());
        assertTrue(game().isOnBoard(here));
        // the tutorial moves on from centring to building
        assertEquals(Arrays.asList(TutorialMission.get(TutorialMission.BUILD_BUILDING)), game().getActiveTutorials());
        // One tutorial box for the one tutorial now active.
        assertEquals(1, map.tutorialBox.getChildCount());
    }
}
