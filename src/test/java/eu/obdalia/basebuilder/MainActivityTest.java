/*
 * Checks the intro on a fresh app. After the first start, the main screen shows its local-games
 * group while the intro dialog is the current destination. Ticking do-not-show and then closing
 * leaves the main screen current, and it stays current on a later start.
 */
package eu.obdalia.basebuilder;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
    }

    @Test
    public void firstStartShowsIntroOverMainScreenUntilDismissedForGood() {
        MainActivity activity = TestApp.start();
        View local = activity.findViewById(R.id.main_local);
        assertEquals("Local games", ((TextView) local.findViewById(R.id.main_group_title)).getText().toString());
        assertEquals(R.id.mainIntroDialog, activity.navController.getCurrentDestination().getId());

        // Ticked before closing; the second start below shows that this choice outlasts the
        // activity.
        TestApp.click(activity, R.id.mainIntroDoNotShow);
        TestApp.click(activity, R.id.mainIntroClose);
        assertEquals(R.id.mainFragment, activity.navController.getCurrentDestination().getId());

        // A new activity on the same application, so only what the first activity stored can keep
        // the intro away.
        MainActivity again = TestApp.start();
        assertEquals(R.id.mainFragment, again.navController.getCurrentDestination().getId());
    }
}
