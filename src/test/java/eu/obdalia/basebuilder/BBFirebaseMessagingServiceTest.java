/*
 * Drives the push-message service directly under Robolectric. Each JSON payload goes in under the
 * "d" data key, and the result is checked in two places: the shared DataManager's pending-game
 * list and the shadowed NotificationManager. Every test starts from TestApp.setUp, which resets
 * the app's singletons and points the server setting at a locally started game server, and only
 * then builds the service. The first test then turns the four notification switches off and
 * replays the same payloads to show that nothing is posted. The second test checks that a new
 * token reaches the server under this device's installation key.
 */
package eu.obdalia.basebuilder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.server.GameServer;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class BBFirebaseMessagingServiceTest {

    Application app;
    BBFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is built, so the service sees the reset singletons and server
        // setting rather than whatever an earlier test left behind.
        TestApp.setUp();
        app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate; the tests then call its handlers directly instead
        // of going through any real push delivery.
        service = Robolectric.buildService(BBFirebaseMessagingService.class).create().get();
    }

    /**
     * Job 35: each push message's data is merged, and notified on its channel as the settings'
     * switches say: a pending game of mine, a new pending game, an in-game event, a chat message.
     */
    @Test
    public void pushMessagesAreMergedAndNotifiedPerSwitch() throws Exception {
        // Marks the main intro as already shown, so the start below ends on the main screen
        // instead of the intro dialog.
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
        // Records a signed-in account with the sign-in library before the app starts, so the start
        // below loads that account and the payloads can name this user.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.resultIntent("anna", "anna@example.org", "Anna"));
        TestApp.start(); // my account is user 10
        // Seconds since the epoch, the unit the payloads' "c" fields carry; the expected time text
        // converts it back by multiplying by 1000.
        long now = System.currentTimeMillis() / 1000;
        // There are four payloads. The first is pending game 5, whose user list includes this
        // user. The second is pending game 6, whose only user is its creator 12. The third is an
        // in-game event for game 7 under "fgu", and the fourth is a chat message under "ch1". The
        // expected titles below tie action codes 302, 301 and 12 to "joined", "created" and
        // "finished its work".
        String[] messages = {
                "{\"pg\":[" + pending(5, 11, "11,10") + "],\"ev1\":{\"i\":3,\"c\":" + now + ",\"ac\":302,\"ui\":11,\"uin\":\"Bo\",\"gi\":5}}",
                "{\"pg\":[" + pending(6, 12, "12") + "],\"ev1\":{\"i\":4,\"c\":" + now + ",\"ac\":301,\"ui\":12,\"uin\":\"Cy\",\"gi\":6}}",
                "{\"fgu\":{\"i\":7,\"ev1\":{\"i\":9,\"c\":" + now + ",\"ac\":12,\"bi\":2,\"bx\":0,\"by\":0,\"bt\":1}}}",
                "{\"ch1\":{\"i\":5,\"c\":" + now + ",\"ac\":200,\"ui\":12,\"uin\":\"Cy\",\"te\":\"hello\"}}"};
        // Each payload is the only entry of the data map, under the key "d".
        for (String message : messages) {
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("d", message)));
        }
        // Lets the work started by the four messages finish on the main looper and the network
        // queue before the list and notifications are read.
        TestApp.settle();

        // Games 5 and 6 come from the payloads, and the third entry is the new-game tile the list
        // keeps; game 5 is first.
        assertEquals(3, DataManager.getInstance().getPendingGames().size()); // 5, 6 and the "new game" tile
        assertEquals(5, DataManager.getInstance().getPendingGames().get(0).getId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // One notification per message, so none replaced another; their ids are the game ids 5, 6
        // and 7, and -1 for the public chat.
        assertEquals(4, notifications.size());
        // The expected text starts with the event time as 24-hour hours and minutes ("%tR") in the
        // default time zone, for example 14:05.
        String time = String.format("%1$tR", new java.util.Date(now * 1000));
        check(notifications.getNotification(5), BBFirebaseMessagingService.CHANNEL_PENDING, "Bo: joined the game", time + " Game 5");
        check(notifications.getNotification(6), BBFirebaseMessagingService.CHANNEL_PENDING, "Cy: created the game", time + " Game 6");
        check(notifications.getNotification(7), BBFirebaseMessagingService.CHANNEL_INGAME, "Mine finished its work", time + " Game 7");
        check(notifications.getNotification(-1), BBFirebaseMessagingService.CHANNEL_CHAT, "Cy: hello", time + " Public chat");
        // The pending channel is registered under the name from the app's notifChannelPending
        // string.
        assertEquals(app.getString(R.string.notifChannelPending),
                manager.getNotificationChannel(BBFirebaseMessagingService.CHANNEL_PENDING).getName().toString());
        // each opens the app, also after another was tapped
        notifications.getNotification(5).contentIntent.send();
        // send() fires each notification's PendingIntent as a tap would; one started activity is
        // then read and must be MainActivity.
        notifications.getNotification(6).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the four switches off nothing is notified
        manager.cancelAll();
        // cancelAll has already emptied the shadow's list. With the same payloads replayed, a
        // count of zero shows that with these four switches off none of the four kinds posts.
        for (String key : new String[]{Constants.NOTIF_PENDING_GAMES, Constants.NOTIF_PENDING_NEW, Constants.NOTIF_IN_GAME, Constants.NOTIF_CHAT}) {
            Preferences.setBooleanUserPreference(app, Constants.PREF_SETTINGS, key, false);
        }
        for (String message : messages) {
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("d", message)));
        }
        assertEquals(0, notifications.size());
    }

    /** Job 35: a new push token is sent to the server for this device. */
    @Test
    public void newTokenIsSentToTheServer() {
        // Calls the token callback directly, as the messaging library does when it issues a new
        // token.
        service.onNewToken("token-2");
        TestApp.settle();
        // The server keeps tokens per device, keyed by the installation key the app stores under
        // DEVICE_KEY in its device preferences.
        assertEquals("token-2", GameServer.getFcmToken(Preferences.getInstallationKey(app, Constants.PREF_DEVICE, Constants.DEVICE_KEY)));
    }

    /** A pending game as the server sends it. */
    static String pending(int id, int creator, String userIds) {
        // Builds one pending game's JSON with id "i", creator "c" and user ids "u"; userIds is
        // pasted raw into the array, so it must be a comma-separated list of numbers, and the
        // other fields are fixed.
        return "{\"i\":" + id + ",\"t\":1,\"sx\":1000,\"sy\":1000,\"p\":3,\"tm\":60,\"st\":0,\"et\":0,\"c\":" + creator
                + ",\"pe\":true,\"pp\":false,\"u\":[" + userIds + "]}";
    }

    /**
     * Compares channel id, title and text as strings; if a title or text extra is missing,
     * toString throws a NullPointerException instead of failing an assertion.
     */
    static void check(Notification notification, String channel, String title, String text) {
        assertEquals(channel, notification.getChannelId());
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
