/*
 * Opens the info dialog from the main screen and checks the version line and the four link
 * buttons. Each click should start a view intent. Robolectric keeps started intents in order and
 * getNextStartedActivity takes them one at a time, so each button is checked against its own
 * address.
 */
package eu.obdalia.basebuilder.ui.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogTest {

    /** Job 33: the info dialog shows the package's version and each link opens its address. */
    @Test
    public void infoShowsVersionAndOpensTheFourLinks() throws Exception {
        TestApp.setUp();
        Preferences.setBooleanUserPreference(RuntimeEnvironment.getApplication(), "ui", Constants.INTRO_MAIN, true);
        MainActivity activity = TestApp.start();
        // Clicked directly on the activity's view; settle then lets the dialog appear before it is
        // read.
        activity.findViewById(R.id.menuInfo).performClick();
        TestApp.settle();

        assertEquals("Version: 0.4.11 (62)",
                ((TextView) TestApp.top(activity).findViewById(R.id.infoVersionText)).getText().toString());

        // Buttons and expected addresses are paired by index.
        int[] buttons = {R.id.infoWebButton, R.id.infoDiscordButton, R.id.infoWikiButton, R.id.infoTranslateButton};
        String[] links = {"https://game-site.example/vassals/", "http://www.discord.gg/invite/nYFcxZM",
                "https://vassals.miraheze.org/wiki/", "https://game-site.example/va-tr/"};
        for (int i = 0; i < buttons.length; i++) {
            TestApp.click(activity, buttons[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(links[i], started.getDataString());
        }
    }
}
