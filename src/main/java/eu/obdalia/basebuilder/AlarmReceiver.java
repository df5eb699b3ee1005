/*
 * Runs when a scheduled alarm fires: it posts notifications for stored per-game events whose time
 * has passed, deletes them from storage and schedules the next alarm for the earliest event still
 * pending. Pending events live in the PREF_UPCOMING_NOTIFICATIONS preferences group, one key per
 * game id, each value a JSON array written by eventListToString and read back by
 * stringToEventList. getFirstEventTime scans the same store for the earliest time.
 * triggerNotificationAlarm turns a wall-clock time into an elapsed-realtime wake-up alarm and
 * cancels the matching earlier one first.
 */
package eu.obdalia.basebuilder;

import static eu.obdalia.basebuilder.Constants.NOTIF_PROD_READY;
import static eu.obdalia.basebuilder.Constants.PREF_SETTINGS;
import static eu.obdalia.basebuilder.Constants.PREF_UPCOMING_NOTIFICATIONS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.lib.preferences.Preferences;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Request code of the broadcast PendingIntent; setting and cancelling use the same code and
     * intent, so a cancel finds the alarm set earlier.
     */
    public static final int ALARM_REQUEST_CODE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An event is due when its getCreated time is strictly before this wall-clock time.
        long now = System.currentTimeMillis();

        // Reused for every game and cleared at the start of each key.
        ArrayList<BBEvent> nowEvents = new ArrayList<>();
        Map<String, ?> userPreferences = Preferences.getAllUserPreferences(context, PREF_UPCOMING_NOTIFICATIONS);

        // Long.MAX_VALUE means no event is pending; only an earlier event time replaces it.
        long nextTime = Long.MAX_VALUE;

        for (String key : userPreferences.keySet()) {
            try {
                // The key is the game id, which also becomes the notification id below.
                Integer gameId = Integer.parseInt(key);

                String value = (String) userPreferences.get(key);
                ArrayList<BBEvent> eventList = stringToEventList(value);

                // 1) Separate the events into upcoming events and the ones for now.
                nowEvents.clear();
                for (BBEvent event : eventList) {
                    if (event.getCreated() < now) {
                        nowEvents.add(event);
                    }
                }

                // 2) Notify the user for the "now" events
                if (Preferences.getBooleanUserPreference(context, PREF_SETTINGS, NOTIF_PROD_READY, true)) {
                    for (BBEvent event : nowEvents) {
                        // All due events of one game share the game id as notification id, so each
                        // replaces the one before and only the last stays visible.
                        BBFirebaseMessagingService.sendNotification(context, BBFirebaseMessagingService.CHANNEL_INGAME, gameId,
                                event.getNotificationTitle(context), event.getNotificationText(gameId));
                    }
                }

                // 3) Remove the triggered events from storage. They are the first ones, as each
                // list is sorted by time (removeAll would not do: BBEvent.equals compares ids, and
                // all these events have id 0).
                eventList.subList(0, nowEvents.size()).clear();
                // For example, with three stored events and two due, the clear leaves one. A list
                // emptied this way serializes to null.
                Preferences.setStringUserPreference(context, PREF_UPCOMING_NOTIFICATIONS, key,
                        eventListToString(eventList), false);

                // 4) Find the next event time
                if (!eventList.isEmpty() && eventList.get(0).getCreated() < nextTime) {
                    // Each list is sorted, so its first remaining entry is that game's earliest
                    // event.
                    nextTime = eventList.get(0).getCreated();
                }
            } catch (IOException e) {
                try {
                    // The report is wrapped so a failure in Crashlytics cannot hide the original
                    // error, which is then rethrown with the key.
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception e2) {
                    // Ignore
                }
                throw new RuntimeException("While handling notification for " + key, e);
            }
        }

        // With nothing left pending, no new alarm is set.
        if (nextTime < Long.MAX_VALUE) {
            // Passing the received intent back gives the new alarm the same PendingIntent as the
            // one that just fired.
            triggerNotificationAlarm(context, nextTime, intent);
        }
    }

    /**
     * Returns the earliest event time over all games, or Long.MAX_VALUE when none is stored. Only
     * index 0 of each list is checked, which relies on the lists being sorted.
     */
    public static long getFirstEventTime(Context context) {
        long result = Long.MAX_VALUE;

        Map<String, ?> userPreferences = Preferences.getAllUserPreferences(context, PREF_UPCOMING_NOTIFICATIONS);
        for (String key : userPreferences.keySet()) {
            try {
                String value = (String) userPreferences.get(key);
                ArrayList<BBEvent> eventList = stringToEventList(value);
                if (!eventList.isEmpty() && eventList.get(0).getCreated() < result) {
                    result = (eventList.get(0).getCreated());
                }
            } catch (IOException e) {
                throw new RuntimeException("While looking for first event for " + key, e);
            }
        }

        return result;
    }

    public static void triggerNotificationAlarm(Context context, long triggerTime, Intent intent) {
        // Delay from now. For example, a triggerTime 60,000 ms ahead with elapsedRealtime at
        // 1,000,000 gives triggerAtMillis 1,060,000. A past time gives a negative delay, and
        // AlarmManager then fires at once.
        long triggerAfter = triggerTime - System.currentTimeMillis();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // With flags 0, the same request code and an equivalent intent return the same
        // PendingIntent, which is what lets cancel clear the earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, 0);
        try {
            // Cancel any previous timer
            alarms.cancel(alarmIntent);
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e2) {
                // Ignore
            }
        }

        // Calculate time when the alarm fires in ELAPSED_REALTIME_WAKEUP terminology
        long triggerAtMillis = SystemClock.elapsedRealtime() + triggerAfter;

        // A one-shot alarm that wakes the device. From API 19, set may be delivered somewhat late.
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, alarmIntent);
    }

    /**
     * Returns null for a null or empty list, otherwise a JSON array of each event's
     * writeJsonStream output in list order. It is the inverse of stringToEventList.
     */
    public static String eventListToString(ArrayList<BBEvent> eventList) throws IOException {
        if (eventList == null || eventList.isEmpty()) {
            return null;
        }

        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);

        writer.beginArray();
        for (BBEvent event : eventList) {
            event.writeJsonStream(writer);
        }
        writer.endArray();

        return sw.toString();
    }

    /**
     * Null passes through as null. Any other input must be a top-level JSON array, and each
     * element becomes a BBEvent read from the stream. Malformed input throws.
     */
    public static ArrayList<BBEvent> stringToEventList(String string) throws IOException {
        if (string == null) {
            return null;
        }

        JsonReader reader = new JsonReader(new StringReader(string));
        ArrayList<BBEvent> eventList = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            eventList.add(new BBEvent(reader));
        }
        reader.endArray();

        return eventList;
    }
}
