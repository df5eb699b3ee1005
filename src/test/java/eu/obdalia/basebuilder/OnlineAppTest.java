/*
 * Exercises the app against a game server that TestApp.setUp starts on loopback, with the main
 * intro marked as shown so each start lands on the main screen. Tests drive the UI through
 * TestApp's click, menu and sign-in helpers, which settle the main looper and the network queue
 * after each step. State is then read back from the server's stored tokens, the shared
 * DataManager, preferences, the "NETWORK" and "MSG" log tags, and files in the app's storage.
 * Changing the SERVER_URL preference mid-test moves requests between servers, which lets a test
 * make one request fail and the next succeed, or lose a session.
 */
package eu.obdalia.basebuilder;

import static eu.obdalia.basebuilder.TestApp.click;
import static eu.obdalia.basebuilder.TestApp.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.basebuilder.server.GameServer;
import eu.obdalia.lib.preferences.Preferences;

/** The app's own dealings with the game server: rules, sign-in, account, failures, replies, token. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAppTest {

    /**
     * Set in setUp after TestApp.setUp, so it is always the current test's application.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        app = RuntimeEnvironment.getApplication();
        // Without this, TestApp.start would leave the intro dialog on top and the helpers would
        // find the wrong top view.
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
    }

    private static String text(MainActivity activity, int id) {
        // Looks the view up in the top destination, so it reads fields of the open dialog; an id
        // missing there fails with a NullPointerException.
        return ((TextView) top(activity).findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return top(activity).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void pointAt(String serverUrl) {
        // Only requests made after this call go to serverUrl; tests use it to switch between a
        // server that answers and one that does not.
        Preferences.setStringUserPreference(app, Constants.PREF_SETTINGS, Constants.SERVER_URL, serverUrl, true);
    }

    /** Types a message in the open chat dialog and sends it. */
    private static void say(MainActivity activity, String message) {
        ((TextView) top(activity).findViewById(R.id.chatChatText)).setText(message);
        // The click helper settles afterwards, so by the time it returns the chat request has
        // either finished or opened the fail dialog.
        click(activity, R.id.chatSubmit);
    }

    /** The chat lines shown, oldest first. */
    private static List<String> chat(MainActivity activity) {
        // Only rows the RecyclerView has laid out as children are read, each placed at its adapter
        // position.
        return TestApp.rows(top(activity).findViewById(R.id.chatList), R.id.eventTitle);
    }

    private String deviceId() {
        // The key under which the server stores this device's push token.
        return Preferences.getInstallationKey(app, Constants.PREF_DEVICE, Constants.DEVICE_KEY);
    }

    @Test
    public void rulesAreDownloadedOnResumeSavedAndUsedAtMostHourly() throws Exception {
        // A download is detected by this singleton being replaced, so the instance from before is
        // kept for comparison.
        GameRules before = GameRules.getInstance();
        // setup() runs create, start and resume, and the resume starts the first rules download.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits on the condition because the download finishes on the app's own threads, which a
        // single settle does not cover.
        TestApp.settleUntil(() -> GameRules.getInstance() != before);
        GameRules downloaded = GameRules.getInstance();
        assertNotSame(before, downloaded);
        File saved = new File(app.getFilesDir(), Constants.FILE_GAMERULES);
        // The saved file matches the bundled gamerules.json byte for byte, so the served rules are
        // written unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/gamerules.json")), Files.readAllBytes(saved.toPath()));

        // With the file deleted, any second download within the hour would show up by writing it
        // again.
        saved.delete();
        controller.pause().resume();
        TestApp.settle();
        // No download took place: the file is still absent and the same rules instance is in use.
        assertFalse(saved.exists());
        assertSame(downloaded, GameRules.getInstance());

        // An hour after the last download
        Preferences.setLongUserPreference(app, Constants.PREF_DEVICE, Constants.DEVICE_RULES_DOWNLOAD,
                System.currentTimeMillis() - 61 * 60 * 1000L);
        // DEVICE_RULES_DOWNLOAD is now 61 minutes old, past the hourly limit, so this resume
        // downloads again.
        controller.pause().resume();
        TestApp.settleUntil(saved::exists);
        assertNotSame(downloaded, GameRules.getInstance());
    }

    @Test
    public void signInLoadsMyAccountSendsTokenAndDeviceCheckAndSignOutOrCancelClearsIt() {
        // Sign-in goes through the account dialog; cancelling must leave it signed out, and only a
        // successful answer loads the account.
        MainActivity activity = TestApp.start();
        TestApp.menu(activity, R.id.menuAccount);
        click(activity, R.id.accountSignIn);
        // The sign-in activity is started for result under INTENT_SIGN_IN; answering
        // RESULT_CANCELED with no data must change nothing.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.INTENT_SIGN_IN, prompt.requestCode);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        TestApp.settle();
        assertTrue(shown(activity, R.id.accountSignIn));
        assertFalse(shown(activity, R.id.accountSignedIn));

        click(activity, R.id.accountSignIn);
        TestApp.answerSignIn(activity, "alice", "Alice");
        // The text holds the display name and the account's e-mail, built from the account id.
        assertEquals("Signed in as: \nAlice\nalice@example.org", text(activity, R.id.accountSignedIn));
        assertFalse(shown(activity, R.id.accountSignIn));
        // My account, loaded from the server: its name is in the username field
        assertEquals("Alice", text(activity, R.id.accountUsername));
        // Sign-in also sent the messaging library's current token for this device, and a
        // device_check.php request shows in the NETWORK log.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), GameServer.getFcmToken(deviceId()));
        assertTrue(ShadowLog.getLogsForTag("NETWORK").stream().anyMatch(log -> log.msg.contains("device_check.php")));

        // Sign-out clears both the app's own account (getMe returns null) and the sign-in
        // library's last account.
        click(activity, R.id.accountSignOut);
        assertTrue(shown(activity, R.id.accountSignIn));
        assertFalse(shown(activity, R.id.accountUsername));
        assertNull(DataManager.getInstance().getMe(activity));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void usernameIsSetInTheAccountDialog() {
        MainActivity activity = TestApp.start();
        // signIn closes the account dialog, so it is opened again here.
        TestApp.signIn(activity, "alice", "Alice");
        TestApp.menu(activity, R.id.menuAccount);
        View submit = top(activity).findViewById(R.id.accountUsernameSet);
        // The set button is disabled while the field holds the current name.
        assertFalse(submit.isEnabled());
        ((TextView) top(activity).findViewById(R.id.accountUsername)).setText(" Alicia ");
        assertTrue(submit.isEnabled());
        click(activity, R.id.accountUsernameSet);
        // The name the server now holds is written back into the field
        assertEquals("Alicia", text(activity, R.id.accountUsername));
        assertFalse(submit.isEnabled());
        assertEquals("Alicia", DataManager.getInstance().getMe(activity).getName());
        // TestApp.messages reads the "MSG" log, so exactly one snackbar message, a DONE for the
        // action, was queued.
        assertEquals(Arrays.asList("DONE: Set username"), TestApp.messages());
    }

    @Test
    public void failedActionOpensFailDialogWhereDismissDropsItAndRetrySendsItAgain() throws Exception {
        // The test relies on requests to the first start's URL failing while the second start's
        // URL answers.
        String stopped = GameServer.start();
        String running = GameServer.start();
        pointAt(running);
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        TestApp.menu(activity, R.id.menuChat);

        // The chat dialog is open; the next request fails and the fail dialog opens on top, naming
        // the action.
        pointAt(stopped);
        say(activity, "lost");
        assertEquals("Add chat message", text(activity, R.id.failDesc));
        // Dismiss drops the action and returns to the chat dialog; "lost" never appears in the
        // chat below.
        click(activity, R.id.failDismiss);
        assertEquals(R.id.chatDialog, activity.navController.getCurrentDestination().getId());

        say(activity, "kept");
        assertEquals("Add chat message", text(activity, R.id.failDesc));
        // Retry resends the same action once the server answers again, and the chat then shows
        // only "kept".
        pointAt(running);
        click(activity, R.id.failRetry);
        assertEquals(R.id.chatDialog, activity.navController.getCurrentDestination().getId());
        assertEquals(Arrays.asList("Alice: kept"), chat(activity));
    }

    @Test
    public void loginRequiredPromptsSignInThenRetriesAndAnExpiredSessionIsResent() throws Exception {
        MainActivity activity = TestApp.start();
        TestApp.menu(activity, R.id.menuChat);
        // Not signed in, so the message is not posted and a sign-in prompt is started instead; the
        // chat stays empty.
        say(activity, "hello");
        assertTrue(chat(activity).isEmpty());
        // Once sign-in succeeds, the held action is sent and the message appears.
        TestApp.answerSignIn(activity, "alice", "Alice");
        assertEquals(Arrays.asList("Alice: hello"), chat(activity));

        // The server restarts and no longer knows the session
        pointAt(GameServer.start());
        say(activity, "again");
        // Both additions report done with no fail dialog left open: the second one went through
        // even though the new server did not know the session.
        assertEquals(Arrays.asList("DONE: Add chat message", "DONE: Add chat message"), TestApp.messages());
        assertEquals(R.id.chatDialog, activity.navController.getCurrentDestination().getId());
    }

    @Test
    public void newPushTokenIsSentAtOnceAndSignInSendsTheTokenAtMostDaily() {
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, GameServer.getFcmToken(deviceId()));

        // A freshly built service's onNewToken sends the token at once, with no sign-in needed.
        Robolectric.buildService(BBFirebaseMessagingService.class).create().get().onNewToken("new-token");
        TestApp.settle();
        assertEquals("new-token", GameServer.getFcmToken(deviceId()));

        // A second sign-in within a day does not send the library's token, so the server keeps
        // "new-token".
        signInAgain(activity);
        assertEquals("new-token", GameServer.getFcmToken(deviceId()));
        // Moves the last-sent time 25 hours back, past the daily limit; commit writes it at once,
        // before the next sign-in reads it.
        app.getSharedPreferences(Constants.PREF_DEVICE, 0).edit()
                .putLong(Constants.DEVICE_FCM_SENT, System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        signInAgain(activity);
        // This sign-in sends the library's token again, replacing "new-token".
        assertEquals(token, GameServer.getFcmToken(deviceId()));
    }

    /**
     * Relies on sign-out bringing the sign-in button back into the open dialog before it is
     * clicked.
     */
    private static void signInAgain(MainActivity activity) {
        TestApp.menu(activity, R.id.menuAccount);
        click(activity, R.id.accountSignOut);
        click(activity, R.id.accountSignIn);
        TestApp.answerSignIn(activity, "alice", "Alice");
        click(activity, R.id.accountClose);
    }
}
