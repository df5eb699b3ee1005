/*
 * Receives Firebase Cloud Messaging pushes, hands their payload to DataManager on the main thread,
 * and turns the events inside into local notifications, each kind gated by a PREF_SETTINGS switch
 * that defaults to on. The payload is a JSON object under data key "d". In it, "ev1" carries a
 * game event, "fgu" an in-game event with its game id under "i", and "ch1" a chat message, and one
 * message can hold several of these. New tokens go to the game server through BBNetwork. The
 * static sendNotification is also used by AlarmReceiver for locally scheduled events.
 */
package eu.obdalia.basebuilder;

import static eu.obdalia.basebuilder.Constants.NOTIF_CHAT;
import static eu.obdalia.basebuilder.Constants.NOTIF_IN_GAME;
import static eu.obdalia.basebuilder.Constants.NOTIF_PENDING_GAMES;
import static eu.obdalia.basebuilder.Constants.NOTIF_PENDING_NEW;
import static eu.obdalia.basebuilder.Constants.PREF_SETTINGS;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.GameLite;
import eu.obdalia.basebuilder.data.User;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.DeviceSetFCMTokenAction;
import eu.obdalia.lib.preferences.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Channel ids; getChannelName maps each to a localized display name.
     */
    public static final String CHANNEL_PENDING = "pending";
    public static final String CHANNEL_INGAME = "ingame";
    public static final String CHANNEL_CHAT = "chat";

    /**
     * Fixed notification id for chat, so each new chat notification replaces the previous one.
     */
    public static final int CHANNEL_CHAT_ID = -1;

    private static final String TAG = "FCM-MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a data payload are ignored.
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject data = new JSONObject(remoteMessage.getData().get("d"));
                // handleData only queues the store on the main thread, so the getMe call below may
                // not yet see this payload's data.
                handleData(data);

                if (data.has("ev1")) {
                    BBEvent event = new BBEvent(data.getJSONObject("ev1"));

                    // Find game information, "evg" before "g" before "pg"
                    String jsonKey = null;
                    // Each later check overwrites the earlier one, which gives the
                    // evg-over-g-over-pg priority. For example, a payload with both "g" and "pg"
                    // uses "g".
                    if (data.has("pg"))
                        jsonKey = "pg";
                    if (data.has("g"))
                        jsonKey = "g";
                    if (data.has("evg"))
                        jsonKey = "evg";

                    GameLite game = null;
                    if (jsonKey != null) {
                        JSONArray jsonArray = data.getJSONArray(jsonKey);
                        // Only the first game in the array is looked at.
                        game = new GameLite(jsonArray.getJSONObject(0));
                    }

                    // Get current user
                    User me = DataManager.getInstance().getMe(getApplicationContext());

                    // For a game the user belongs to, NOTIF_PENDING_GAMES decides. For any other
                    // game, only PG_CREATED events are shown, under NOTIF_PENDING_NEW, and other
                    // events are dropped. Both paths post on CHANNEL_PENDING, with the event's
                    // game id as notification id.
                    if (game != null && game.isMember(me)) {
                        // This event is for a game the user is member of, the notification should appear then
                        if (Preferences.getBooleanUserPreference(getBaseContext(), PREF_SETTINGS, NOTIF_PENDING_GAMES, true)) {
                            sendNotification(getBaseContext(), CHANNEL_PENDING, event.getGameId(),
                                    event.getNotificationTitle(getApplicationContext()),
                                    event.getNotificationText(event.getGameId()));
                        }
                    } else {
                        // Check if the event is for new games (action 301)
                        if (event.getAction() == BBEvent.PG_CREATED) {
                            if (Preferences.getBooleanUserPreference(getBaseContext(), PREF_SETTINGS, NOTIF_PENDING_NEW, true)) {
                                sendNotification(getBaseContext(), CHANNEL_PENDING, event.getGameId(),
                                        event.getNotificationTitle(getApplicationContext()),
                                        event.getNotificationText(event.getGameId()));
                            }
                        }
                    }
                }

                if (data.has("fgu")) {
                    // The setting is checked before "fgu" is parsed, so while it is off that part
                    // of the payload is not read at all.
                    if (Preferences.getBooleanUserPreference(getBaseContext(), PREF_SETTINGS, NOTIF_IN_GAME, true)) {
                        JSONObject fgu = data.getJSONObject("fgu");
                        if (fgu.has("ev1")) {
                            BBEvent event = new BBEvent(fgu.getJSONObject("ev1"));

                            // The same game id serves as the notification id and as the input to
                            // the text.
                            int gameId = fgu.getInt("i");
                            sendNotification(getBaseContext(), CHANNEL_INGAME, fgu.getInt("i"),
                                    event.getNotificationTitle(getBaseContext()),
                                    event.getNotificationText(gameId));
                        }
                    }
                }

                if (data.has("ch1")) {
                    // This is the new chat notification
                    if (Preferences.getBooleanUserPreference(getBaseContext(), PREF_SETTINGS, NOTIF_CHAT, true)) {
                        BBEvent event = new BBEvent(data.getJSONObject("ch1"));
                        // Chat text is built with game id 0.
                        sendNotification(getBaseContext(), CHANNEL_CHAT, CHANNEL_CHAT_ID,
                                event.getNotificationTitle(getBaseContext()),
                                event.getNotificationText(0));
                    }
                }
            } catch (JSONException e) {
                // Any parse error becomes unchecked, with the raw data appended directly after the
                // message.
                throw new RuntimeException("Could not parse the received data" + remoteMessage.getData(), e);
            }
        }
    }

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        // Every token FCM issues is forwarded, including replacements.
        sendRegistrationToServer(token);
    }

    /**
     * Handle top-level data from a custom push notification.
     *
     * @param data JSON data from the custom push notification.
     */
    private void handleData(final JSONObject data) {
        // The lambda runs later on the main thread, so an exception thrown in addData surfaces
        // there, not in onMessageReceived.
        Handler handler = new Handler(getMainLooper());
        handler.post(() -> {
            try {
                DataManager.getInstance().addData(getApplicationContext(), data, true);
            } catch (JSONException e) {
                throw new RuntimeException("Could not handle the received data" + data.toString(), e);
            }
        });
    }

    /**
     * Sends the token to the game server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        BBNetwork network = BBNetwork.getInstance(getApplicationContext());

        // Hands the token to the shared BBNetwork instance as a DeviceSetFCMTokenAction.
        network.addAction(new DeviceSetFCMTokenAction(token));
    }

    /**
     * Create and show a simple notification.
     *
     * @param channelName Notification channel to post on.
     * @param notificationId ID of the notification.
     * @param title Notification title.
     * @param message Notification text.
     */
    public static void sendNotification(Context context, String channelName, int notificationId,
                                        CharSequence title, CharSequence message) {
        // Every notification opens MainActivity with the same intent and request code 0, so they
        // share one PendingIntent, which stays usable after a tap. CLEAR_TOP removes activities
        // above an existing MainActivity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // From API 26 the channel's sound applies and this setting is ignored.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelName)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, not its
            // importance. So calling this for every notification is cheap, and a language change
            // renames the channel.
            NotificationChannel channel = new NotificationChannel(channelName, getChannelName(channelName),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Maps a channel id to its name in the selected language through BBApplication; an unknown id
     * is returned unchanged. It needs BBApplication.getInstance to be non-null.
     */
    private static String getChannelName(String channelName) {
        BBApplication app = BBApplication.getInstance();
        if (channelName.equals(CHANNEL_PENDING))
            return app.getLocalizedString(R.string.notifChannelPending);
        if (channelName.equals(CHANNEL_INGAME))
            return app.getLocalizedString(R.string.notifChannelInGame);
        if (channelName.equals(CHANNEL_CHAT))
            return app.getLocalizedString(R.string.notifChannelChat);
        return channelName;
    }
}
