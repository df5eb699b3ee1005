/*
 * Opens the settings dialog from the main screen, and once from a map, and checks that each
 * control is stored in user preferences and also applied at once to the open screens. setUp sets
 * the main intro flag and starts the activity, which every test then drives through openSettings,
 * select and currentFragment.
 */
package eu.obdalia.basebuilder.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    Application app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        app = RuntimeEnvironment.getApplication();
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
        activity = TestApp.start();
    }

    /**
     * Job 31: the five notification switches are stored and shown again on the next opening; a
     * language is stored and the dialog's and the open main screen's texts change to it at once.
     */
    @Test
    public void notificationSwitchesAndLanguageAreStored() {
        // boxes and keys pair by index: clicking box i must store keys[i] as false.
        int[] boxes = {R.id.settingsNotifPending, R.id.settingsNotifPendingNew, R.id.settingsNotifInGame,
                R.id.settingsNotifProdReady, R.id.settingsNotifChat};
        String[] keys = {Constants.NOTIF_PENDING_GAMES, Constants.NOTIF_PENDING_NEW, Constants.NOTIF_IN_GAME,
                Constants.NOTIF_PROD_READY, Constants.NOTIF_CHAT};
        openSettings();
        for (int i = 0; i < boxes.length; i++) {
            TestApp.click(activity, boxes[i]);
            // Read with default true, so false shows that the click stored it.
            assertFalse(keys[i], Preferences.getBooleanUserPreference(app, Constants.PREF_SETTINGS, keys[i], true));
        }

        TextView localTitle = activity.findViewById(R.id.main_local).findViewById(R.id.main_group_title);
        TextView dialogTitle = TestApp.top(activity).findViewById(R.id.settingsTitle);
        // Spinner position 3 selects "de", and both the dialog and the main screen behind it
        // change their text without reopening.
        select(R.id.settingsLangSpinner, 3);
        assertEquals("de", BBApplication.getInstance().getSelectedLang());
        assertEquals("Einstellungen", dialogTitle.getText().toString());
        assertEquals("Lokale Spiele", localTitle.getText().toString());
        // Position 1 brings back English.
        select(R.id.settingsLangSpinner, 1);
        assertEquals("Settings", dialogTitle.getText().toString());
        assertEquals("Local games", localTitle.getText().toString());

        TestApp.click(activity, R.id.settingsClose);
        openSettings();
        // Reopened, the dialog reads the stored values back.
        for (int box : boxes) {
            assertFalse(((CheckBox) TestApp.top(activity).findViewById(box)).isChecked());
        }
        assertEquals(1, ((Spinner) TestApp.top(activity).findViewById(R.id.settingsLangSpinner)).getSelectedItemPosition());
    }

    /**
     * Job 31, opened from the map screen: the map type reaches the map at once and is stored where
     * the map reads it; the orientation is applied at once and at the next start.
     */
    @Test
    public void mapTypeAndOrientationApplyAtOnce() {
        // A two-player local game at (0, 0) is opened on the map first, so the settings dialog
        // sits over the map screen.
        DataManager.getInstance().setupNewLocalGame(new LatLng(0, 0), 2, 60, 1000, 1000);
        DataManager.getInstance().getActiveGame().setIdentifyIntroRun(true);
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.action_mainFragment_to_mapsFragment);
        TestApp.settle();
        // Taken before the dialog opens, while the map screen is the nav host's last child.
        Fragment mapScreen = currentFragment();
        openSettings();

        // Map spinner position 2 is stored as map_type 2 under "ui" and turns the shown map to
        // satellite.
        select(R.id.settingsMapSpinner, 2);
        assertEquals(2, Preferences.getIntUserPreference(app, "ui", "map_type", 0));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());

        select(R.id.settingsScreenSpinner, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // A freshly started activity also asks for landscape, so the choice is stored as well as
        // applied.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, TestApp.start().getRequestedOrientation());
    }

    Fragment currentFragment() {
        // The nav host's last child fragment, the one added most recently.
        java.util.List<Fragment> fragments = activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    void openSettings() {
        activity.findViewById(R.id.menuSettings).performClick();
        TestApp.settle();
        assertEquals(R.id.settingsDialog, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    void select(int spinnerId, int position) {
        ((Spinner) TestApp.top(activity).findViewById(spinnerId)).setSelection(position);
        TestApp.settle();
    }
}
