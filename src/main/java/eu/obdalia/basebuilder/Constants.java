/*
 * Shared keys and fixed values: request codes, preference group names (the PREF_ fields), keys
 * used inside those groups, a file name and a few numeric limits. Notification, alarm, location
 * and language code in the app read these names, so renaming a string value orphans whatever was
 * stored under the old one.
 */
package eu.obdalia.basebuilder;

import android.content.pm.ActivityInfo;

public class Constants {
    public static final int INTENT_ENABLE_POSITIONING = 1002;
    public static final int INTENT_SIGN_IN = 1001;

    public static final String SCREEN_ORIENTATION = "screen_orientation";

    // Screen orientation values: sensor, portrait, landscape
    public static final int[] ROTATION_VALUES = {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    };


    public static String PREF_DEVICE = "device";
    public static String PREF_SETTINGS = "settings";

    public static String DEVICE_CHECK = "check";
    public static String DEVICE_FCM_SENT = "fcmSent";
    public static String DEVICE_RULES_DOWNLOAD = "gameRules";

    /**
     * A group holding one JSON event list per game-id key, read and rewritten by AlarmReceiver.
     */
    public static String PREF_UPCOMING_NOTIFICATIONS = "notifications";

    public static String MAIN_BOXES = "mainBoxes";

    public static String PREF_INTRO = "intro";
    public static String INTRO_LOBBY = "lobby";
    public static String INTRO_MAIN = "main";

    public static String LANGUAGE = "lang";
    /**
     * The null entry matches the unset language, for which BBApplication uses the default
     * device-locale resources.
     */
    public static String[] LANGUAGE_CODES = { null, "en", "sv", "de", "ru", "fr" };

    public static String USER_ID = "userId";

    public static String DEVICE_KEY = "deviceKey";

    public static int MAX_INFLUENCE_SQUARED = 40000;

    public static String AUTOMODE_ENABLE = "auto_enable";
    public static String AUTOMODE_COLLECT_FROM_CASTLE = "auto_castle";

    public static final String MAP_TYPE = "map_type";

    public static String FILE_GAMERULES = "gamerules.json";

    public static final String PREF_UI = "ui";

    /**
     * Keys in PREF_SETTINGS, each read with default true, so these notifications stay on until a
     * key is stored as false. NOTIF_PROD_READY gates the alarm-driven notifications in
     * AlarmReceiver.
     */
    public static String NOTIF_PENDING_GAMES = "pending";
    public static String NOTIF_PENDING_NEW = "pending_new";
    public static String NOTIF_CHAT = "chat";
    public static String NOTIF_IN_GAME = "inGame";
    public static String NOTIF_PROD_READY = "prod";

    /**
     * In PREF_SETTINGS: the game server's base URL and the rules download URL. Unset, the built-in
     * addresses are used.
     */
    public static String SERVER_URL = "serverUrl";
    public static String RULES_URL = "rulesUrl";
}
