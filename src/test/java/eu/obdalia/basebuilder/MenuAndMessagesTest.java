package eu.obdalia.basebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class MenuAndMessagesTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        Preferences.setBooleanUserPreference(RuntimeEnvironment.getApplication(), "ui", Constants.INTRO_MAIN, true);
        activity = TestApp.start();
    }

    int current() {
        return activity.navController.getCurrentDestination().getId();
    }

    /** Job 2: each icon opens its dialog from the main screen; while a dialog is up, icons do nothing. */
    @Test
    public void menuIconsOpenTheirDialogsOnlyFromTheMainScreen() {
        int[] icons = {R.id.menuHof, R.id.menuChat, R.id.menuSupporter, R.id.menuSettings, R.id.menuAccount, R.id.menuInfo};
        int[] dialogs = {R.id.hallOfFameFragment, R.id.chatDialog, R.id.supporterDialog, R.id.settingsDialog, R.id.accountDialog, R.id.infoDialog};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(R.id.mainFragment, current());
            activity.findViewById(icons[i]).performClick();
            TestApp.settle();
            assertEquals(dialogs[i], current());
            // Another icon while this dialog is current: nothing stacks on top
            activity.findViewById(icons[(i + 1) % icons.length]).performClick();
            TestApp.settle();
            assertEquals(dialogs[i], current());
            activity.navController.popBackStack();
            TestApp.settle();
        }
    }

    /** Job 3: queued messages show one snackbar at a time, in order; dismissing one shows the next. */
    @Test
    public void messagesShowAsSnackbarsOneAtATimeInOrder() {
        DataManager dataManager = DataManager.getInstance();
        dataManager.addMessage(new DataManager.Message("first", Snackbar.LENGTH_INDEFINITE));
        dataManager.addMessage(new DataManager.Message("second", Snackbar.LENGTH_LONG));
        dataManager.addMessage(new DataManager.Message("third", Snackbar.LENGTH_SHORT));
        TestApp.settle();

        assertEquals("first", shownText());
        // Still first: the others wait however long it takes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("first", shownText());

        // its OK dismisses it
        TextView ok = activity.visibleSnackBar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("second", shownText());

        // A long one times out by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("second", shownText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("third", shownText());

        // Then the queue is empty
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(activity.visibleSnackBar);
        assertNull(dataManager.getFirstMessage());
    }

    String shownText() {
        return ((TextView) activity.visibleSnackBar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }
}
