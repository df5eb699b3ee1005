/*
 * Raises the server's minimum version above this build before the activity starts, then expects
 * the start to land on the upgrade dialog with its info text. Clicking close must pop back to the
 * main fragment.
 */
package eu.obdalia.basebuilder.ui.upgradeclient;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.basebuilder.BuildConfig;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.server.GameServer;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class UpgradeClientDialogTest {

    /** Job 8, last part: a server that needs a newer client opens the upgrade dialog; close pops it. */
    @Test
    public void upgradeNeededOpensTheUpgradeDialogAndCloseReturns() throws Exception {
        TestApp.setUp();
        Preferences.setBooleanUserPreference(RuntimeEnvironment.getApplication(), "ui", Constants.INTRO_MAIN, true);
        // VERSION_CODE + 1 is the smallest value above this build's code; for a code of 12 it
        // gives 13. It is set before start() so that the minimum is already in place when the
        // activity starts.
        GameServer.setMinVersion(BuildConfig.VERSION_CODE + 1);

        MainActivity activity = TestApp.start();
        assertEquals(R.id.upgradeClientDialog, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals(activity.getString(R.string.upgradeClientInfo),
                ((TextView) TestApp.top(activity).findViewById(R.id.upgradeClientText)).getText().toString());

        TestApp.click(activity, R.id.upgradeClientClose);
        // The main fragment is the destination left after the upgrade dialog is popped.
        assertEquals(R.id.mainFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }
}
