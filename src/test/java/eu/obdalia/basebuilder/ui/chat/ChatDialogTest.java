/*
 * Drives the public chat dialog from start to finish. Another player's message is posted before
 * the app starts, then the signed-in player opens the chat from the menu. Sending a message also
 * brings in anything posted in the meantime, and lines reads the rows' titles so whole
 * conversations can be compared as lists.
 */
package eu.obdalia.basebuilder.ui.chat;

import static eu.obdalia.basebuilder.TestApp.otherPlayer;
import static eu.obdalia.basebuilder.TestApp.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.lib.preferences.Preferences;

/** The public chat through the game-server stand-in (job 30). */
@RunWith(RobolectricTestRunner.class)
public class ChatDialogTest {

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        Preferences.setBooleanUserPreference(RuntimeEnvironment.getApplication(), "ui", Constants.INTRO_MAIN, true);
    }

    /** The chat lines shown, oldest first. */
    private static List<String> lines(MainActivity activity) {
        // Collects the eventTitle text of each row in the chat list of the topmost dialog.
        return TestApp.rows(top(activity).findViewById(R.id.chatList), R.id.eventTitle);
    }

    @Test
    public void publicChatIsLoadedAndMyMessageSentWithWhatCameMeanwhile() throws Exception {
        otherPlayer("bob", "Bob", "chat_add", "{\"m\":\"hi all\",\"i\":0}");
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        TestApp.menu(activity, R.id.menuChat);
        assertEquals(Arrays.asList("Bob: hi all"), lines(activity));

        // Posted after the chat was loaded, so it shows only once the next send refreshes the
        // list.
        otherPlayer("carol", "Carol", "chat_add", "{\"m\":\"hey\",\"i\":0}");
        View submit = top(activity).findViewById(R.id.chatSubmit);
        ((TextView) top(activity).findViewById(R.id.chatChatText)).setText("  ");
        assertFalse(submit.isEnabled());
        ((TextView) top(activity).findViewById(R.id.chatChatText)).setText("hello");
        assertTrue(submit.isEnabled());
        TestApp.click(activity, R.id.chatSubmit);
        // The reply to the send lists the message posted meanwhile before the player's own, and
        // the input field is cleared.
        assertEquals(Arrays.asList("Bob: hi all", "Carol: hey", "Alice: hello"), lines(activity));
        assertEquals("", ((TextView) top(activity).findViewById(R.id.chatChatText)).getText().toString());
    }
}
