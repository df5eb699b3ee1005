/*
 * Singleton that holds the client-side game state: the user's id, user profiles, summaries of
 * pending, active, archived and local games, full games, chat, statistics, hall of fame and a
 * queue of snackbar messages. Each collection is paired with a MutableLiveData<Long> that carries
 * only the time of its last change, so observers re-read the collection when it fires. Server JSON
 * enters through addData, which replaces or merges each collection depending on which keys are
 * present; most branches call setValue, so it must run on the main thread. Games are stored as
 * JSON files named "game"+id in a games folder under the app's files directory. loadGame records
 * the wanted game and then loadActiveGameFromDisc reads it on a worker thread; a game from disc or
 * the server becomes activeGame only if its id matches wantedActiveGame.
 */
package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.LoadFullGameAction;
import eu.obdalia.basebuilder.network.LoadUserAction;
import eu.obdalia.basebuilder.network.PlayUpdateAction;
import eu.obdalia.lib.preferences.Preferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    /**
     * Created eagerly when the class loads, and the constructor reads preferences through
     * BBApplication.getInstance(), so the application object must already exist by the first
     * access.
     */
    private static DataManager instance = new DataManager();
    private static final String GAMES_FOLDER = "games";

    /**
     * Id of the logged-in user, null until it is known; it is set from preferences or from the
     * "me" key in addData.
     */
    MutableLiveData<Integer> myId = new MutableLiveData<>();
    /**
     * Users received from the "u" key, keyed by id; getUser answers ids below localUsers.length
     * from localUsers and never looks those up here.
     */
    SparseArray<User> users = new SparseArray<>();
    MutableLiveData<Long> usersUpdated = new MutableLiveData<>();
    /**
     * Replaced wholesale by "pgs", which also appends a GameLite(0,-2) entry at the end, or merged
     * by "pg", which keeps any trailing entry that is not a real game last.
     */
    ArrayList<GameLite> pendingGames = new ArrayList<>();
    MutableLiveData<Long> pendingGamesUpdated = new MutableLiveData<>();
    ArrayList<GameLite> archivedGames = new ArrayList<>();
    MutableLiveData<Long> archivedGamesUpdated = new MutableLiveData<>();
    ArrayList<GameLite> activeGames= new ArrayList<>();
    MutableLiveData<Long> activeGamesUpdated = new MutableLiveData<>();
    /**
     * Rebuilt only by updateGameLitesFromDisc, which always ends the list with a GameLite(0,-1)
     * entry.
     */
    ArrayList<GameLite> localGames = new ArrayList<>();
    MutableLiveData<Long> localGamesUpdated = new MutableLiveData<>();
    /**
     * Full games that have been loaded from disc or received through "fg"; they are matched with
     * indexOf and contains, so Game's equality decides what counts as the same game.
     */
    ArrayList<Game> fullGames = new ArrayList<>();
    MutableLiveData<Long> fullGamesUpdated = new MutableLiveData<>();
    ArrayList<HofItem> hofList = new ArrayList<>();
    MutableLiveData<Long> hofListUpdated = new MutableLiveData<>();
    /**
     * Fires instead of applying an "fgu" update to the active game when addData is called with
     * skipHeavyGameUpdate set.
     */
    MutableLiveData<Long> activeGameNeedsUpdate = new MutableLiveData<>();
    Statistics statistics = new Statistics();
    MutableLiveData<Long> statisticsUpdated = new MutableLiveData<>();

    /**
     * The game last requested through loadGame. Readers copy it into a local before comparing,
     * because the worker thread in loadActiveGameFromDisc reads it while the main thread may
     * change it.
     */
    GameLite wantedActiveGame = null;
    private Game activeGame;

    /**
     * Chat events in arrival order; getLastChatMessageId takes the id of the last element, so
     * "ch1" only appends once a "chs" backlog is present.
     */
    ArrayList<BBEvent> chatMessages = new ArrayList<>();
    MutableLiveData<Long> chatMessagesUpdated = new MutableLiveData<>();

    /**
     * Fires after activeGame has been set to the wanted game, from addData or from the disc load.
     */
    MutableLiveData<Long> onWantedGameLoaded = new MutableLiveData<>();


    /** Built-in users for ids below 10 */
    private User[] localUsers = new User[]{new User(0,"(UNKNOWN)"),
            new User(1,"(You)"),
            new User(2,"Random AI-1"),
            new User(3,"Random AI-2"),
            new User(4,"Random AI-3"),
            new User(5,"Random AI-4"),
            new User(6,"Random AI-5"),
            new User(7,"Random AI-6"),
            new User(8,"Random AI-7"),
            new User(9,"Random AI-8")};

    /**
     * length holds a Snackbar duration such as Snackbar.LENGTH_SHORT.
     */
    public static class Message {
        public Message(CharSequence message, int length ) {
            this.message = message;
            this.length = length;
        }
        public CharSequence message;
        public int length;
    }
    /**
     * FIFO of messages to show; getFirstMessage peeks at the head, removeMessage drops a message
     * once it has been shown, and messageAdded fires on each add.
     */
    ArrayList<Message> messageQueue = new ArrayList<>();
    MutableLiveData<Long> messageAdded = new MutableLiveData<>();

    public DataManager() {
        // 0 means no stored user. postValue leaves myId.getValue() null until the main looper
        // runs, and getMe covers that gap by reading preferences again.
        int userId = Preferences.getIntUserPreference(BBApplication.getInstance(),Constants.PREF_DEVICE,Constants.USER_ID,0);
        if(userId > 0)
            myId.postValue(userId);
    }

    public static DataManager getInstance() {
        return instance;
    }

    public Game getActiveGame() {
        return activeGame;
    }

    /**
     * Replaces activeGame directly and leaves wantedActiveGame untouched.
     */
    public void setupNewLocalGame(LatLng center, int playersCount, int playMinutes, int sizeX, int sizeY) {
        activeGame = new Game(center, playersCount, playMinutes, sizeX, sizeY);
    }

    /**
     * Writes the game to "game"+id, replacing any previous file. The writer is closed in finally
     * even when serialisation fails, and IO errors are logged and reported but never reach the
     * caller.
     */
    public void saveActiveGameToDisc(Context context, Game game) {
        if(game == null)
            return;
        Log.d("DMIO","saveGameToDisc");
        try {
            JsonWriter writer = getJsonFileWriter(getGamesFolder(context),"game"+game.id);
            try {
                game.writeJsonStream(writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // The report is wrapped in its own try so that a failure inside Crashlytics cannot
            // escape from the save path.
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            }catch (Exception ex) { }
            Log.d("DMIO","saveGameToDisc failed",e);
        }
    }
    /** Loads the game from disc on a background thread and makes it the active game if it is still the wanted one. */
    public void loadActiveGameFromDisc(Context appContext, GameLite gameLite) {
        Log.d("DMIO", "loadGameFromDisc");

        // Runs off the main thread; everything it hands to LiveData goes through a main-looper
        // Handler.
        Runnable runnable = () -> {
                try {
                    JsonReader reader = getJsonFileReader(getGamesFolder(appContext),
                        "game" + gameLite.id);
                    Game game;
                    try {
                        game = new Game(reader);
                    } finally {
                        reader.close();
                    }

                    // If the user asked for another game, or cleared the request, while the file
                    // was being read, the loaded game is discarded without being cached.
                    if(!isWantedActiveGame(game))
                        return;

                    if(!fullGames.contains(game))
                        fullGames.add(game);

                    // Local games are advanced to the current time and then installed. Network
                    // games that are still active queue a PlayUpdateAction and return with
                    // activeGame unchanged; in addData, the "fg" and "fgu" branches are where a
                    // wanted game from the server becomes active.
                    if(game.isLocalGame())
                            game.updateTo(System.currentTimeMillis());
                    else if(isWantedActiveGame(game)) {
                            if(game.isActive()) {
                                BBNetwork.getInstance(appContext).addAction(new PlayUpdateAction(game)); //get the latest version of the game
                                return;
                            }
                            else if(!game.hasEndEvent()) {
                                BBNetwork.getInstance(appContext).addAction(new LoadFullGameAction(game));
                                return; //reload
                            }
                    }
                    // For example, if wantedActiveGame has id 7 and game 7 finishes loading,
                    // activeGame is set here and the signal is posted; if wanted changed to 9
                    // meanwhile, activeGame is still set but no signal is sent.
                    activeGame = game;
                    GameLite wanted = wantedActiveGame;
                    if(wanted != null && wanted.id == game.id) {
                        // Posted to the main looper because LiveData.setValue must be called on
                        // the main thread.
                        new Handler(appContext.getMainLooper())
                                .post(() -> onWantedGameLoaded.setValue(System.currentTimeMillis()));
                    }
                }
                catch(FileNotFoundException fnfex) {
                    if(gameLite.isLocalGame())
                        throw new RuntimeException("File not found when loading local game from disc",fnfex);
                    BBNetwork.getInstance(appContext).addAction(new LoadFullGameAction(gameLite));
                }
                catch (Exception e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }catch (Exception ex) { }
                    String errorMsg;
                    if(gameLite.isLocalGame()) {
                        errorMsg = "An error occured while loading the game.";
                    } else {
                        BBNetwork.getInstance(appContext).addAction(new LoadFullGameAction(gameLite));
                        errorMsg = "Failed loading the game from local storage, reloading from server";
                    }
                    new Handler(appContext.getMainLooper()).post(() -> {
                            DataManager.getInstance().addMessage(new Message(errorMsg, Snackbar.LENGTH_LONG));
                    });
                }
            };

        new Thread(runnable).start();
    }

    public LiveData<Long> getOnWantedGameLoaded() {
        return onWantedGameLoaded;
    }

    private static File getGamesFolder(Context context) {
        return getFolder(context, GAMES_FOLDER );
    }

    /**
     * Creates a single directory level under the app files directory when it is absent, so callers
     * can write into it straight away.
     */
    private static File getFolder(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if(!dir.exists())
            dir.mkdir();
        return dir;
    }

    /**
     * FileOutputStream truncates an existing file, so each save replaces the whole game rather
     * than appending to it.
     */
    private static JsonWriter getJsonFileWriter(File folder, String filename) throws IOException {
        return new JsonWriter(new OutputStreamWriter(
                new BufferedOutputStream(new FileOutputStream(new File(folder,filename))), "UTF-8"));
    }
    private static JsonReader getJsonFileReader(File folder, String filename) throws IOException {
        return getJsonFileReader(new File(folder,filename));
    }
    /**
     * Throws FileNotFoundException when the file is absent, which loadActiveGameFromDisc handles
     * apart from other errors.
     */
    private static JsonReader getJsonFileReader(File file) throws IOException {
        return new JsonReader(new InputStreamReader(
                new BufferedInputStream(new FileInputStream(file)), "UTF-8"));
    }

    /**
     * Logs the whole files directory tree with sizes, between tags that make it easy to filter in
     * logcat.
     */
    public static void dumpFolderContent(Context context) {
        Log.d("DISC", "<DISC>");
        context.fileList();
        dumpFolderContent(0, context.getFilesDir());
        Log.d("DISC", "</DISC>");
    }

    public static void dumpGamesFolderContent(Context context) {
        Log.d("DISC", "<GAMES>");
        context.fileList();
        dumpFolderContent(0, new File(context.getFilesDir(), GAMES_FOLDER ));
        Log.d("DISC", "</GAMES>");
    }
    /**
     * Recurses into subdirectories, indenting two spaces per level; for example, a file two
     * folders deep is logged with four leading spaces.
     */
    private static void dumpFolderContent(int level, File dir) {
        File[] list = dir.listFiles();
        for (File file : list) {
            String indent = "";
            for (int i = 0; i < level; i++) {
                indent = indent + "  ";
            }
            indent = indent + file.getName();
            Log.d("DISC", indent + " SIZE:" + file.length());
            if(file.isDirectory())
                dumpFolderContent(level+1, file);
        }
    }

    /**
     * Parses every file in the games folder as a GameLite and keeps only local games. A failure is
     * logged and reported to Crashlytics with the file name, size and first 256 characters, and an
     * empty file is deleted so it does not fail again on the next scan.
     */
    public void updateGameLitesFromDisc(Context context, boolean forceUpdate) {
        ArrayList<GameLite> games = new ArrayList<>();
        File dir = getGamesFolder(context);
        for (File file : dir.listFiles()) {
            try (JsonReader reader = getJsonFileReader(dir,file.getName())) {
                games.add(new GameLite(reader));
            } catch (Exception e) {
                try {
                    FirebaseCrashlytics.getInstance().setCustomKey("reading_file_name",file.getName());
                    FirebaseCrashlytics.getInstance().setCustomKey("reading_file_size",file.length());
                    try (BufferedReader reader2 = new BufferedReader(new FileReader(file))) {
                        char[] buffer = new char[256];
                        // A single read may fill fewer than 256 chars; the unfilled slots stay
                        // '\0' in the reported string.
                        reader2.read(buffer);
                        FirebaseCrashlytics.getInstance().setCustomKey("reading_file_content256",new String(buffer));
                    } catch (Exception ex) {
                    }
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                catch (Exception ex) { }
                Log.e("DMIO","Error loading game file: " + file.getName(),e);
                if(file.length() == 0)
                    file.delete();
            }
        }
        // Summaries of network games found on disc are parsed but not kept in any list here.
        localGames.clear();

            for(GameLite gameLite : games) {
                if(gameLite.isLocalGame())
                    localGames.add(gameLite);
            }
        localGames.add(new GameLite(0,-1));
        // postValue lets this scan run on any thread.
        localGamesUpdated.postValue(System.currentTimeMillis());
    }

    /**
     * Removes only the file; the in-memory lists are left as they are, and the delete result is
     * only logged.
     */
    public void deleteGame(Context context, GameLite gameLite) {
        File file = new File(getGamesFolder(context),"game"+gameLite.id);
        Log.d("FILE","Try to delete:" + file.getAbsolutePath());
        Log.d("FILE","Try to delete. Result:" + file.delete());

    }

    public void setActiveGame(Game game) {
        activeGame = game;
    }

    /**
     * Each key is handled independently in the order below. A JSONException aborts the remaining
     * keys but leaves the earlier ones applied.
     */
    public void addData(Context context, JSONObject json, boolean skipHeavyGameUpdate) throws JSONException {
        if(json.has("me")) {
            int newVal = json.getInt("me");
            // The id is persisted and published only when it differs from the current value, so
            // repeated "me" keys cause no extra notifications.
            if(myId.getValue() == null || myId.getValue() != newVal) {
                Preferences.setIntUserPreference(BBApplication.getInstance(),Constants.PREF_DEVICE,Constants.USER_ID,newVal);
                myId.setValue(newVal);
            }
        }
        if(json.has("u")) {
            JSONArray a = json.getJSONArray("u");
            for (int i = 0; i < a.length(); i++) {
                User r = new User(a.getJSONObject(i));
                // An incoming user replaces any user with the same id; usersUpdated fires once for
                // each user in the array.
                users.put(r.id, r);
                usersUpdated.setValue(System.currentTimeMillis());
            }
        }

        if(json.has("pgs")) {
            JSONArray gamesArray = json.getJSONArray("pgs");
            pendingGames.clear();
            for (int i = 0; i < gamesArray.length(); i++)
                pendingGames.add(new GameLite(gamesArray.getJSONObject(i)));
            pendingGames.add(new GameLite(0,-2));
            pendingGamesUpdated.setValue(System.currentTimeMillis());
        }
        else if(json.has("pg")) { //receive updates
            JSONArray gamesArray = json.getJSONArray("pg");
            for (int i = 0; i < gamesArray.length(); i++) {
                GameLite game = new GameLite(gamesArray.getJSONObject(i));
                int index = pendingGames.indexOf(game);
                if(index >= 0)
                    pendingGames.set(index,game);
                else {
                    //add at the end, but before a trailing list item that is not a real game
                    int listSize = pendingGames.size();
                    if(listSize > 0 && !pendingGames.get(listSize-1).isRealGameType()) //last is not a real game
                      listSize--;
                    pendingGames.add(listSize,game);
                }
            }
            pendingGamesUpdated.setValue(System.currentTimeMillis());
        }

        // Archived games only support full replacement and get no trailing entry.
        if(json.has("ags")) {
            JSONArray gamesArray = json.getJSONArray("ags");
            archivedGames.clear();
            for (int i = 0; i < gamesArray.length(); i++)
                archivedGames.add(new GameLite(gamesArray.getJSONObject(i)));
            archivedGamesUpdated.setValue(System.currentTimeMillis());
        }

        if(json.has("gs")) {
            JSONArray gamesArray = json.getJSONArray("gs");
            activeGames.clear();
            for (int i = 0; i < gamesArray.length(); i++)
                activeGames.add(new GameLite(gamesArray.getJSONObject(i)));
            activeGamesUpdated.setValue(System.currentTimeMillis());
        }
        else if(json.has("g")) { //receive updates
            JSONArray gamesArray = json.getJSONArray("g");
            for (int i = 0; i < gamesArray.length(); i++) {
                GameLite game = new GameLite(gamesArray.getJSONObject(i));
                int index = activeGames.indexOf(game);
                if(index >= 0)
                    activeGames.set(index,game);
                else
                    activeGames.add(game);
            }
            activeGamesUpdated.setValue(System.currentTimeMillis());
        }
        // Replaces the cached copy or adds it; if it is the wanted game, it becomes activeGame
        // straight away.
        if(json.has("fg")) {
            Game fullGame = new Game(json.getJSONObject("fg"));
            int index = fullGames.indexOf(fullGame);
            if(index >= 0)
                fullGames.set(index,fullGame);
            else
                fullGames.add(fullGame);
            fullGamesUpdated.setValue(System.currentTimeMillis());

            if(isWantedActiveGame(fullGame)) {
                activeGame = fullGame;
                onWantedGameLoaded.setValue(System.currentTimeMillis());
            }
        }
        // Updates apply only to games already in fullGames with the id in "i"; other ids are
        // ignored. With skipHeavyGameUpdate set, the data is not applied, and only the active game
        // raises activeGameNeedsUpdate.
        if(json.has("fgu")) {
            JSONObject gameUpdateJson = json.getJSONObject("fgu");
            int gameId = gameUpdateJson.getInt("i");
            for (Game game : fullGames) {
                if (gameId == game.id) {
                    if (skipHeavyGameUpdate) {
                        if(activeGame == game)
                          activeGameNeedsUpdate.setValue(System.currentTimeMillis());
                    }
                    else {
                        game.updateData(context, gameUpdateJson);
                        if (isWantedActiveGame(game)) {
                            activeGame = game;
                            onWantedGameLoaded.setValue(System.currentTimeMillis());
                        }
                    }
                }
            }
        }
        // Removal builds GameLite(gameId,0) as a probe, so it relies on GameLite equality matching
        // the listed entry. These branches use postValue, and actions other than the three listed
        // are ignored.
        if(json.has("ev1")) {
            BBEvent e = new BBEvent(json.getJSONObject("ev1"));
            switch(e.action) {
                case BBEvent.GAME_STARTED: {
                    pendingGames.remove(new GameLite(e.gameId,0));
                    pendingGamesUpdated.postValue(System.currentTimeMillis());
                    break;
                }
                case BBEvent.PG_REMOVED: {
                    pendingGames.remove(new GameLite(e.gameId,0));
                    pendingGamesUpdated.postValue(System.currentTimeMillis());
                    break;
                }
                case BBEvent.GAME_ENDED: {
                    activeGames.remove(new GameLite(e.gameId,0));
                    activeGamesUpdated.postValue(System.currentTimeMillis());
                    break;
                }
            }
        }
        // The backlog is merged with duplicates skipped; the signal fires even when nothing new
        // arrived.
        if(json.has("chs")) {
            JSONArray a = json.getJSONArray("chs");
            for (int i = 0; i < a.length(); i++) {
                BBEvent e = new BBEvent(a.getJSONObject(i));
                if(!chatMessages.contains(e))
                    chatMessages.add(e);
            }
            chatMessagesUpdated.setValue(System.currentTimeMillis());
        }
        if(json.has("ch1")) {
            // Without a backlog, a lone message would make getLastChatMessageId report its id even
            // though the earlier messages were never loaded.
            if(!chatMessages.isEmpty()) { //only incrementally update if we already have the backlog
                BBEvent e = new BBEvent(json.getJSONObject("ch1"));
                if (!chatMessages.contains(e)) {
                    chatMessages.add(e);
                    chatMessagesUpdated.setValue(System.currentTimeMillis());
                }
            }
        }

        if(json.has("stat")) {
            // Statistics merges the data itself; this only forwards it and signals.
            statistics.addData(json.getJSONObject("stat"));
            statisticsUpdated.setValue(System.currentTimeMillis());
        }

        if (json.has("hof")) {
            // The hall of fame is always replaced as a whole.
            hofList.clear();
            JSONArray a = json.getJSONArray("hof");
            for (int i = 0; i < a.length(); i++)
                hofList.add(new HofItem(a.getJSONObject(i)));
            hofListUpdated.setValue(System.currentTimeMillis());

        }
    }

    public LiveData<Long> getUsersUpdated() {
        return usersUpdated;
    }

    /**
     * Falls back to preferences when myId has no value yet, for example while a postValue is
     * pending. Returns null when no positive id is stored, or when getUser has not loaded the user
     * yet.
     */
    public User getMe(Context context) {
        Integer id = myId.getValue();
        if (id == null || id <= 0) {
            id = Preferences.getIntUserPreference(BBApplication.getInstance(), Constants.PREF_DEVICE, Constants.USER_ID, 0);
            if (id > 0)
                myId.postValue(id);
            else
                return null;
        }
        return getUser(context, id);
    }

    /**
     * Clears the user id in memory and in preferences, the full-game cache and the wanted game.
     * The other lists and activeGame are kept. It calls setValue, so it must run on the main
     * thread.
     */
    public void resetUserSpecificData() {
        myId.setValue(null);
        Preferences.setIntUserPreference(BBApplication.getInstance(),Constants.PREF_DEVICE,Constants.USER_ID,0);
        fullGames.clear();
        wantedActiveGame = null;
    }

    public ArrayList<GameLite> getArchivedGames() {
        return archivedGames;
    }

    public LiveData<Long> getArchivedGamesUpdated() { return archivedGamesUpdated; }

    public ArrayList<GameLite> getPendingGames() {
        return pendingGames;
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    public GameLite getPendingGame(int gameId) {
        if(pendingGames == null)
            return null;
        for(GameLite gl : pendingGames){
            if(gl.id == gameId)
            return gl;
        }
        return null;
    }

    public LiveData<Long> getPendingGamesUpdated() {
        return pendingGamesUpdated;
    }

    /**
     * A user whose supporterUntil lies in the future gets a coloured star; for "Ann" the span
     * covers positions 3 to 4, so only the star is coloured. A user who is not loaded yet shows as
     * an italic "user"+id while getUser queues a load; usersUpdated fires when the user arrives.
     */
    public CharSequence getUsername(Context context, int userId) {
        User user = getUser(context, userId);
        if(user != null) {
            if(user.supporterUntil > System.currentTimeMillis() ) {
                SpannableStringBuilder link = new SpannableStringBuilder(user.name);
                int s = link.length();
                link.append("\u2605");
                link.setSpan(new ForegroundColorSpan(0xFFCCCC00), s, link.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                return link;
            }
            else
                return user.name;
        }
        SpannableStringBuilder unknown = new SpannableStringBuilder("user"+userId);
        unknown.setSpan(new StyleSpan(Typeface.ITALIC), 0, unknown.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return unknown;
    }

    /**
     * @return null if no user was loaded yet
     */
    private User getUser(Context context, int userId) {
        // Id 0 is reported as an error but still resolved to localUsers[0].
        if(userId == 0)
           FirebaseCrashlytics.getInstance().recordException(new InvalidParameterException("getUser was called with 0"));
        if(userId < localUsers.length)
            return localUsers[userId];
        User user = users.get(userId);
        if(user != null)
            return user;
        // Every call that misses the cache queues another LoadUserAction.
        BBNetwork.getInstance(context).addAction(new LoadUserAction(userId));
        return null;
    }

    public ArrayList<GameLite> getActiveGames() {
        return activeGames;
    }

    public LiveData<Long> getActiveGamesUpdated() {
        return activeGamesUpdated;
    }

    public ArrayList<GameLite> getLocalGames() {
        return localGames;
    }

    public LiveData<Long> getLocalGamesUpdated() {
        return localGamesUpdated;
    }

    public void loadGame(Context context, GameLite gameLite) {
        // The wanted game is set before the load starts, so the worker thread's checks see it;
        // passing null only clears the request.
        wantedActiveGame = gameLite;
        if(gameLite != null) {
            loadActiveGameFromDisc(context,gameLite);
        }
    }

    public boolean isWantedActiveGame(GameLite gameLite) {
        GameLite wanted = wantedActiveGame;
        // Matches by id alone, so a new GameLite or Game instance for the same id counts as
        // wanted.
        return wanted != null && gameLite != null && wanted.id == gameLite.id;
    }

    public void resetWantedActiveGame() {
        wantedActiveGame = null;
    }

    public LiveData<Long> getMessageAdded() {
        return messageAdded;
    }

    public Message getFirstMessage() {
        Log.d("MSG", "Get first");
        if(messageQueue.isEmpty())
            return null;
        return messageQueue.get(0);
    }

    public void removeMessage(Message msg) {
        Log.d("MSG", "Remove:"+msg.message);
        messageQueue.remove(msg);
    }

    public void addMessage(Message msg) {
        Log.d("MSG", "Add:"+msg.message);
        messageQueue.add(msg);
        // setValue requires the main thread, which is why the worker thread in
        // loadActiveGameFromDisc posts its messages through a Handler.
        messageAdded.setValue(System.currentTimeMillis());
    }



    public LiveData<Long> getActiveGameNeedsUpdate() {
        return activeGameNeedsUpdate;
    }

    public ArrayList<BBEvent> getChatMessages() {
        return chatMessages;
    }

    public int getLastChatMessageId() {
        // Returns 0 when no chat has been loaded yet.
        return chatMessages.isEmpty() ? 0 : chatMessages.get(chatMessages.size()-1).id;
    }

    public LiveData<Long> getChatMessagesUpdated() {
        return chatMessagesUpdated;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public LiveData<Long> getStatisticsUpdated() {
        return statisticsUpdated;
    }

    /**
     * Searches active, pending, local and archived games in that order; the first match wins, so
     * an id present in several lists resolves to the earliest of them.
     */
    public GameLite getGameLite(Integer gameId) {
        if(gameId == null)
            return null;
        if(activeGames != null) {
            for(GameLite gl : activeGames) {
                if(gl.id == gameId)
                    return gl;
            }
        }
        if(pendingGames != null) {
            for(GameLite gl : pendingGames) {
                if(gl.id == gameId)
                    return gl;
            }
        }
        if(localGames != null) {
            for(GameLite gl : localGames) {
                if(gl.id == gameId)
                    return gl;
            }
        }
        if(archivedGames != null) {
            for(GameLite gl : archivedGames) {
                if(gl.id == gameId)
                    return gl;
            }
        }
        return null;
    }

    public ArrayList<HofItem> getHofList() {
        return hofList;
    }

    public LiveData<Long> getHofListUpdated() {
        return hofListUpdated;
    }

    public interface ActiveGameLoadedListener {
        void onWantedGameLoaded();
    }
}
