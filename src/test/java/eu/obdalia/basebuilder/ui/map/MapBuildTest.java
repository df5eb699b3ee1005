/*
 * Robolectric tests of a local game's build mode. setUp opens a fresh game with its intro done
 * through LocalGameScreen. Each test stands near its own castle, opens build mode and picks a
 * spinner position, then pans the camera with look, because the spot under the camera is where the
 * building goes. The checks cover the warning text, whether the build button is enabled, the
 * blocked-area circles and preview lines, and what a build or a cancel leaves behind.
 */
package eu.obdalia.basebuilder.ui.map;

import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.click;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.game;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.mine;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.pass;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.standAt;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.lib.geoutil.GeoUtil;

@RunWith(RobolectricTestRunner.class)
public class MapBuildTest {
    /**
     * Set anew for each test by setUp.
     */
    MainActivity activity;
    MapFragment map;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        activity = LocalGameScreen.openLocalGame();
        map = LocalGameScreen.map(activity);
    }

    /** Pans the map: in build mode the spot under the camera is where the building goes. */
    void look(LatLng target) {
        // Keeps zoom 16 and only moves the target; settle lets the warning and button be worked
        // out again for the new spot.
        map.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(target).zoom(16).build()));
        LocalGameScreen.settle();
    }

    String warning() {
        // The warning line of the build panel, read from the fragment's root view.
        return text(map.rootView, R.id.buildWarning);
    }

    boolean buildEnabled() {
        return map.buildBuild.isEnabled();
    }

    @Test
    public void buildModeBuildsTheChosenTypeWhereTheCameraLooks() {
        LatLng castle = mine(6).getPosition();
        LatLng here = GeoUtil.getMovedLatLng(castle, 40, 0);
        // The first fix also centres the camera here, so this is the build spot; waiting 5 seconds
        // clears the in-range wait before the second fix.
        standAt(here);
        pass(5);
        standAt(here);

        click(activity, R.id.mapBuild);
        // Build mode hides the normal controls and shows the build panel.
        assertEquals(View.GONE, map.controlViews.getVisibility());
        assertEquals(View.VISIBLE, map.buildDialogish.getVisibility());
        // Without a type chosen there is a warning, and Build is disabled.
        assertEquals("Select a building type", warning());
        assertFalse(buildEnabled());

        Spinner types = map.buildTypeSpinner;
        // Six entries; the test expects position 1 to build the type that mine(1) finds later.
        assertEquals(6, types.getCount());
        types.setSelection(1);
        LocalGameScreen.settle();
        assertEquals("", warning());
        assertTrue(buildEnabled());
        // the spacing around each building is drawn while building
        assertEquals(game().getBuildingsAsArray().size(), map.blockedAreas.size());

        // The building goes where the camera looks, the panel closes and the blocked areas are
        // cleared.
        click(activity, R.id.buildBuild);
        Building mine = mine(1);
        LocalGameScreen.assertNear(here, mine.getPosition());
        assertEquals(View.VISIBLE, map.controlViews.getVisibility());
        assertEquals(View.GONE, map.buildDialogish.getVisibility());
        assertTrue(map.blockedAreas.isEmpty());
        assertEquals(mine.getPosition(), map.buildingMarkers.get(mine.getId()).getPosition());
        // Resource 0 shows 400 once the mine's cost is taken.
        assertEquals("400", text(map.rootView, R.id.mapRes0Text));
    }

    @Test
    public void buildWarningsForBoardSpacingCostAndRangeBlockTheBuild() {
        Building castle = mine(6);
        LatLng here = GeoUtil.getMovedLatLng(castle.getPosition(), 40, 0);
        standAt(here);
        click(activity, R.id.mapBuild);
        map.buildTypeSpinner.setSelection(1);
        LocalGameScreen.settle();

        // No wait has passed yet, so the range wait is the first warning.
        assertEquals("Stay in range for 5 more seconds.", warning());
        look(GeoUtil.getMovedLatLng(castle.getPosition(), -120, 0));
        assertTrue(warning(), warning().matches("Too far away: 1(59|60|61) m, you must be within 100 m\\."));
        // 5 m from the castle is inside its spacing.
        look(GeoUtil.getMovedLatLng(castle.getPosition(), 5, 0));
        assertEquals("To close to existing building", warning());
        look(GeoUtil.getMovedLatLng(game().getCurrentCenter(), 0, 2000));
        assertEquals("Outside game board", warning());
        // a vassal keeps the wider spacing from a castle
        map.buildTypeSpinner.setSelection(3);
        // At 60 m, position 3 still breaks the spacing, while position 1 at 40 m built without a
        // warning in the first test.
        look(GeoUtil.getMovedLatLng(castle.getPosition(), 60, 0));
        assertEquals("To close to existing building", warning());
        assertFalse(buildEnabled());

        map.buildTypeSpinner.setSelection(1);
        // Takes away resources so a position-1 building at an allowed spot can no longer be paid
        // for.
        game().getMe().removeResources(ResourceType.getSimpleBaseCost(0, 450));
        look(here);
        assertEquals("Out of material", warning());
        assertFalse(buildEnabled());
        // a tap on the dimmed button builds nothing, and leaves no preview lines
        assertFalse(map.possibleNewBuildingLines.isEmpty());
        map.buildBuild.performClick();
        assertNull(mine(1));
        assertTrue(map.possibleNewBuildingLines.isEmpty());

        // Cancel brings the controls back and clears the blocked areas.
        click(activity, R.id.buildCancel);
        assertEquals(View.VISIBLE, map.controlViews.getVisibility());
        assertTrue(map.blockedAreas.isEmpty());
    }
}
