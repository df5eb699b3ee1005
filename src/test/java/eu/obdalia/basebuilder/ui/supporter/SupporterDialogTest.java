package eu.obdalia.basebuilder.ui.supporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SupporterDialogTest {

    /**
     * Job 32: signed in, the dialog shows my status from my user's supporter time as it changes,
     * and the two buy buttons wait for the store's offers (the billing library answers unpaid here).
     */
    @Test
    public void statusFollowsMySupporterTimeAndBuyButtonsWaitForOffers() throws Exception {
        TestApp.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntent("anna", "anna@example.org", "Anna"));
        MainActivity activity = TestApp.start();
        activity.findViewById(R.id.menuSupporter).performClick();
        TestApp.settle();
        View dialog = TestApp.top(activity);

        // The legend takes the email of the signed-in account, not its display name.
        assertEquals("Status for anna@example.org", text(dialog, R.id.supporterStatusLegend));
        assertEquals(app.getString(R.string.supporterStateNo), text(dialog, R.id.supporterStatusText));
        // Each button shows its period, a line break, then the loading text.
        assertEquals("One month\nLoading...", text(dialog, R.id.supporterBuyMonthButton));
        assertEquals("One year\nLoading...", text(dialog, R.id.supporterBuyYearButton));
        assertFalse(dialog.findViewById(R.id.supporterBuyMonthButton).isEnabled());
        assertFalse(dialog.findViewById(R.id.supporterBuyYearButton).isEnabled());

        // My user (10, from my account) as the server sends it: a supporter for a day more, then no more
        long until = System.currentTimeMillis() / 1000 + 86400;
        // ts is in seconds: now/1000 + 86400 puts it one day ahead, and the expected text formats
        // it as new Date(until * 1000) in milliseconds.
        DataManager.getInstance().addData(app, new JSONObject("{\"u\":[{\"i\":10,\"n\":\"Anna\",\"tc\":1,\"tl\":1,\"ts\":" + until + "}]}"), false);
        assertEquals(app.getString(R.string.supporterStateYes, new Date(until * 1000)), text(dialog, R.id.supporterStatusText));
        // ts 1000 seconds is new Date(1000000) milliseconds, a time long past, so the status
        // switches to the past state.
        DataManager.getInstance().addData(app, new JSONObject("{\"u\":[{\"i\":10,\"n\":\"Anna\",\"tc\":1,\"tl\":1,\"ts\":1000}]}"), false);
        assertEquals(app.getString(R.string.supporterStatePast, new Date(1000000)), text(dialog, R.id.supporterStatusText));
    }

    /**
     * Buttons are TextViews too, so this also reads the buy-button labels; a missing id gives a
     * NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
