package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.JsonReader;
import android.util.JsonWriter;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The summary of a game, as the game lists hold it. Game extends it with the full game data.
 * Times are held in milliseconds and are in whole seconds in JSON, both from the server and on
 * disc.
 */
public class GameLite {
    /**
     * Production lengths in minutes. The first must stay at most 20, since the tutorial orders it
     * and then skips 20 minutes.
     */
    static final int[] PROD_OPTIONS = {5, 15, 30, 60, 180, 480, 1440};

    /**
     * Server games have positive ids, local games negative ones. 0 is used by the list tiles.
     */
    int id;
    /**
     * 1 normal, 2 ranked, 0 for local games, -1 and -2 for the "new local game" and "new online
     * game" tiles.
     */
    int type;
    public int sizeX;
    public int sizeY;
    int maxPlayers;
    int playMinutes;
    long start;
    long end;
    /**
     * The players' ids: the joined players of a pending game, the players of any other game. The
     * arrays below are parallel to it and set once the game has ended.
     */
    int[] userIds;
    int[] userVPs;
    int[] userPlaces;
    int[] userPercents;
    /** User id of the creator of an online game */
    int creator;
    boolean pending;
    boolean passwordProtected;

    public GameLite() {
    }

    public GameLite(int id, int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Reads the server format. Only "i" is required.
     */
    public GameLite(JSONObject json) throws JSONException {
        id = json.getInt("i");
        sizeX = 1000;
        sizeY = 1000;
        updateData(json);
    }

    /**
     * Reads a saved game file. Keys of the full game are skipped.
     */
    public GameLite(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!handleAttribute(reader, name)) {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * @return true when the key was one of GameLite's and its value was consumed
     */
    boolean handleAttribute(JsonReader reader, String name) throws IOException {
        if (name.equals("i")) {
            id = reader.nextInt();
        } else if (name.equals("t")) {
            type = reader.nextInt();
        } else if (name.equals("sx")) {
            sizeX = reader.nextInt();
        } else if (name.equals("sy")) {
            sizeY = reader.nextInt();
        } else if (name.equals("p")) {
            maxPlayers = reader.nextInt();
        } else if (name.equals("tm")) {
            playMinutes = reader.nextInt();
        } else if (name.equals("st")) {
            start = reader.nextLong() * 1000L;
        } else if (name.equals("et")) {
            end = reader.nextLong() * 1000L;
        } else if (name.equals("c")) {
            creator = reader.nextInt();
        } else if (name.equals("pe")) {
            pending = reader.nextBoolean();
        } else if (name.equals("pp")) {
            passwordProtected = reader.nextBoolean();
        } else if (name.equals("u")) {
            userIds = readIntArray(reader);
        } else if (name.equals("vp")) {
            userVPs = readIntArray(reader);
        } else if (name.equals("pl")) {
            userPlaces = readIntArray(reader);
        } else if (name.equals("pc")) {
            userPercents = readIntArray(reader);
        } else {
            return false;
        }
        return true;
    }

    private static int[] readIntArray(JsonReader reader) throws IOException {
        ArrayList<Integer> values = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            values.add(reader.nextInt());
        }
        reader.endArray();
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    private static void writeIntArray(JsonWriter writer, String name, int[] values)
            throws IOException {
        if (values == null) {
            return;
        }
        writer.name(name).beginArray();
        for (int value : values) {
            writer.value(value);
        }
        writer.endArray();
    }

    /**
     * Writes the keys handleAttribute reads, then those of writeJsonStreamExtra. The players are
     * taken from getUserIds, which Game answers from its users.
     */
    public void writeJsonStream(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("i").value(id);
        writer.name("t").value(type);
        writer.name("sx").value(sizeX);
        writer.name("sy").value(sizeY);
        writer.name("p").value(maxPlayers);
        writer.name("tm").value(playMinutes);
        writer.name("st").value(start / 1000L);
        writer.name("et").value(end / 1000L);
        if (creator != 0) writer.name("c").value(creator);
        if (pending) writer.name("pe").value(true);
        if (passwordProtected) writer.name("pp").value(true);
        writeIntArray(writer, "u", getUserIds());
        writeIntArray(writer, "vp", userVPs);
        writeIntArray(writer, "pl", userPlaces);
        writeIntArray(writer, "pc", userPercents);
        writeJsonStreamExtra(writer);
        writer.endObject();
    }

    public void writeJsonStreamExtra(JsonWriter writer) throws IOException {
    }

    /**
     * Applies the keys present in the partial data.
     *
     * @return true if any value changed
     */
    boolean updateData(JSONObject json) throws JSONException {
        boolean changed = false;
        if (json.has("t") && json.getInt("t") != type) {
            type = json.getInt("t");
            changed = true;
        }
        if (json.has("sx") && json.getInt("sx") != sizeX) {
            sizeX = json.getInt("sx");
            changed = true;
        }
        if (json.has("sy") && json.getInt("sy") != sizeY) {
            sizeY = json.getInt("sy");
            changed = true;
        }
        if (json.has("p") && json.getInt("p") != maxPlayers) {
            maxPlayers = json.getInt("p");
            changed = true;
        }
        if (json.has("tm") && json.getInt("tm") != playMinutes) {
            playMinutes = json.getInt("tm");
            changed = true;
        }
        if (json.has("st") && json.getLong("st") * 1000L != start) {
            start = json.getLong("st") * 1000L;
            changed = true;
        }
        if (json.has("et") && json.getLong("et") * 1000L != end) {
            end = json.getLong("et") * 1000L;
            changed = true;
        }
        if (json.has("c") && json.getInt("c") != creator) {
            creator = json.getInt("c");
            changed = true;
        }
        if (json.has("pe") && json.getBoolean("pe") != pending) {
            pending = json.getBoolean("pe");
            changed = true;
        }
        if (json.has("pp") && json.getBoolean("pp") != passwordProtected) {
            passwordProtected = json.getBoolean("pp");
            changed = true;
        }
        int[] values = changedArray(json, "u", userIds);
        changed |= values != userIds;
        userIds = values;
        values = changedArray(json, "vp", userVPs);
        changed |= values != userVPs;
        userVPs = values;
        values = changedArray(json, "pl", userPlaces);
        changed |= values != userPlaces;
        userPlaces = values;
        values = changedArray(json, "pc", userPercents);
        changed |= values != userPercents;
        userPercents = values;
        return changed;
    }

    /**
     * @return the array under the key when present and different from current, else current
     */
    private static int[] changedArray(JSONObject json, String key, int[] current) throws JSONException {
        if (!json.has(key)) {
            return current;
        }
        int[] values = Util.JSONArrayToInt(json.getJSONArray(key));
        return Arrays.equals(values, current) ? current : values;
    }

    public int getId() {
        return id;
    }

    /**
     * Game overrides this with the ids of its users.
     */
    public int[] getUserIds() {
        return userIds;
    }

    public boolean isLocalGame() {
        return id < 0;
    }

    public boolean isEnded() {
        return System.currentTimeMillis() > end;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    /**
     * False for the "new local game" and "new online game" tiles.
     */
    public boolean isRealGameType() {
        return type >= 0;
    }

    /*
     * Pending games. A null user (signed out) is never creator, member or joined.
     */

    public boolean isPending() {
        return pending;
    }

    public boolean isCreatedBy(User user) {
        return user != null && creator != 0 && user.id == creator;
    }

    public boolean hasJoined(User user) {
        return user != null && indexOf(userIds, user.id) >= 0;
    }

    public boolean isMember(User user) {
        return isCreatedBy(user) || hasJoined(user);
    }

    /**
     * True for a pending game with a free seat that the user is not in yet.
     */
    public boolean mayJoin(User user) {
        int joined = userIds == null ? 0 : userIds.length;
        return isPending() && !isMember(user) && joined < maxPlayers;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    private static int indexOf(int[] values, int value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /*
     * Production
     */

    /**
     * Production lengths in minutes offered for a building order: those that fit the play time,
     * and always at least the first two.
     */
    public ArrayList<Integer> getProdOptions() {
        ArrayList<Integer> options = new ArrayList<>();
        for (int option : PROD_OPTIONS) {
            if (options.size() < 2 || option <= playMinutes) {
                options.add(option);
            }
        }
        return options;
    }

    /**
     * What the given minutes of production yield: productionAmount per productionTime minutes.
     * 0 or fewer minutes yield 0 or less.
     */
    public int getProdResult(int minutes) {
        GameRules gameRules = GameRules.getInstance();
        return (int) ((long) minutes * gameRules.productionAmount / gameRules.productionTime);
    }

    /*
     * Texts
     */

    public CharSequence getTitle() {
        BBApplication app = BBApplication.getInstance();
        if (type == -1) {
            return app.getLocalizedString(R.string.gameNewLocal);
        }
        if (type == -2) {
            return app.getLocalizedString(R.string.gameNewOnline);
        }
        return getName();
    }

    public String getName() {
        return getName(id);
    }

    /**
     * Local games get the last four digits of their negative id as a number.
     */
    public static String getName(int gameId) {
        BBApplication app = BBApplication.getInstance();
        if (gameId < 0) {
            return app.getLocalizedString(R.string.gameNameLocal, -(gameId % 10000));
        }
        return app.getLocalizedString(R.string.gameName, gameId);
    }

    /**
     * One line for the game lists: the joined players of a pending game, the time left of a
     * running game or my place in an ended one. Null for the tiles.
     */
    public CharSequence getShortDescription(Context context) {
        if (!isRealGameType()) {
            return null;
        }
        BBApplication app = BBApplication.getInstance();
        if (isPending()) {
            return app.getLocalizedString(R.string.gamePlayersJoined,
                    userIds == null ? 0 : userIds.length, maxPlayers);
        }
        if (!isEnded()) {
            return getTimeRemainingFormatted(true);
        }
        int myIndex = -1;
        if (isLocalGame()) {
            // In a local game I am the first player
            myIndex = 0;
        } else {
            User me = DataManager.getInstance().getMe(context);
            if (me != null) {
                myIndex = indexOf(userIds, me.id);
            }
        }
        if (myIndex >= 0 && userPlaces != null && myIndex < userPlaces.length) {
            return app.getLocalizedString(R.string.scorePlace, userPlaces[myIndex]);
        }
        return app.getLocalizedString(R.string.eventGameEnded);
    }

    /**
     * Type, settings and times of the game, one per line.
     */
    public CharSequence getLongDescription() {
        BBApplication app = BBApplication.getInstance();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (isLocalGame()) {
            sb.append(app.getLocalizedString(R.string.gameTypeLocal));
        } else if (type == 2) {
            sb.append(app.getLocalizedString(R.string.gameTypeRanked));
        } else {
            sb.append(app.getLocalizedString(R.string.gameTypeNormal));
        }
        sb.append("\n").append(app.getLocalizedString(R.string.gameMaxPlayers)).append(": ")
                .append(Integer.toString(maxPlayers));
        sb.append("\n").append(app.getLocalizedString(R.string.gamePlayTime)).append(": ")
                .append(Util.formatMinutes(playMinutes));
        sb.append("\n").append(app.getLocalizedString(R.string.gameBoardSize)).append(": ")
                .append(formatSize(sizeX, sizeY));
        if (isPending() && start == 0) {
            sb.append("\n").append(app.getLocalizedString(R.string.gameStartWhenFull));
        } else {
            sb.append("\n").append(app.getLocalizedString(R.string.gameStartTime,
                    Util.getTimeFormatted(start)));
            if (end > 0) {
                sb.append("\n").append(app.getLocalizedString(R.string.gameEndTime,
                        Util.getTimeFormatted(end)));
            }
        }
        if (isPasswordProtected()) {
            sb.append("\n").append(app.getLocalizedString(R.string.gamePasswordProtected));
        }
        return sb;
    }

    public int getImage() {
        if (!isRealGameType()) {
            return R.drawable.add_building;
        }
        if (isPending()) {
            return R.drawable.event_game_started;
        }
        if (isEnded()) {
            return R.drawable.event_game_ended;
        }
        return R.drawable.building_castle;
    }

    /**
     * The time left until the end, rounded up to whole minutes, or the ended text.
     *
     * @param shortFormat true for the short units (1h 30m)
     */
    public CharSequence getTimeRemainingFormatted(boolean shortFormat) {
        BBApplication app = BBApplication.getInstance();
        long left = end - System.currentTimeMillis();
        if (left < 0) {
            return app.getLocalizedString(R.string.eventGameEnded);
        }
        int minutes = (int) ((left + 59999L) / 60000L);
        CharSequence time = shortFormat ? Util.formatMinutesShort(minutes) : Util.formatMinutes(minutes);
        return app.getLocalizedString(R.string.gameTimeLeft, time);
    }

    /**
     * Place, victory points and share of the area once the results are there, else the user's
     * own victory points.
     */
    public void appendUserScore(GameUser user, Context context, SpannableStringBuilder builder) {
        BBApplication app = BBApplication.getInstance();
        int index = indexOf(userIds, user.getId());
        if (index >= 0 && userVPs != null && userPlaces != null && userPercents != null) {
            builder.append(app.getLocalizedString(R.string.scorePlace, userPlaces[index]))
                    .append(", ")
                    .append(app.getLocalizedString(R.string.scoreVPs, userVPs[index]))
                    .append(", ")
                    .append(app.getLocalizedString(R.string.scoreShare, userPercents[index]));
        } else {
            builder.append(app.getLocalizedString(R.string.scoreVPs, user.getResourceAmount(ResourceType.VICTORY_POINT)));
        }
    }

    /**
     * The players' names separated by commas.
     */
    public void appendPlayersList(Context context, SpannableStringBuilder builder) {
        int[] ids = getUserIds();
        if (ids == null) {
            return;
        }
        DataManager dataManager = DataManager.getInstance();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(dataManager.getUsername(context, ids[i]));
        }
    }

    /**
     * Sizes are in metres, for example "1000 x 1000 m".
     */
    public static CharSequence formatSize(int sizeX, int sizeY) {
        return sizeX + " x " + sizeY + " m";
    }

    /**
     * Games are equal by id alone, whatever their type, so a GameLite(id, 0) finds the entry in a
     * list.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GameLite) {
            return id == ((GameLite) obj).id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
