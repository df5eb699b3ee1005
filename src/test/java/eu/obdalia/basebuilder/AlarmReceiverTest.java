/*
 * Checks the production-ready notifications. Coming events are stored as JSON strings in the
 * upcoming-notifications preference set, with one key per game id. AlarmReceiver reads them,
 * notifies the due ones, drops them, keeps the later ones and arms the alarm for the earliest one
 * left. The first test builds that state through the app by leaving the map with two orders. The
 * second test writes the strings itself and calls onReceive with the switch off. The JSON holds
 * times in seconds, while getCreated answers in milliseconds, as its comparisons with
 * System.currentTimeMillis show.
 */
package eu.obdalia.basebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.navigation.Navigation;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.BuildingType;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Job 34: leaving the map stores my coming production events and arms the alarm; when it
     * fires, the due one is notified on the in-game channel and the later one is kept and re-armed.
     */
    @Test
    public void leavingTheMapSchedulesProductionReadyNotifications() throws Exception {
        TestApp.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
        MainActivity activity = TestApp.start();
        DataManager.getInstance().setupNewLocalGame(new LatLng(0, 0), 2, 180, 1000, 1000);
        Game game = DataManager.getInstance().getActiveGame();
        game.setIdentifyIntroRun(true);
        BuildingType mine = GameRules.getInstance().getBuildingType(BuildingType.MINE);
        Building castle = game.getBuilding(1);
        // Two mines are built on either side of the castle, which is building 1. Their events then
        // differ only in when they come due.
        Building early = game.localBuildBuilding(castle.x + 30, castle.y, mine, game.getMe());
        Building late = game.localBuildBuilding(castle.x - 30, castle.y, mine, game.getMe());
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.action_mainFragment_to_mapsFragment);
        TestApp.settle();
        // Two orders; the early one comes due a few seconds after the map is left
        game.setBuildingAction(app, early, 20);
        game.setBuildingAction(app, late, 60);
        // Time moves forward by 20 minutes less 5 s. With orders of 20 and 60, the early event is
        // then due about 5 s ahead, and the stored events lie 40 minutes apart.
        game.skipTime(app, 20 * 60000 - 5000);
        // The map is left only after the skip, so the events it stores already carry the skipped
        // time.
        Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack();
        TestApp.settle();

        // Entries are keyed by the game id as text. A local game has a negative id, like the "-5",
        // "-7" and "-9" keys in the next test.
        String key = Integer.toString(game.getId());
        ArrayList<BBEvent> stored = AlarmReceiver.stringToEventList(
                Preferences.getStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, key, null));
        assertEquals(2, stored.size());
        long due = stored.get(0).getCreated();
        assertEquals(40 * 60000, stored.get(1).getCreated() - due, 2000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm runs on the elapsed-realtime clock, so the wall-clock due time becomes
        // elapsedRealtime + (due − currentTimeMillis). The 3 s slack covers the time spent since
        // storing.
        assertEquals(SystemClock.elapsedRealtime() + due - System.currentTimeMillis(), alarm.getTriggerAtMs(), 3000);

        // Waits in 100 ms steps, about 5 s in all, until the wall clock has passed the early
        // event, because only then does the receiver count it as due.
        while (System.currentTimeMillis() <= due) {
            Thread.sleep(100);
        }
        alarms.fireAlarm(alarm);
        TestApp.settle();

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification is expected, because the later event is still 40 minutes away.
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(BBFirebaseMessagingService.CHANNEL_INGAME, notification.getChannelId());
        // Title and text are compared through toString, so only the characters count and not the
        // CharSequence type.
        assertEquals(stored.get(0).getNotificationTitle(app).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(stored.get(0).getNotificationText(game.getId()).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The later one is kept and the alarm armed for it
        ArrayList<BBEvent> kept = AlarmReceiver.stringToEventList(
                Preferences.getStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, key, null));
        assertEquals(1, kept.size());
        assertEquals(stored.get(1).getCreated(), kept.get(0).getCreated());
        alarm = alarms.peekNextScheduledAlarm();
        // The alarm is re-armed for the kept event, with the same clock conversion as before.
        assertEquals(SystemClock.elapsedRealtime() + kept.get(0).getCreated() - System.currentTimeMillis(), alarm.getTriggerAtMs(), 3000);
    }

    /**
     * With the switch off nothing is notified, yet due events are dropped: a game with nothing
     * left loses its entry, and the alarm is armed for the earliest event left over all games.
     */
    @Test
    public void alarmWithTheSwitchOffDropsDueEventsAndArmsTheEarliestLeft() throws Exception {
        // Only the receiver runs here, with no activity. The three games below are written
        // straight into the set.
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setBooleanUserPreference(app, Constants.PREF_SETTINGS, Constants.NOTIF_PROD_READY, false);
        // Times are in seconds to match the stored format. Game -5 has only past events, -7 has
        // one past event and one 2 h ahead, and -9 has one 1 h ahead.
        long now = System.currentTimeMillis() / 1000;
        Preferences.setStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, "-5", events(now - 120, now - 60), true);
        Preferences.setStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, "-7", events(now - 60, now + 7200), true);
        Preferences.setStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, "-9", events(now + 3600), true);

        // The intent is built by hand, and onReceive is called directly as the fired alarm would
        // call it.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // A game whose events have all become due loses its key, instead of keeping an empty list.
        assertNull(Preferences.getStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, "-5", null));
        // The kept string must match the output of events() exactly, so the receiver writes the
        // events back in the same format.
        assertEquals(events(now + 7200), Preferences.getStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, "-7", null));
        assertEquals(events(now + 3600), Preferences.getStringUserPreference(app, Constants.PREF_UPCOMING_NOTIFICATIONS, "-9", null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // 3,600,000 ms is the event of game -9 an hour ahead. It is earlier than the one of game
        // -7, two hours ahead.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, alarm.getTriggerAtMs(), 3000);
    }

    /** Production-ready events as the map stores them, at these times in seconds. */
    static String events(long... times) {
        // A comma goes before every object except the first. The first is recognised because the
        // builder then holds only the opening bracket. With no times, the method returns "[]".
        StringBuilder json = new StringBuilder("[");
        for (long time : times) {
            json.append(json.length() > 1 ? "," : "").append("{\"i\":0,\"c\":").append(time)
                    .append(",\"ac\":12,\"ui\":0,\"bi\":3,\"bx\":30,\"by\":0,\"bt\":1}");
        }
        return json.append("]").toString();
    }
}
