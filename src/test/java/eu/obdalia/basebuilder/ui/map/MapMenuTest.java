/*
 * Covers the map screen's tutorial cards, its game menu and the location permission flow on a
 * local game. LocalGameScreen's static helpers hold the shared steps: opening the game, standing
 * at a position, clicking, and reading destinations and action titles. Each test checks navigation
 * by destination id. It also checks the side effects in the game data, the stored game file, the
 * preferences, and the shadow activity's permission requests and started intents.
 */
package eu.obdalia.basebuilder.ui.map;

import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.click;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.destination;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.game;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.mine;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.standAt;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.tapAction;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.text;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MapMenuTest {

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
    }

    /**
     * Denies both fine and coarse location on Robolectric's shadow application, so for the rest of
     * that test the app sees location as not allowed.
     */
    static void denyLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void tutorialCardsPageThroughMarkReadAndLinkToTheLocationPermission() {
        MainActivity activity = LocalGameScreen.openLocalGame();
        ViewGroup cards = LocalGameScreen.map(activity).tutorialBox;
        // Six cards, each tagged UNREAD until read.
        assertEquals(6, cards.getChildCount());
        for (int i = 0; i < 6; i++)
            assertEquals(MapFragment.UNREAD, cards.getChildAt(i).getTag());

        cards.getChildAt(0).performClick();
        LocalGameScreen.settle();
        assertEquals(R.id.tutorialDialog, destination(activity));
        View dialog = TestApp.top(activity);
        assertEquals(activity.getString(R.string.tutGameTitle), text(dialog, R.id.tutorialTitle));
        assertEquals(View.GONE, dialog.findViewById(R.id.tutorialLocationPermission).getVisibility());
        click(activity, R.id.tutorialNext);
        // Pages after the first are matched by the end of the title only.
        assertTrue(text(dialog, R.id.tutorialTitle).endsWith(activity.getString(R.string.tutVPTitle)));
        click(activity, R.id.tutorialPrev);
        // Two steps back from page two end on page one, so a step back on the first page stays
        // there.
        click(activity, R.id.tutorialPrev);
        assertEquals(activity.getString(R.string.tutGameTitle), text(dialog, R.id.tutorialTitle));
        // closing marks the card shown then as read, and only that one
        click(activity, R.id.tutorialClose);
        assertEquals(R.id.mapsFragment, destination(activity));
        assertNull(cards.getChildAt(0).getTag());
        assertEquals(MapFragment.UNREAD, cards.getChildAt(1).getTag());

        // the "centre the game" card links to the permission dialog while location is not allowed
        denyLocation();
        // Index 5, the sixth card, is the "centre the game" one.
        cards.getChildAt(5).performClick();
        LocalGameScreen.settle();
        dialog = TestApp.top(activity);
        assertTrue(text(dialog, R.id.tutorialTitle).endsWith(activity.getString(R.string.tutCenterTitle)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tutorialLocationPermission).getVisibility());
        click(activity, R.id.tutorialLocationPermission);
        assertEquals(R.id.locationPermissionDialog, destination(activity));
    }

    @Test
    public void gameMenuScrollsToMeSkipsTimeAndOpensHelp() {
        MainActivity activity = LocalGameScreen.openLocalGame();
        MapFragment map = LocalGameScreen.map(activity);
        Game game = game();
        // The player stands at a point GeoUtil moves off mine 6's position with 40 and 0.
        LatLng here = GeoUtil.getMovedLatLng(mine(6).getPosition(), 40, 0);
        standAt(here);
        // The camera goes to the game's centre first, so the scroll to my position shows as a real
        // move.
        map.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(game.getCurrentCenter()).build()));

        click(activity, R.id.mapTitleBox);
        assertEquals(R.id.gameDialog, destination(activity));
        // Titles joined with "|", one after each title, the last included.
        assertEquals("Scroll to my position|Help|Skip 20 minutes|Skip 60 minutes|Skip 180 minutes|Delete game|Back to main menu|",
                titles(TestApp.top(activity).findViewById(R.id.gameActions)));
        tapAction(activity, R.id.gameActions, "Scroll to my position");
        assertEquals(R.id.mapsFragment, destination(activity));
        assertEquals(here, map.googleMap.getCameraPosition().target);

        long start = game.getStart(), end = game.getEnd();
        click(activity, R.id.mapTitleBox);
        tapAction(activity, R.id.gameActions, "Skip 60 minutes");
        assertEquals(R.id.mapsFragment, destination(activity));
        // Skipping moves both start and end 60 × 60,000 = 3,600,000 ms earlier, and the event box
        // reports it.
        assertEquals(3600000L, start - game.getStart());
        assertEquals(3600000L, end - game.getEnd());
        assertTrue(text(map.rootView, R.id.mapEventBox).contains("skipped 60 minutes"));

        click(activity, R.id.mapTitleBox);
        tapAction(activity, R.id.gameActions, "Help");
        assertEquals(R.id.tutorialDialog, destination(activity));
        assertEquals(activity.getString(R.string.tutGameTitle), text(TestApp.top(activity), R.id.tutorialTitle));
    }

    @Test
    public void gameMenuBackToMainKeepsTheGameAndDeleteRemovesItAfterConfirmation() {
        MainActivity activity = LocalGameScreen.openLocalGame();
        // The saved game lives at games/game<id> under the app's files directory.
        File file = new File(activity.getFilesDir(), "games/game" + game().getId());
        LatLng here = GeoUtil.getMovedLatLng(mine(6).getPosition(), 40, 0);
        standAt(here);
        click(activity, R.id.mapTitleBox);
        tapAction(activity, R.id.gameActions, "Back to main menu");
        assertEquals(R.id.mainFragment, destination(activity));
        // Going back to the main menu keeps the file.
        assertTrue(file.isFile());

        LocalGameScreen.tapLocalTile(activity, 0);
        click(activity, R.id.gameDetailsLoad);
        // Loading takes several settles, so up to 50 rounds are tried; if the map never opens, the
        // camera check that follows fails.
        for (int i = 0; i < 50 && destination(activity) != R.id.mapsFragment; i++)
            LocalGameScreen.settle();
        // my position is known: the map opens on me, not on the game's centre
        assertEquals(here, LocalGameScreen.map(activity).googleMap.getCameraPosition().target);
        click(activity, R.id.mapTitleBox);
        tapAction(activity, R.id.gameActions, "Delete game");
        assertEquals(R.id.confirmDeleteDialog, destination(activity));
        click(activity, R.id.confirm_delete_cancel);
        // Cancel goes back to the game menu and deletes nothing.
        assertEquals(R.id.gameDialog, destination(activity));
        assertTrue(file.isFile());

        tapAction(activity, R.id.gameActions, "Delete game");
        click(activity, R.id.confirm_delete_do);
        // Confirming deletes the file, clears the active game and returns to the main screen,
        // where local tile 0 now opens the new-game dialog.
        assertEquals(R.id.mainFragment, destination(activity));
        assertFalse(file.exists());
        assertNull(game());
        LocalGameScreen.tapLocalTile(activity, 0);
        assertEquals(R.id.newGameDialog, destination(activity));

        // closed, the screen's map model no longer listens to the data
        TestApp.screen.pause().stop().destroy();
        assertFalse(DataManager.getInstance().getActiveGameNeedsUpdate().hasObservers());
    }

    @Test
    public void supporterFindsSupporterSettingsInTheGameMenu() throws Exception {
        MainActivity activity = LocalGameScreen.openLocalGame();
        // A supporter date a month ahead: now in seconds plus 31 × 86,400.
        long aMonthOn = System.currentTimeMillis() / 1000 + 31 * 86400;
        DataManager.getInstance().addData(activity, new JSONObject(
                "{\"me\":10,\"u\":[{\"i\":10,\"n\":\"Sam\",\"tc\":1,\"tl\":1,\"ts\":" + aMonthOn + "}]}"), false);

        click(activity, R.id.mapTitleBox);
        // With that date set, the game menu has a "Supporter settings" row.
        tapAction(activity, R.id.gameActions, "Supporter settings");
        assertEquals(R.id.supporterSettingsDialog, destination(activity));
        CheckBox autoCollect = TestApp.top(activity).findViewById(R.id.automodeEnable);
        assertTrue(autoCollect.isChecked());
        autoCollect.performClick();
        // Read with default true, so false shows that the click stored the change.
        assertFalse(Preferences.getBooleanUserPreference(activity, Constants.PREF_SETTINGS, Constants.AUTOMODE_ENABLE, true));
    }

    @Test
    public void locationPermissionIsAskedThroughTheActivityAndADenialOffersTheAppSettings() {
        MainActivity activity = LocalGameScreen.startApp();
        denyLocation();
        // Location is denied before the new game is set up, so the permission dialog comes first.
        LocalGameScreen.newLocalGame(activity, 0, 4, 2);
        assertEquals(R.id.locationPermissionDialog, destination(activity));
        assertEquals("Allow location", text(TestApp.top(activity), R.id.locPermEnable));

        // "Allow location" returns to the map and asks, through the activity, for fine location
        // only, with INTENT_ENABLE_POSITIONING as the request code.
        click(activity, R.id.locPermEnable);
        assertEquals(R.id.mapsFragment, destination(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Constants.INTENT_ENABLE_POSITIONING, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // the person declines in the system prompt
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        LocalGameScreen.settle();
        View screen = activity.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.locPermWasDenied),
                text(screen, com.google.android.material.R.id.snackbar_text));
        // The snackbar's action starts an ACTION_APPLICATION_DETAILS_SETTINGS intent with a
        // package: URI for this app.
        View openSettings = screen.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Settings", ((android.widget.TextView) openSettings).getText().toString());
        openSettings.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
