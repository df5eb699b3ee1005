/*
 * Checks two paths by which game-server replies reach the user: a store purchase handed to the
 * server, and an action that fails with no data in the reply. RecordingBilling is put into the
 * application singleton by reflection, so the test can feed it a purchase and see which purchase
 * tokens get consumed. TestApp drives sign-in, menus and the message log, and setUp marks the main
 * intro as seen.
 */
package eu.obdalia.basebuilder.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.util.BBBilling;
import eu.obdalia.lib.preferences.Preferences;

/** The app's replies from the game server: a purchase handed over, an action status without data. */
@RunWith(RobolectricTestRunner.class)
public class BBNetworkTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        app = RuntimeEnvironment.getApplication();
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
    }

    /** The app's billing, which notes the purchases it asks the store to consume. */
    static class RecordingBilling extends BBBilling {
        /**
         * Purchase tokens in the order consumePurchase received them.
         */
        final List<String> consumed = new ArrayList<>();

        RecordingBilling(Application app) {
            super(app);
        }

        /** A purchase the store reports: handed to the app's own purchase path. */
        void purchased(Purchase purchase) {
            handlePurchase(purchase);
        }

        @Override
        public void consumePurchase(String purchaseToken) {
            // The token is recorded first, and then the inherited consumption runs so the app's
            // flow continues as usual.
            consumed.add(purchaseToken);
            super.consumePurchase(purchaseToken);
        }
    }

    @Test
    public void purchaseIsHandedToTheServerAndConsumed() throws Exception {
        RecordingBilling billing = new RecordingBilling(app);
        // The private billing field is swapped before TestApp.start, so the started app uses the
        // recording instance.
        Field field = BBApplication.class.getDeclaredField("billing");
        field.setAccessible(true);
        field.set(BBApplication.getInstance(), billing);
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        TestApp.menu(activity, R.id.menuSupporter);
        TextView status = TestApp.top(activity).findViewById(R.id.supporterStatusText);
        // Before any purchase, the supporter dialog reports no support.
        assertEquals("You are not a supporter.", status.getText().toString());

        // A store purchase with the token token-1, passed through the app's own purchase handling.
        billing.purchased(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"eu.obdalia.basebuilder\","
                + "\"productId\":\"supporter_month\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "signature"));
        TestApp.settle();
        // After settle the token has been consumed once and the status shows a supporter end. Only
        // the status's fixed 15-character start is compared, and exactly one success message is
        // logged.
        assertEquals(Arrays.asList("token-1"), billing.consumed);
        assertEquals("Supporter until", status.getText().toString().substring(0, 15));
        assertEquals(Arrays.asList("DONE: Handle purchase"), TestApp.messages());
    }

    @Test
    public void firstReplyWithAnActionStatusAndNoDataIsShown() {
        // Signed in on an earlier run; the app's first reply is a failed leave, with no data
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntent("alice", "alice@example.org", "Alice"));
        // Leaving pending game 5 is the first action sent. Its reply holds a failure status and no
        // data, and it is still shown as a message.
        BBNetwork.getInstance(app).addAction(new PendingGameLeaveAction(5));
        TestApp.settle();
        assertEquals(Arrays.asList("FAILED: Leave a pending game: No longer existing"), TestApp.messages());
        // one that got no reply says so
        assertEquals("FAILED: Leave a pending game: No reply", new PendingGameLeaveAction(5).toShortMessage(app).message.toString());
    }
}
