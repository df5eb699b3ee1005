/*
 * Starts a local game, opens the map and checks that the game menu has no supporter settings
 * entry. It then adds a user record with a supporter time one hour ahead, after which the entry
 * opens the supporter settings dialog. Clicking both checkboxes must write false to the two
 * settings preferences, and close must return to the map. Reopening the dialog must show both
 * boxes unchecked, read back from the stored values.
 */
package eu.obdalia.basebuilder.ui.supportersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SupporterSettingsDialogTest {

    /**
     * Job 28: the game menu offers the supporter settings only to a supporter; the dialog writes
     * the two auto-collect switches the map reads, and shows them again.
     */
    @Test
    public void supporterSettingsFromTheGameMenuWriteTheAutoCollectSwitches() throws Exception {
        TestApp.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
        MainActivity activity = TestApp.start();
        DataManager dataManager = DataManager.getInstance();
        dataManager.setupNewLocalGame(new LatLng(0, 0), 2, 60, 1000, 1000);
        dataManager.getActiveGame().setIdentifyIntroRun(true);
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.action_mainFragment_to_mapsFragment);
        TestApp.settle();

        TestApp.click(activity, R.id.mapTitleBox);
        // menuEntry gives null when no entry matches, so this proves the entry is absent before
        // any supporter time arrives.
        assertNull(menuEntry(activity, app.getString(R.string.supportersettingsTitle)));
        // The menu is closed here and opened again below, after the user data has arrived.
        TestApp.click(activity, R.id.gameClose);

        // My user as the server sends it, a supporter for an hour more
        long until = System.currentTimeMillis() / 1000 + 3600;
        // Unlike the first record, this one carries "me":10 next to user 10, with ts now in
        // seconds plus 3600.
        dataManager.addData(app, new JSONObject("{\"me\":10,\"u\":[{\"i\":10,\"n\":\"Sam\",\"tc\":1,\"tl\":1,\"ts\":" + until + "}]}"), false);
        TestApp.click(activity, R.id.mapTitleBox);
        // Had the entry not appeared, menuEntry would return null and this click would fail with a
        // NullPointerException.
        menuEntry(activity, app.getString(R.string.supportersettingsTitle)).performClick();
        TestApp.settle();
        assertEquals(R.id.supporterSettingsDialog, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());

        TestApp.click(activity, R.id.automodeEnable);
        TestApp.click(activity, R.id.automodeCollectFromCastle);
        // The default passed is true, so false here means the dialog wrote false rather than the
        // key being absent.
        assertFalse(Preferences.getBooleanUserPreference(app, Constants.PREF_SETTINGS, Constants.AUTOMODE_ENABLE, true));
        assertFalse(Preferences.getBooleanUserPreference(app, Constants.PREF_SETTINGS, Constants.AUTOMODE_COLLECT_FROM_CASTLE, true));
        TestApp.click(activity, R.id.supportersettingsClose);
        // Close pops the dialog back to the map destination it was opened from.
        assertEquals(R.id.mapsFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());

        TestApp.click(activity, R.id.mapTitleBox);
        menuEntry(activity, app.getString(R.string.supportersettingsTitle)).performClick();
        TestApp.settle();
        // The dialog is fetched again from TestApp.top, so these checks read the new instance, not
        // the one clicked above.
        assertFalse(((CheckBox) TestApp.top(activity).findViewById(R.id.automodeEnable)).isChecked());
        assertFalse(((CheckBox) TestApp.top(activity).findViewById(R.id.automodeCollectFromCastle)).isChecked());
    }

    /** The game menu's entry with this title, or null. */
    static View menuEntry(MainActivity activity, String title) {
        // Only the direct children of gameActions in the topmost view are scanned, and the first
        // entry whose title text matches exactly is returned.
        ViewGroup list = TestApp.top(activity).findViewById(R.id.gameActions);
        for (int i = 0; i < list.getChildCount(); i++) {
            View entry = list.getChildAt(i);
            if (title.equals(((TextView) entry.findViewById(R.id.actionTitle)).getText().toString()))
                return entry;
        }
        return null;
    }
}
