/*
 * Checks that the hall of fame dialog loads players with their names and game counts. Two other
 * players create and join one pending game before the app starts, so each has one game and the
 * signed-in player has none. The dialog is opened from the menu after sign-in.
 */
package eu.obdalia.basebuilder.ui.halloffame;

import static eu.obdalia.basebuilder.TestApp.otherPlayer;
import static eu.obdalia.basebuilder.TestApp.top;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.lib.preferences.Preferences;

/** The hall of fame through the game-server stand-in (job 29). */
@RunWith(RobolectricTestRunner.class)
public class HallOfFameDialogTest {

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        Preferences.setBooleanUserPreference(RuntimeEnvironment.getApplication(), "ui", Constants.INTRO_MAIN, true);
    }

    @Test
    public void hallOfFameIsLoadedWithTheNamesResolved() throws Exception {
        otherPlayer("bob", "Bob", "pendinggame_create", "{\"t\":1,\"p\":2,\"tm\":60,\"s\":1000,\"so\":1,\"st\":0}");
        otherPlayer("carol", "Carol", "pendinggame_join", "{\"i\":1}");
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        TestApp.menu(activity, R.id.menuHof);

        RecyclerView list = top(activity).findViewById(R.id.hofList);
        // Rows come in this order with each player's game count as text, and the loading indicator
        // is hidden once the list is filled.
        assertEquals(Arrays.asList("Bob", "Carol", "Alice"), TestApp.rows(list, R.id.hofItemName));
        assertEquals(Arrays.asList("1", "1", "0"), TestApp.rows(list, R.id.hofItemGameCount));
        assertEquals(View.GONE, top(activity).findViewById(R.id.hofLoading).getVisibility());
    }
}
