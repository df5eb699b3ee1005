/*
 * Holds the full state of one game board (players, buildings, roads, events, missions and
 * territory scores) and carries out play on it. Actions such as building, collecting or attacking
 * check that the game is still active. In a local game they then change the state directly, record
 * an event, let the computer players act and notify observers through LiveData timestamps. In an
 * online game they only queue a network action, and updateData merges the server's reply. Board
 * positions are integer coordinates around (0, 0), converted through currentCenter and
 * currentBounds, and territory comes from influenceCache, which is dropped when buildings change
 * and rebuilt lazily.
 */
package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.LocationSingleton;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PlayAttackAction;
import eu.obdalia.basebuilder.network.PlayBuildAction;
import eu.obdalia.basebuilder.network.PlayChatAction;
import eu.obdalia.basebuilder.network.PlayClaimMissionAction;
import eu.obdalia.basebuilder.network.PlayCollectAction;
import eu.obdalia.basebuilder.network.PlayConnectAction;
import eu.obdalia.basebuilder.network.PlayConnectStartAction;
import eu.obdalia.basebuilder.network.PlayResearchAction;
import eu.obdalia.basebuilder.network.PlayResetActionAction;
import eu.obdalia.basebuilder.network.PlaySetActionAction;
import eu.obdalia.basebuilder.network.PlaySetCenterAction;
import eu.obdalia.basebuilder.network.PlayStealAction;
import eu.obdalia.basebuilder.network.PlayUpdateAction;
import eu.obdalia.lib.geoutil.GeoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole game data.
 * This is created locally or loaded when played online.
 */
public class Game extends GameLite {
    /**
     * Upper bound on players per board, matching the eight entries of PLAYER_COLORS that
     * getPlayerColor indexes by in-game id.
     */
    public final static int MAX_PLAYERS = 8;
    /**
     * Owner byte stored in influenceCache for a point on the map where no player's summed
     * influence reaches 1.0. It is the same value as the -1 that userId2inGameId returns for an
     * unknown user.
     */
    public final static byte NO_INFLUENCE = -1;
    /**
     * Owner byte for points outside the board rectangle or on a transparent pixel of the map
     * bitmap. These points are left out of the total when territory is counted.
     */
    public final static byte OUTSIDE = -2;

    /**
     * RGB values without an alpha byte, one per in-game id.
     */
    public final static int PLAYER_COLORS[] = {0x0000FF, 0x00AA00, 0x777700, 0x770077, 0x220088,
            0x006688, 0x008833, 0x880011};

    /**
     * Static, so the map bitmap is decoded once and shared by every Game instance in the process.
     */
    static Bitmap mapBitmapCache;

    final int PARTS = 25;
    /**
     * Last ids handed out by localCreateBuilding, createEvent and localConnectBuildings. Each is
     * pre-incremented, so the next new id is one above the stored value. Local games loaded from
     * JSON recompute them from the stored data.
     */
    int maxBuildingId;
    int maxEventId;
    int maxConnectionId;
    /**
     * One owner byte per board point, row-major with sizeX + 1 entries per row, holding an in-game
     * id, NO_INFLUENCE or OUTSIDE. Set to null whenever buildings change so that the next lookup
     * rebuilds it.
     */
    byte[] influenceCache;
    /**
     * The index in this list is the in-game id used for colours, influence and scores. In a local
     * game index 0 is the human player.
     */
    ArrayList<GameUser> users;
    /**
     * Keyed by building id. SparseArray keeps its keys sorted ascending, so keyAt(size - 1) is the
     * largest id.
     */
    SparseArray<Building> buildings;
    SparseArray<Connection> connections;
    ArrayList<BBEvent> events;
    ArrayList<BBMission> missions;
    ArrayList<TerritoryLogEvent> scores;
    boolean identifyIntroRun;
    ArrayList<TutorialMission> activeTutorials;

    /**
     * Tutorial ids, written and read only for local games under the keys tud and tur.
     */
    ArrayList<Integer> doneTutorials;
    ArrayList<Integer> readTutorials;

    /**
     * currentBounds is the box sizeX by sizeY board units around currentCenter. lngToX, latToY and
     * the LatLng influence lookup divide by its offset from the center, so both must be set before
     * any conversion.
     */
    LatLng currentCenter;
    LatLngBounds currentBounds;

    /**
     * Observers receive the time of the change. fullUpdate is used for changes to the set of
     * buildings or the board position, smallUpdate for lighter changes. setValue must be called on
     * the main thread.
     */
    MutableLiveData<Long> smallUpdate = new MutableLiveData<>();
    MutableLiveData<Long> fullUpdate = new MutableLiveData<>();
    MutableLiveData<Long> startConnectionUpdated = new MutableLiveData<>();
    MutableLiveData<Long> scoreUpdated = new MutableLiveData<>();

    /**
     * Filled lazily by getMyMissions and kept in step by updateData when a single mission is
     * replaced.
     */
    ArrayList<BBMission> myMissionsCache = null;

    public Game() {
    }

    /**
     * Reads the object written by writeJsonStream: each key goes to handleAttribute, and unknown
     * keys are skipped. Afterwards the board is placed at my stored center, or at (0, 0) for a
     * spectator. For local games the id counters are restored so new buildings, events and roads
     * continue the sequence. Unlike the other constructors, this one builds the influence cache
     * eagerly.
     */
    public Game(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!handleAttribute(reader, name)) {
                reader.skipValue();
            }
        }
        reader.endObject();
        GameUser user = getMe();
        if (user != null) {
            currentCenter = new LatLng(user.clat, user.clng);
        } else {
            currentCenter = new LatLng(0, 0);
        }
        setCurrentCenter(currentCenter);

        if (isLocalGame()) {
            activeTutorials = TutorialMission.getActive(this);

            // The last key of each SparseArray is its largest because keys are kept sorted.
            if (buildings != null && buildings.size() > 0) {
                maxBuildingId = buildings.keyAt(buildings.size() - 1);
            }
            if (events != null && events.size() > 0) {
                // Takes the id of the last stored event as the highest, which holds while events
                // are appended in id order.
                maxEventId = events.get(events.size() - 1).id;
            }
            if (connections != null && connections.size() > 0) {
                maxConnectionId = connections.keyAt(connections.size() - 1);
            }
        }
        setupInfluenceCache();
    }

    /**
     *
     * @param center - center postion of map
     * @param playersCount - number of players
     * @param playMinutes - length of game
     */
    public Game(LatLng center, int playersCount, int playMinutes, int sizeX, int sizeY) {
        this.maxPlayers = playersCount;
        this.playMinutes = playMinutes;

        // nextInt gives 0 to MAX_VALUE - 11, so the id lies between Integer.MIN_VALUE and -12 and
        // is always negative.
        this.id = new Random().nextInt(Integer.MAX_VALUE - 10) + Integer.MIN_VALUE;
        buildings = new SparseArray<>();
        connections = new SparseArray<>();
        users = new ArrayList<>();

        // Spread the start positions of the players evenly around a circle
        double startAngle = ThreadLocalRandom.current().nextDouble(0, 2.0 * Math.PI);
        // With four players and sizeX = sizeY = 1000 the radius is 250. A start angle of 0 gives
        // the first user (250, 0) and a castle at the negated point (-250, 0); each next player is
        // a quarter turn further on. Castles cost nothing and create no event. localCreateBuilding
        // skips setGameCenter here because currentCenter is still null, so the setCurrentCenter
        // call at the end positions every castle.
        for (byte i = 0; i < playersCount; i++) {
            int bx = (int) (sizeX / 4.0 * Math.cos(startAngle));
            int by = (int) (sizeY / 4.0 * Math.sin(startAngle));
            users.add(new GameUser((byte) (i + 1), bx, by));
            localCreateBuilding(-bx, -by, BuildingType.CASTLE, users.get(i));
            startAngle += 2.0 * Math.PI / playersCount;
        }
        // start and end are epoch milliseconds, and isActive compares the current time against
        // end.
        start = System.currentTimeMillis();
        end = start + 1000L * 60L * playMinutes; // playMinutes from now
        activeTutorials = TutorialMission.getActive(this);
        addEvent(createEvent(BBEvent.GAME_STARTED));
        // sizeX and sizeY are stored after the castles are placed but before localSetupMissions,
        // which passes sizeX * sizeY, and before setCurrentCenter, which derives currentBounds
        // from them. No influence cache is built here; the first lookup builds it.
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        localSetupMissions();
        setCurrentCenter(center);
    }

    /**
     * Builds a game from a server JSON object. The keys us, bu, co and ev must be present, or
     * getJSONArray throws JSONException. mi and sc are optional and leave missions or scores null
     * when absent, and a missing sx or sy defaults to 1000. The influence cache is left to the
     * first lookup.
     */
    public Game(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        sizeX = jsonObject.optInt("sx", 1000);
        sizeY = jsonObject.optInt("sy", 1000);
        JSONArray jsonArray = jsonObject.getJSONArray("us");
        users = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            users.add(new GameUser(jsonArray.getJSONObject(i)));
        }
        jsonArray = jsonObject.getJSONArray("bu");
        buildings = new SparseArray<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Building building = new Building(jsonArray.getJSONObject(i));
            buildings.put(building.id, building);
        }
        jsonArray = jsonObject.getJSONArray("co");
        connections = new SparseArray<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Connection connection = new Connection(jsonArray.getJSONObject(i));
            connections.put(connection.id, connection);
        }
        jsonArray = jsonObject.getJSONArray("ev");
        events = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            events.add(new BBEvent(jsonArray.getJSONObject(i)));
        }
        if (jsonObject.has("mi")) {
            jsonArray = jsonObject.getJSONArray("mi");
            missions = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                missions.add(new BBMission(jsonArray.getJSONObject(i)));
            }
        }
        if (jsonObject.has("sc")) {
            jsonArray = jsonObject.getJSONArray("sc");
            scores = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                scores.add(new TerritoryLogEvent(jsonArray.getJSONObject(i)));
            }
        }
        GameUser user = getMe();
        if (user != null) {
            currentCenter = new LatLng(user.clat, user.clng);
        } else {
            // A spectator has no stored center, so the device location is used, or (0, 0) if that
            // is unknown too.
            currentCenter = LocationSingleton.getInstance().getUserLatLng();
            if (currentCenter == null) {
                currentCenter = new LatLng(0, 0);
            }
        }

        setCurrentCenter(currentCenter);
    }

    @Override
    public void writeJsonStreamExtra(JsonWriter writer) throws IOException {
        writer.name("us").beginArray();
        for (GameUser user : users) {
            user.writeJsonStream(writer);
        }
        writer.endArray();
        writer.name("bu").beginArray();
        for (int i = 0; i < buildings.size(); i++) {
            buildings.valueAt(i).writeJsonStream(writer);
        }
        writer.endArray();
        writer.name("co").beginArray();
        for (int i = 0; i < connections.size(); i++) {
            connections.valueAt(i).writeJsonStream(writer);
        }
        writer.endArray();
        if (events != null) {
            writer.name("ev").beginArray();
            for (BBEvent event : events) {
                event.writeJsonStream(writer);
            }
            writer.endArray();
        }
        if (missions != null) {
            writer.name("mi").beginArray();
            for (BBMission mission : missions) {
                mission.writeJsonStream(writer);
            }
            writer.endArray();
        }
        if (scores != null) {
            writer.name("sc").beginArray();
            for (TerritoryLogEvent score : scores) {
                score.writeJsonStream(writer);
            }
            writer.endArray();
        }
        if (isLocalGame()) {
            writer.name("tui").value(identifyIntroRun);
            if (doneTutorials != null) {
                writer.name("tud").beginArray();
                for (int id : doneTutorials) {
                    writer.value(id);
                }
                writer.endArray();
            }
            if (readTutorials != null) {
                writer.name("tur").beginArray();
                for (int id : readTutorials) {
                    writer.value(id);
                }
                writer.endArray();
            }
        }
    }

    @Override
    boolean handleAttribute(JsonReader reader, String name) throws IOException {
        if (super.handleAttribute(reader, name)) {
            return true;
        }
        if (name.equals("us")) {
            reader.beginArray();
            users = new ArrayList<>();
            while (reader.hasNext()) {
                users.add(new GameUser(reader));
            }
            reader.endArray();
        } else if (name.equals("bu")) {
            reader.beginArray();
            buildings = new SparseArray<>();
            while (reader.hasNext()) {
                Building building = new Building(reader);
                buildings.put(building.id, building);
            }
            reader.endArray();
        } else if (name.equals("co")) {
            reader.beginArray();
            connections = new SparseArray<>();
            while (reader.hasNext()) {
                Connection connection = new Connection(reader);
                connections.put(connection.id, connection);
            }
            reader.endArray();
        } else if (name.equals("ev")) {
            reader.beginArray();
            events = new ArrayList<>();
            while (reader.hasNext()) {
                events.add(new BBEvent(reader));
            }
            reader.endArray();
        } else if (name.equals("mi")) {
            reader.beginArray();
            missions = new ArrayList<>();
            while (reader.hasNext()) {
                missions.add(new BBMission(reader));
            }
            reader.endArray();
        } else if (name.equals("sc")) {
            reader.beginArray();
            scores = new ArrayList<>();
            while (reader.hasNext()) {
                scores.add(new TerritoryLogEvent(reader));
            }
            reader.endArray();
        } else if (name.equals("tui")) {
            identifyIntroRun = reader.nextBoolean();
        } else if (name.equals("tud")) {
            reader.beginArray();
            doneTutorials = new ArrayList<>();
            while (reader.hasNext()) {
                doneTutorials.add(reader.nextInt());
            }
            reader.endArray();
        } else if (name.equals("tur")) {
            reader.beginArray();
            readTutorials = new ArrayList<>();
            while (reader.hasNext()) {
                readTutorials.add(reader.nextInt());
            }
            reader.endArray();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Update local data with partial data from server
     * @return true if anything was updated
     */
    public boolean updateData(Context context, JSONObject jsonObject) throws JSONException {
        // Merges a partial server reply key by key. Users are merged by id; bu and co replace
        // whole lists; bu1, bus, co1 and mi1 replace or add single entries; events and scores are
        // appended. newData marks changes that need a full redraw and smallUpdate marks lighter
        // ones. At the end at most one of the two observers is notified, and the full update wins.
        boolean newData = super.updateData(jsonObject);
        boolean bigUpdate = false;
        boolean smallUpdate = false;

        if (jsonObject.has("us")) {
            // Taken before merging so that a moved center can be detected. Requires currentCenter
            // to be set.
            LatLng lastCenter = getCurrentCenter();
            JSONArray jsonArray = jsonObject.getJSONArray("us");
            if (this.users == null) {
                this.users = new ArrayList<>();
            }
            // A user whose id is already known is updated in place on the existing GameUser
            // object. Only unknown ids are added to the list.
            for (int i = 0; i < jsonArray.length(); i++) {
                GameUser user = new GameUser(jsonArray.getJSONObject(i));
                GameUser oldUser = getGameUser(user.id);
                if (oldUser == null) {
                    this.users.add(user);
                } else {
                    oldUser.updateData(user);
                }
            }
            GameUser user = getMe();
            // A spectator, not among the users, keeps the current center.
            if (user != null)
                currentCenter = new LatLng(user.clat, user.clng);
            // A moved center for my user counts as a big update, so every building and connection
            // is repositioned by setCurrentCenter near the end.
            if (!lastCenter.equals(currentCenter)) {
                newData = true;
                bigUpdate = true;
            }
            smallUpdate = true;
        }
        if (jsonObject.has("bu")) { // The list of buildings
            JSONArray jsonArray = jsonObject.getJSONArray("bu");
            // The full list replaces the map. Each building gets the current center so its map
            // position exists before the connections below are placed from it.
            this.buildings = new SparseArray<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Building building = new Building(jsonArray.getJSONObject(i));
                building.setGameCenter(getCurrentCenter());
                this.buildings.put(building.id, building);
            }
            influenceCache = null; // Force a rebuild of the influence cache
            newData = true;
        }
        if (jsonObject.has("bu1")) {
            Building building = new Building(jsonObject.getJSONObject("bu1"));
            building.setGameCenter(getCurrentCenter());
            // Only a building whose id was not present before drops the influence cache and counts
            // as new data. Replacing a known building counts as a small update.
            boolean newBuilding = this.buildings.get(building.id) == null;
            this.buildings.put(building.id, building);
            if (newBuilding) {
                influenceCache = null; // Force a rebuild of the influence cache
                newData = true;
            } else {
                smallUpdate = true;
            }
        }
        // Short building records overwrite their entries without dropping the influence cache.
        if (jsonObject.has("bus")) { // The short version a list of buildings
            JSONArray buildArray = jsonObject.getJSONArray("bus");
            for (int i = 0; i < buildArray.length(); i++) {
                Building building = new Building(buildArray.getJSONObject(i));
                building.setGameCenter(getCurrentCenter());
                buildings.put(building.id, building);
                smallUpdate = true;
            }
        }
        if (jsonObject.has("ev1")) {
            BBEvent event = new BBEvent(jsonObject.getJSONObject("ev1"));
            // Events must arrive in id order. If the last local id is 41, event 42 is appended,
            // while event 44 means some were missed, so a full PlayUpdateAction is queued and
            // event 44 is not stored. The check needs events to be non-empty.
            if (events.get(events.size() - 1).id + 1 == event.id) {
                events.add(event);
            } else {
                // We have to do a whole update
                BBNetwork.getInstance(context).addAction(new PlayUpdateAction(this));
            }
            smallUpdate = true;
        }
        if (jsonObject.has("evs")) {
            JSONArray evsArray = jsonObject.getJSONArray("evs");
            for (int i = 0; i < evsArray.length(); i++) {
                BBEvent event = new BBEvent(evsArray.getJSONObject(i));
                // contains relies on BBEvent's equals to skip events already held.
                if (!events.contains(event)) {
                    events.add(event);
                }
            }
            smallUpdate = true;
        }
        if (jsonObject.has("scs")) {
            if (scores == null) {
                scores = new ArrayList<>();
            }
            JSONArray scsArray = jsonObject.getJSONArray("scs");
            for (int i = 0; i < scsArray.length(); i++) {
                scores.add(new TerritoryLogEvent(scsArray.getJSONObject(i)));
            }
            // Score entries notify their own observer and do not set smallUpdate.
            scoreUpdated.setValue(System.currentTimeMillis());
        }
        // Connections are handled after the building keys so that setPositions reads the buildings
        // from this same reply.
        if (jsonObject.has("co1")) { // A single connection
            Connection connection = new Connection(jsonObject.getJSONObject("co1"));
            connection.setPositions(buildings);
            connections.put(connection.id, connection);
            smallUpdate = true;
        }
        if (jsonObject.has("co")) { // The list of connections
            JSONArray connArray = jsonObject.getJSONArray("co");
            connections = new SparseArray<>();
            for (int i = 0; i < connArray.length(); i++) {
                Connection connection = new Connection(connArray.getJSONObject(i));
                connection.setPositions(buildings);
                connections.put(connection.id, connection);
            }
            smallUpdate = true;
        }
        if (jsonObject.has("mi1")) {
            BBMission mission = new BBMission(jsonObject.getJSONObject("mi1"));
            // A mission is only replaced, never added; unknown missions are ignored. The cached
            // list of my missions is updated at its own index so both lists hold the new object.
            if (missions != null && missions.contains(mission)) {
                missions.set(missions.indexOf(mission), mission);
                if (myMissionsCache != null && myMissionsCache.contains(mission)) {
                    myMissionsCache.set(myMissionsCache.indexOf(mission), mission);
                }
                smallUpdate = true;
            }
        }
        // Runs after all merges so the repositioning covers buildings and connections received in
        // this reply.
        if (bigUpdate) {
            setCurrentCenter(currentCenter);
        }
        if (newData) {
            fullUpdate.setValue(System.currentTimeMillis());
        } else if (smallUpdate) {
            this.smallUpdate.setValue(System.currentTimeMillis());
        }
        return newData || smallUpdate;
    }

    public LatLng getCurrentCenter() {
        return currentCenter;
    }

    /**
     * In a local game the board moves at once and observers get a full update. Online, a member of
     * an active game only sends the request, and the center changes when updateData later receives
     * the user's new center. Spectators, or anyone in an ended game, move the local view directly.
     * A null position is ignored.
     */
    public void setCenter(Context context, LatLng latLng) {
        if (latLng == null) {
            return;
        }
        if (isLocalGame()) {
            if (showTutorial()) {
                TutorialMission.setDoneIfActive(this, TutorialMission.CENTER_MAP);
            }

            // In a local game the board center is moved by the user's start offset from the
            // given position.
            GameUser user = getMe();
            // A start offset of 0 is treated as unset and replaced by -200 on that axis.
            int startX = user.startx != 0 ? user.startx : -200;
            int startY = user.starty != 0 ? user.starty : -200;
            LatLng center = GeoUtil.getMovedLatLng(latLng, startX, startY);

            setCurrentCenter(center);
            getMe().setCurrentCenter(center);
            triggerFullUpdate();
        } else {
            if (getMe() != null && isActive()) {
                BBNetwork.getInstance(context).addAction(new PlaySetCenterAction(this, latLng));
            } else {
                setCurrentCenter(latLng);
                triggerFullUpdate();
            }
        }
    }

    /**
     * Sets the center and re-derives everything that depends on it: each building's map position,
     * each connection's endpoints and currentBounds. It must run whenever the center or the board
     * size changes.
     */
    void setCurrentCenter(LatLng latLng) {
        currentCenter = latLng;
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                buildings.valueAt(i).setGameCenter(latLng);
            }
        }
        if (connections != null) {
            for (int i = 0; i < connections.size(); i++) {
                // If setPositions throws NullPointerException, the exception is reported and the
                // connection removed. The i-- is needed because removeAt shifts the next entry
                // into index i.
                try {
                    connections.valueAt(i).setPositions(buildings);
                } catch (NullPointerException e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception e2) {
                        // Do nothing
                    }
                    connections.removeAt(i);
                    i--;
                }
            }
        }
        // Half sizes are passed because the box reaches sizeX / 2 and sizeY / 2 in each direction
        // from the center.
        currentBounds = GeoUtil.getBoundingBox(latLng, sizeX / 2, sizeY / 2);
    }

    /**
     * Update observers based on new data
     */
    public void triggerFullUpdate() {
        this.fullUpdate.setValue(System.currentTimeMillis());
    }

    /**
     * Sets a string that describes the warning that the position compared to the type is incorrect.
     *
     * @return null if everything was ok
     */
    public CharSequence buildAtPosWarningMe(LatLng latLng, BuildingType type) {
        // Converts to board units around the current center, runs the board rules for me and then
        // the device location range check. The first warning found is returned.
        int x = lngToX(latLng.longitude);
        int y = latToY(latLng.latitude);
        CharSequence warning = buildAtPosWarning(getMe(), x, y, type);
        if (warning != null) {
            return warning;
        }
        return LocationSingleton.getInstance().getInRangeWarning(latLng);
    }

    /**
     * Sets a string that describes the warning that the position compared to the type is incorrect.
     *
     * @return null if everything was ok
     */
    public CharSequence buildAtPosWarning(GameUser forUser, int x, int y, BuildingType type) {
        // Checks run in a fixed order and the first failure is returned: building type, then board
        // and territory, then spacing, then cost. A point counts as the user's own when it has no
        // influence or the user's in-game id owns it.
        if (!type.isBuilding()) {
            return "Select a building type";
        }

        // Find enemy influenzed buildings
        byte playerId = getInfluenceOwner(x, y);
        if (playerId == OUTSIDE) {
            return "Outside game board";
        } else if (playerId != NO_INFLUENCE && playerId != userId2inGameId(forUser.getId())) {
            return "Enemy territory";
        }

        GameRules gameRules = GameRules.getInstance();
        // Distances are compared squared to avoid square roots. For example, if
        // buildingMinDistance were 30, minDist is 900, and an existing building 20 units away on
        // both axes gives 400 + 400 = 800, which is too close.
        final int minDist = gameRules.buildingMinDistance * gameRules.buildingMinDistance;
        final int minDistBig = gameRules.buildingMinDistanceBig * gameRules.buildingMinDistanceBig;

        // Find to close to other buildings.
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                Building b2 = buildings.valueAt(i);
                int dist = (b2.x - x) * (b2.x - x) + (b2.y - y) * (b2.y - y);
                // The larger spacing applies only when both the new type and the existing building
                // use it. The smaller one applies to every pair.
                if ((type.useBigDist() && b2.getType().useBigDist() && dist < minDistBig)
                        || dist < minDist) {
                    return "To close to existing building";
                }
            }
        }

        // Check that the user can afford the building
        if (!forUser.hasResources(type.buildCost())) {
            return "Out of material";
        }
        return null;
    }

    /**
     * Builds influenceCache when it was dropped. The range test keeps the index inside the array:
     * with sizeX = sizeY = 1000, (-500, -500) maps to 0 and (500, 500) to 1,002,000.
     */
    public byte getInfluenceOwner(int x, int y) {
        // Bounds are inclusive, so x runs from -sizeX / 2 to sizeX / 2, which is sizeX + 1
        // columns.
        if (x < -sizeX / 2 || x > sizeX / 2 || y < -sizeY / 2 || y > sizeY / 2) {
            return OUTSIDE;
        }
        return internalGetInfluenceOwner(x, y);
    }

    public Bitmap getMapBitmap() {
        // BitmapFactory returns null for data it cannot decode. That leaves the cache null, so a
        // later call tries again.
        if (mapBitmapCache == null) {
            try (InputStream in = BBApplication.getInstance()
                    .getResources().openRawResource(R.raw.map_roundisland)) {
                mapBitmapCache = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // Only closing can throw, after the bitmap is decoded
            }
        }
        return mapBitmapCache;
    }

    /**
     * @return the in game id with the most influence at the position, interpolated between the
     * four nearest points of the influence cache
     */
    public byte getInfluenceOwner(LatLng latLng) {
        // Converts the position to fractional board coordinates the same way lngToX and latToY do,
        // but keeps the fraction to place the point inside its grid cell. The four cell corners
        // are read in ring order (x, y), (x+1, y), (x+1, y+1), (x, y+1). So (i + 1) % 4 and (i +
        // 3) % 4 are the corners next to corner i, and (i + 2) % 4 is the opposite one.
        if (!currentBounds.contains(latLng)) {
            return OUTSIDE;
        }
        if (influenceCache == null) {
            setupInfluenceCache();
        }
        double dx0 = latLng.longitude - currentCenter.longitude;
        double dx1 = currentBounds.northeast.longitude - currentCenter.longitude;
        double dy0 = latLng.latitude - currentCenter.latitude;
        double dy1 = currentBounds.northeast.latitude - currentCenter.latitude;

        // These are on the playingfield coordinated (around 0,0)
        double posX = (sizeX / 2) * dx0 / dx1;
        double posY = (sizeY / 2) * dy0 / dy1;
        // Math.floor keeps distX and distY in [0, 1) for negative positions too: posX = -0.3 gives
        // nearX = -1 and distX = 0.7.
        int nearX = (int) Math.floor(posX);
        int nearY = (int) Math.floor(posY);
        double distX = posX - nearX;
        double distY = posY - nearY;
        byte[] neighbours = new byte[4];
        neighbours[0] = influenceCache[nearX + sizeX / 2 + (nearY + sizeY / 2) * (sizeX + 1)];
        neighbours[1] = influenceCache[nearX + 1 + sizeX / 2 + (nearY + sizeY / 2) * (sizeX + 1)];
        neighbours[2] = influenceCache[nearX + 1 + sizeX / 2 + (nearY + 1 + sizeY / 2) * (sizeX + 1)];
        neighbours[3] = influenceCache[nearX + sizeX / 2 + (nearY + 1 + sizeY / 2) * (sizeX + 1)];

        // Diagonal distances used to find the closest neighbour point
        double distPos[] = new double[2];
        // distPos[0] <= 0.5 puts the point in the triangle nearest corner 0, and >= 1.5 in the
        // triangle nearest corner 2. distPos[1] does the same along the other diagonal for corners
        // 1 and 3. In these corner triangles the corner's owner is returned directly.
        distPos[0] = (distX + distY);
        distPos[1] = (1.0 - distX + distY);

        // Identify dominating influence
        int activePosIx = 0;
        if (distPos[0] <= 0.5) {
            return neighbours[0];
        } else if (distPos[0] >= 1.5) {
            return neighbours[2];
        } else if (distPos[1] <= 0.5) {
            return neighbours[1];
        } else if (distPos[1] >= 1.5) {
            return neighbours[3];
        } else {
            // In the central diamond the quadrant's corner is chosen: distX > 0.5 selects corner
            // 1, and distY > 0.5 then maps 0 to 3 and 1 to 2 through the xor. The chosen corner
            // loses only when it differs from both neighbours, those neighbours agree, and it also
            // differs from the opposite corner. Example: distX 0.6, distY 0.2 and owners [2, 5, 2,
            // 2] select corner 1 with owner 5 but return 2.
            if (distX > 0.5) {
                activePosIx = 1;
            }
            if (distY > 0.5) {
                activePosIx = (activePosIx ^ 1) + 2;
            }
            if (neighbours[activePosIx] != neighbours[(activePosIx + 1) % 4]) {
                if (neighbours[activePosIx] != neighbours[(activePosIx + 3) % 4]) {
                    if (neighbours[(activePosIx + 1) % 4] == neighbours[(activePosIx + 3) % 4]) {
                        if (neighbours[activePosIx] != neighbours[(activePosIx + 2) % 4]) {
                            return neighbours[(activePosIx + 1) % 4];
                        }
                    }
                }
            }
        }
        return neighbours[activePosIx];
    }

    /**
     * Identifies all buildings in a circle around the provided position
     *
     * @param source - the center
     * @param meters - The radius
     * @param onlyMeOwner - if only buildings owned by this user are to be collected, null if all
     */
    public ArrayList<BuildingWithDistance> getCloseBuildings(LatLng source,
                                                             int meters,
                                                             GameUser onlyMeOwner) {
        // Returns null when there is no source or no building; the int overload also returns null
        // when nothing lies in range.
        if (source == null) {
            return null;
        }
        if (buildings == null || buildings.size() == 0) {
            return null;
        }
        return getCloseBuildings(lngToX(source.longitude), latToY(source.latitude), meters,
                onlyMeOwner);
    }

    /**
     * Identifies all buildings in a circle around the provided position
     *
     * @param radius         The radius
     * @param onlyForMeOwner - if only my buildings to be collected, input null if all
     */
    public ArrayList<BuildingWithDistance> getCloseBuildings(int x, int y, int radius,
                                                             GameUser onlyForMeOwner) {
        if (buildings == null || buildings.size() == 0) {
            return null;
        }
        // The radius is squared once and compared with squared distances, with the boundary
        // included. Each result holds the real distance in board units, and the list is null
        // rather than empty when nothing is found. Example: with radius 10, a building offset by
        // (6, 8) is at distance 10 and included.
        radius *= radius;
        ArrayList<BuildingWithDistance> closeBuildings = null;
        for (int i = 0; i < buildings.size(); i++) {
            Building b2 = buildings.valueAt(i);
            if (onlyForMeOwner != null && !b2.isOwner(onlyForMeOwner)) {
                continue;
            }
            int diff2 = (b2.x - x) * (b2.x - x) + (b2.y - y) * (b2.y - y);
            if (diff2 <= radius) {
                if (closeBuildings == null) {
                    closeBuildings = new ArrayList<>();
                }
                closeBuildings.add(new BuildingWithDistance(b2, Math.sqrt(diff2)));
            }
        }
        return closeBuildings;
    }

    /**
     * Rebuilds influenceCache in two passes. First, each building adds influence for its owner to
     * every board point strictly inside its influence radius. Then each point gets the player with
     * the highest sum of at least 1.0, or OUTSIDE where the map bitmap is transparent. Owners are
     * matched to in-game ids through the order of the users list.
     */
    private void setupInfluenceCache() {
        Bitmap bitmap = getMapBitmap();
        final int ih = bitmap.getHeight();
        final int iw = bitmap.getWidth();

        // Map user ids to in game ids
        SparseArray<Byte> userToInGameId = new SparseArray<>();
        for (byte i = 0; i < users.size(); i++) {
            userToInGameId.put(users.get(i).id, i);
        }

        double[][] influence;
        try {
            // One double per board point per player slot: for a 1000 by 1000 board that is
            // 1,002,001 values, about 8 MB per slot. After an OutOfMemoryError the allocation is
            // retried once after requesting garbage collection; a second failure propagates.
            influence = new double[maxPlayers][(sizeX + 1) * (sizeY + 1)];
        } catch (OutOfMemoryError e) {
            System.gc();
            influence = new double[maxPlayers][(sizeX + 1) * (sizeY + 1)];
        }
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building = buildings.valueAt(i);
                Byte ix = userToInGameId.get(building.owner);
                if (ix != null) {
                    byte index = ix;
                    int influenceRadius = building.getInfluence();
                    int influenceRadius2 = influenceRadius * influenceRadius;
                    // The square around the building is clipped to the board so every index stays
                    // inside the arrays.
                    int minX = Math.max(building.x - influenceRadius, -sizeX / 2);
                    int maxX = Math.min(building.x + influenceRadius, +sizeX / 2);
                    int minY = Math.max(building.y - influenceRadius, -sizeY / 2);
                    int maxY = Math.min(building.y + influenceRadius, +sizeY / 2);
                    for (int y = minY; y <= maxY; y++) {
                        int ii0 = (y + sizeY / 2) * (sizeX + 1); // Start index for y line
                        int diffY = (building.y - y) * (building.y - y);
                        for (int x = minX; x <= maxX; x++) {
                            // The added value is r²/d² - 1, which falls to 0 at the radius. With
                            // radius 10, a point at distance 5 gets 100 / 25 - 1 = 3, and one at
                            // distance 9 gets about 0.23. d² is raised to 1 so the building's own
                            // point avoids division by zero and gets r² - 1.
                            float diff2 = (building.x - x) * (building.x - x) + diffY;
                            if (diff2 < influenceRadius2) {
                                if (diff2 < 1)
                                    diff2 = 1;
                                influence[index][ii0 + sizeX / 2 + x] += influenceRadius2 / diff2 - 1.0F;
                            }
                        }
                    }
                } else {
                    // A building whose owner is missing from the users list adds no influence. The
                    // case is reported to Crashlytics with the game id, user count, owner and my
                    // user, and any failure while reporting is ignored.
                    GameUser user = null;
                    try {
                        user = getMe();
                    } catch (Exception e) {
                    }
                    try {
                        FirebaseCrashlytics.getInstance().recordException(
                                new Exception("Owner-byte was null in Game:" + id + ":" + users.size() + ":" + building.owner + ":" + user));
                    } catch (Exception e) {
                    }
                }
            }
        }
        // An existing array is reused; every entry is overwritten below.
        if (influenceCache == null) {
            try {
                influenceCache = new byte[(sizeX + 1) * (sizeY + 1)];
            } catch (OutOfMemoryError e) {
                System.gc();
                influenceCache = new byte[(sizeX + 1) * (sizeY + 1)];
            }
        }
        int minX = -sizeX / 2;
        int maxX = sizeX / 2;
        int minY = -sizeY / 2;
        int maxY = sizeY / 2;
        for (int y = minY; y <= maxY; y++) {
            // Board rows map onto bitmap rows with the y axis flipped, because board y grows
            // northwards while bitmap rows grow downwards. With a 512-pixel-high image and sizeY =
            // 1000, y = -500 reads row 511 and y = 500 reads row 0.
            int iy = ih - (y + sizeY / 2) * ih / (sizeY + 1) - 1;
            int ii0 = (y + sizeY / 2) * (sizeX + 1); // Start index for y line
            for (int x = minX; x <= maxX; x++) {
                int ix = (x + sizeX / 2) * iw / (sizeX + 1);
                int colour = bitmap.getPixel(ix, iy);
                int index = ii0 + sizeX / 2 + x;
                // The alpha byte of the ARGB pixel decides whether the point belongs to the map at
                // all.
                int alpha = (colour >>> 24);
                if (alpha == 0x00) {
                    influenceCache[index] = OUTSIDE;
                } else {
                    byte owner = -1;
                    double ownerInfluence = 0;
                    for (byte i = 0; i < maxPlayers; i++) {
                        // A player needs a summed influence of at least 1.0 to own a point. A
                        // single building reaches that within r / √2 of itself, since r²/d² - 1 >=
                        // 1 when d² <= r²/2. The strict > keeps the lower in-game id on a tie.
                        if (influence[i][index] >= 1.0 && influence[i][index] > ownerInfluence) {
                            owner = i;
                            ownerInfluence = influence[i][index];
                        }
                    }
                    influenceCache[index] = owner;
                }
            }
        }
    }


    private void findBuildingsInRange(int x, int y, ArrayList<Building> buildingsInRange) {
        final int MAXBUILDINGINFLUENCE = sizeX * 3 / 100;
        final int MAXSTARTDISTANCE = 200 + MAXBUILDINGINFLUENCE;
        final int maxDist2 = MAXBUILDINGINFLUENCE * 200 * MAXSTARTDISTANCE;
        buildingsInRange.clear();
        for (int i = 0; i < buildings.size(); i++) {
            Building b2 = buildings.valueAt(i);
            float diff2 = (b2.x - x) * (b2.x - x) + (b2.y - y) * (b2.y - y);
            if (diff2 < maxDist2) {
                int infl2 = b2.getInfluence() + MAXBUILDINGINFLUENCE;
                if (infl2 * infl2 >= diff2) {
                    buildingsInRange.add(b2);
                }
            }
        }
    }

    /**
     * gets the inluence on a certain posiiton
     *
     * @return The in game user id with the most influence at the position
     */
    private byte internalGetInfluenceOwner(int x, int y) {
        // Callers must check the range first, as getInfluenceOwner(int, int) does. The index
        // follows the row-major layout built by setupInfluenceCache.
        if (influenceCache == null) {
            setupInfluenceCache();
        }
        int index = x + sizeX / 2 + (y + sizeY / 2) * (sizeX + 1);
        return influenceCache[index];
    }

    /**
     * The in-game id is the position in users. -1, the same value as NO_INFLUENCE, is returned for
     * an unknown id.
     */
    public byte userId2inGameId(int userId) {
        for (byte i = 0; i < users.size(); i++) {
            if (users.get(i).id == userId) {
                return i;
            }
        }
        return -1;
    }

    public int getPlayerColor(byte inGameId) {
        // Negative ids, meaning no owner or outside the board, give colour 0. Other ids must be
        // below the length of PLAYER_COLORS.
        if (inGameId < 0) {
            // No owner
            return 0;
        }
        return PLAYER_COLORS[inGameId];
    }

    public int getPlayerColorById(int userId) {
        return getPlayerColor(userId2inGameId(userId));
    }

    /**
     *
     * @param latLngBounds - Bounds around a location
     * @return true if the bounds intersects with the bounds of this game board
     */
    public boolean hasOverlappingArea(LatLngBounds latLngBounds) {
        // Returns true when any corner of either box lies inside the other, and false before the
        // board has bounds.
        if (currentBounds == null) {
            return false;
        }
        if (currentBounds.contains(latLngBounds.northeast)
                || currentBounds.contains(latLngBounds.southwest)
                || latLngBounds.contains(currentBounds.southwest)
                || latLngBounds.contains(currentBounds.northeast)
                || currentBounds.contains(new LatLng(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude))
                || currentBounds.contains(new LatLng(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude))
                || latLngBounds.contains(new LatLng(currentBounds.northeast.latitude, currentBounds.southwest.longitude))
                || latLngBounds.contains(new LatLng(currentBounds.southwest.latitude, currentBounds.northeast.longitude))) {
            return true;
        }
        return false;
    }


    public void updateBuildingMarkers(GoogleMap googleMap,
                                       SparseArray<Marker> buildingMarkers,
                                       Context context,
                                       int mapZoom) {
        // Markers are keyed by building id, and each snippet stores the building's image hash, so
        // an icon is rebuilt only when the hash changes. At zoom levels below 1 only castles are
        // shown.
        GameUser meUser = getMe();
        boolean active = isActive();

        // Update existing markers and collect the ones that are no longer to be shown
        ArrayList<Integer> keysToRemove = null;
        for (int i = 0; i < buildingMarkers.size(); i++) {
            Marker marker = buildingMarkers.valueAt(i);
            Building building = buildings.get(buildingMarkers.keyAt(i));

            if (building != null && (mapZoom >= 1 || building.type == BuildingType.CASTLE)) {
                if (!marker.getPosition().equals(building.position)) {
                    marker.setPosition(building.position);
                }
                if (!marker.getSnippet().equals(building.getMapImageHash(this, active, meUser,
                        building.owner))) {
                    marker.setIcon(building.getMapImage(active, context, meUser, this));
                    marker.setSnippet(building.getMapImageHash(this, active, meUser, building.owner));
                }
            } else {
                // If the building is now destroyed remove the marker
                if (keysToRemove == null) {
                    keysToRemove = new ArrayList<>();
                }
                keysToRemove.add(buildingMarkers.keyAt(i));
            }
        }
        // Keys are collected and removed after the loop, because removing from a SparseArray while
        // walking it by index would shift later entries.
        if (keysToRemove != null) {
            for (int key : keysToRemove) {
                buildingMarkers.get(key).remove();
                buildingMarkers.remove(key);
            }
        }
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building = buildings.valueAt(i);
                if ((mapZoom >= 1 || building.type == BuildingType.CASTLE)
                        && buildingMarkers.get(building.id) == null) {
                    // The b prefix tells building markers apart from road lines, which are tagged
                    // with c.
                    Marker newBuildingMarker = googleMap.addMarker(new MarkerOptions().position(building.getPosition()).
                            icon(building.getMapImage(active, context, meUser, this))
                            .snippet(building.getMapImageHash(this, active, meUser, building.owner)));
                    newBuildingMarker.setTag("b" + building.id);
                    buildingMarkers.append(building.id, newBuildingMarker);
                }
            }
        }
    }

    /**
     * Updates the road lines on the map. Works almost like updateBuildingMarkers.
     */
    public void updateConnectionLines(GoogleMap googleMap,
                                      SparseArray<Polyline> lineMarkers,
                                      Context context,
                                      int mapZoom) {
        // Below zoom 1 no road is shown, so every line is removed. The later steps are skipped,
        // since they also require zoom 1 or more.
        if (mapZoom < 1) {
            // Remove all connections
            for (int i = 0; i < lineMarkers.size(); i++) {
                lineMarkers.valueAt(i).remove();
            }
            lineMarkers.clear();
        }

        ArrayList<Integer> keysToRemove = null;
        if (mapZoom >= 1) {
            for (int i = 0; i < lineMarkers.size(); i++) {
                Polyline polyline = lineMarkers.valueAt(i);
                Connection connection = connections.get(lineMarkers.keyAt(i));
                if (connection == null) {
                    // If the connection was destroyed remove the marker
                    if (keysToRemove == null) {
                        keysToRemove = new ArrayList<>();
                    }
                    keysToRemove.add(lineMarkers.keyAt(i));
                } else {
                    // Only the first point is compared to detect a moved road; both points are
                    // then replaced.
                    if (!polyline.getPoints().get(0).equals(connection.startPos)) {
                        ArrayList<LatLng> points = new ArrayList<>();
                        points.add(connection.startPos);
                        points.add(connection.endPos);
                        polyline.setPoints(points);
                    }
                }
            }
        }
        if (keysToRemove != null) {
            for (int key : keysToRemove) {
                lineMarkers.get(key).remove();
                lineMarkers.remove(key);
            }
        }

        if (mapZoom >= 1 && connections != null) {
            for (int i = 0; i < connections.size(); i++) {
                Connection connection = connections.valueAt(i);
                if (lineMarkers.get(connection.id) == null) {
                    ArrayList<LatLng> linePoints = new ArrayList<>();
                    linePoints.add(connection.startPos);
                    linePoints.add(connection.endPos);
                    byte playerInGameId = userId2inGameId(connection.owner);
                    // Subtracting 0x34000000 from an RGB value with no alpha byte wraps into the
                    // alpha byte and gives alpha 0xCC. For example, 0x0000FF becomes 0xCC0000FF,
                    // and colour 0 for no owner becomes 0xCC000000.
                    int color = getPlayerColor(playerInGameId) - 0x34000000;
                    Polyline newLine = googleMap.addPolyline(new PolylineOptions().width(5)
                            .add(connection.startPos, connection.endPos)
                            .color(color));
                    newLine.setTag("c" + connection.id);
                    lineMarkers.append(connection.id, newLine);
                }
            }
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public Building getBuilding(int id) {
        return buildings.get(id);
    }

    public LiveData<Long> getSmallUpdate() {
        return smallUpdate;
    }

    public LiveData<Long> getFullUpdate() {
        return fullUpdate;
    }

    public boolean isActive() {
        // end is in epoch milliseconds; the game is active until that moment.
        return System.currentTimeMillis() < end;
    }

    /**
     * Finds relative x position for longitude
     */
    int lngToX(double longitude) {
        // A linear mapping: the offset from the center is scaled so that the bounds' north-east
        // corner maps to sizeX / 2. Example: center longitude 10.0, north-east 10.01 and sizeX
        // 1000 map 10.005 to 250. The cast truncates toward zero, unlike the floor used in
        // getInfluenceOwner(LatLng).
        return (int) (sizeX / 2 * (longitude - currentCenter.longitude) /
                (currentBounds.northeast.longitude - currentCenter.longitude));
    }

    /**
     * Finds relative y position for latitude
     */
    int latToY(double latitude) {
        // The same mapping along latitude, with the north-east corner at sizeY / 2, so north is
        // positive y.
        return (int) (sizeY / 2 * (latitude - currentCenter.latitude) /
                (currentBounds.northeast.latitude - currentCenter.latitude));
    }

    public void buildBuilding(Context context, LatLng latLng, BuildingType type) {
        // An ended game ignores the request silently. A local build then runs the computer
        // players' turn and sends a full update. Online, only a message is shown and the network
        // action queued.
        if (!isActive()) {
            return;
        }
        if (!currentBounds.contains(latLng)) {
            return; // Cannot place building outside map bounds
        }
        int x = lngToX(latLng.longitude);
        int y = latToY(latLng.latitude);

        if (isLocalGame()) {
            localBuildBuilding(x, y, type, getMe());
            checkDoneTutorials();
            aiAction(context);
            fullUpdate.setValue(System.currentTimeMillis());
        } else {
            DataManager.getInstance().addMessage(new DataManager.Message("Building...", Snackbar.LENGTH_SHORT));
            BBNetwork.getInstance(context).addAction(new PlayBuildAction(this, x, y, type));
        }
    }

    /**
     * @return null if failed and the new building if it succeeded
     */
    public Building localBuildBuilding(int targetX, int targetY, BuildingType type, GameUser user) {
        // Resources are checked and removed before the building is created. The BUILD event and a
        // TerritoryLogEvent built from this game are recorded after the building is added.
        int[] cost = type.buildCost();
        if (!user.hasResources(cost)) {
            return null;
        }
        user.removeResources(cost);
        Building newBuilding = localCreateBuilding(targetX, targetY, type.type, user);
        addEvent(createEvent(BBEvent.BUILD, user).setBuilding(newBuilding));
        addScoreEvent(new TerritoryLogEvent(this));
        return newBuilding;
    }

    private Building localCreateBuilding(int x, int y, int buildingType, GameUser user) {
        // Pre-incrementing gives each building the next free id. No cost or event is involved,
        // which lets the constructor place castles for free. The influence cache is dropped
        // because territory changes.
        Building building = new Building(++maxBuildingId, buildingType, x, y, user);
        if (currentCenter != null) {
            building.setGameCenter(currentCenter);
        }
        buildings.put(building.id, building);
        influenceCache = null;
        return building;
    }

    public void collect(Context context, Building building) {
        if (!isActive()) {
            return;
        }
        // A local collect sends a full update only when a computer player built something during
        // its turn, and a small one otherwise.
        if (isLocalGame()) {
            GameUser user = getMe();
            localCollect(building, user);
            checkDoneTutorials();
            if (aiAction(context)) {
                fullUpdate.setValue(System.currentTimeMillis());
            } else {
                smallUpdate.setValue(System.currentTimeMillis());
            }
        } else {
            BBNetwork.getInstance(context).addAction(new PlayCollectAction(this, building));
        }

    }

    private void localCollect(Building building, GameUser user) {
        // The collecting user's research bonus levels are passed to getResources. cancelAction
        // afterwards frees the building for a new action.
        int levels[] = user.getResearchBonusLevels();
        int amounts[] = building.getResources(this, levels);
        user.addResources(amounts);
        building.cancelAction();
        addEvent(createEvent(BBEvent.COLLECT, user).setBuilding(building).setResources(amounts));
    }

    public void setBuildingAction(Context context, Building building, int action) {
        if (!isActive()) {
            return;
        }
        if (isLocalGame()) {
            // Tutorials are updated without the showTutorial check used by checkDoneTutorials; in
            // a local game both behave the same, since showTutorial returns isLocalGame. aiAction
            // also calls this method for computer players, so each of their new actions fires a
            // small update.
            building.setAction(action);
            TutorialMission.updateDoneMissions(this);
            smallUpdate.setValue(System.currentTimeMillis());
        } else {
            BBNetwork.getInstance(context).addAction(new PlaySetActionAction(this, building, action));
        }
    }

    /**
     * Free building for other actions.
     */
    public void cancelAction(Context context, Building building) {
        // Unlike the other actions, this one does not check isActive.
        if (isLocalGame()) {
            building.cancelAction();
            checkDoneTutorials();
            smallUpdate.setValue(System.currentTimeMillis());
        } else {
            BBNetwork.getInstance(context).addAction(new PlayResetActionAction(this, building));
        }
    }

    public void attack(Context context, Building building) {
        if (!isActive()) {
            return;
        }
        if (isLocalGame()) {
            GameUser user = getMe();
            // The cost comes from the target's defence including support from connected buildings.
            // The target and its roads are removed, and the event still records the removed
            // building and its former owner.
            int[] attackCost = getAttackCost(building);
            if (!user.hasResources(attackCost)) {
                return;
            }
            user.removeResources(attackCost);
            removeBuilding(building);
            addEvent(createEvent(BBEvent.ATTACK, user).setAffectedUserId(building.owner).
                    setBuilding(building).setResources(attackCost));
            checkDoneTutorials();
            aiAction(context);
            fullUpdate.setValue(System.currentTimeMillis());
        } else {
            BBNetwork.getInstance(context).addAction(new PlayAttackAction(this, building));
        }
    }

    public void steal(Context context, Building building) {
        if (!isActive()) {
            return;
        }
        if (isLocalGame()) {
            GameUser user = getMe();
            int[] stealCost = getStealCost(building);
            if (!user.hasResources(stealCost)) {
                return;
            }
            user.removeResources(stealCost);
            // The stolen amounts come from the building's stock through ResourceType.getPart. The
            // thief pays the steal cost first, and the building's action is cancelled afterwards.
            int stocked[] = building.getResources(this);
            int[] stolen = ResourceType.getPart(stocked, 5);
            user.addResources(stolen);
            building.cancelAction();
            addEvent(createEvent(BBEvent.STEAL, user).setAffectedUserId(building.owner).setBuilding(building).setResources(stolen));
            checkDoneTutorials();
            if (aiAction(context)) {
                fullUpdate.setValue(System.currentTimeMillis());
            } else {
                smallUpdate.setValue(System.currentTimeMillis());
            }
        } else {
            BBNetwork.getInstance(context).addAction(new PlayStealAction(this, building));
        }
    }

    public void submitChatMessage(Context context, String message) {
        if (isLocalGame()) {
            // In a local game a computer player answers every chat message.
            addEvent(createEvent(BBEvent.CHAT, getMe()).setText(message));
            checkDoneTutorials();
            aiChat();
            smallUpdate.setValue(System.currentTimeMillis());
        } else {
            BBNetwork.getInstance(context).addAction(new PlayChatAction(this, message));
        }
    }

    public int getDefence(Building under) {
        // Each directly connected building adds half its own defence, rounded down by integer
        // division. Example: 40 with neighbours of 30 and 25 gives 40 + 15 + 12 = 67.
        int defence = under.getDefence();
        ArrayList<Building> directlyConnectedBuildings = getDirectlyConnectedBuildings(under, null);
        if (directlyConnectedBuildings != null) {
            for (Building building : directlyConnectedBuildings) {
                defence += building.getDefence() / 2;
            }
        }
        return defence;
    }

    public int[] getAttackCost(Building under) {
        return ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, getDefence(under));
    }

    public int[] getStealCost(Building under) {
        // The target is not read, so stealing costs the same for every building.
        return ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, 1);
    }

    /**
     * Removes a building together with its connections
     */
    private void removeBuilding(Building building) {
        // A positive other-end id marks a connection touching the building, so those roads go with
        // it. The i-- compensates for removeAt shifting the next entry down.
        for (int i = 0; i < connections.size(); i++) {
            if (connections.valueAt(i).getOtherEndBuildingId(building) > 0) {
                connections.removeAt(i);
                i--;
            }
        }
        buildings.remove(building.id);
        influenceCache = null;
        addScoreEvent(new TerritoryLogEvent(this));
    }

    public float[] getScorePercent() {
        return getScoreInfluenceAreas().getPercent();
    }
    public Score getScoreInfluenceAreas() {
        // Counts board points per in-game id. total covers every point that is not OUTSIDE,
        // including points with no influence, so the percentages of all players can sum to less
        // than 100.
        if (influenceCache == null) {
            setupInfluenceCache();
        }
        int[] userOwned = new int[users.size()];
        int total = 0;
        for (byte i : influenceCache) {
            if (i >= 0) {
                userOwned[i] += 1;
            }
            if (i != OUTSIDE) {
                total++;
            }
        }

        return new Score(total, userOwned);
    }

    public int[] getUserIds() {
        int ids[] = new int[users.size()];
        for (byte i = 0; i < users.size(); i++) {
            ids[i] = users.get(i).id;
        }
        return ids;
    }

    public boolean isOnBoard(LatLng location) {
        return currentBounds.contains(location);
    }


    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void skipTime(Context context, long timeMillis) {
        if (!isLocalGame()) {
            return;
        }
        // Moves the game's timeline back by the skipped amount. Start, end, each building through
        // timeSkip, and score times all shift, so the end arrives that much sooner. Score times
        // are in seconds. Example: one hour is 3,600,000 ms, so score times drop by 3600 and the
        // event amount is 60 minutes.
        start -= timeMillis;
        end -= timeMillis;
        for (int i = 0; i < buildings.size(); i++) {
            buildings.valueAt(i).timeSkip(timeMillis);
        }

        if (scores != null) {
            for (TerritoryLogEvent score : scores) {
                score.time -= timeMillis / 1000;
            }

        }
        addEvent(createEvent(BBEvent.TIME_SKIP, getMe()).setAmount((int) (timeMillis / (1000 * 60))));
        checkDoneTutorials();
        if (aiAction(context)) {
            fullUpdate.setValue(System.currentTimeMillis());
        } else {
            smallUpdate.setValue(System.currentTimeMillis());
        }
    }

    public boolean isIdentifyIntroRun() {
        // Online games always report the intro as run, so only local games can return false.
        return !isLocalGame() || identifyIntroRun;
    }

    public void setIdentifyIntroRun(boolean identifyIntroRun) {
        this.identifyIntroRun = identifyIntroRun;
    }


    /**
     * Safety wrapper. Since non local games should not have any events added locally.
     */
    private void addEvent(BBEvent event) {
        if (!isLocalGame()) {
            throw new RuntimeException("Adding event in non local game:" + event);
        }
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(event);
    }

    private void addScoreEvent(TerritoryLogEvent score) {
        if (!isLocalGame()) {
            throw new RuntimeException("Adding score event in non local game:" + score);
        }
        if (scores == null) {
            scores = new ArrayList<>();
        }
        scores.add(score);
    }

    private BBEvent createEvent(int act, GameUser user) {
        // Every variant pre-increments maxEventId. This keeps local event ids gap-free and the
        // last event the one with the highest id.
        return new BBEvent(++maxEventId, user, act);
    }

    private BBEvent createEvent(int act) {
        return new BBEvent(++maxEventId, act);
    }

    private BBEvent createEvent(int act, GameUser user, long created) {
        // Also sets the creation time, which updateTo uses to date territory rewards at the game
        // end.
        return new BBEvent(++maxEventId, user, act).setCreated(created);
    }

    public List<BBEvent> getLastEvents() {
        if (events == null) {
            return null;
        }
        // Returns the list itself or a subList view of its last ten entries; either one is backed
        // by the events list.
        if (events.size() <= 10) {
            return events;
        } else {
            return events.subList(events.size() - 10, events.size());
        }
    }

    public ArrayList<BBEvent> getEvents() {
        return events;
    }

    void checkDoneTutorials() {
        if (showTutorial()) {
            TutorialMission.updateDoneMissions(this);
        }
    }

    /**
     * Tutorials are shown only in local games.
     */
    public boolean showTutorial() {
        return isLocalGame();
    }

    boolean meHasBuildingOfType(int type) {
        // These helpers check my user, taken from getMe, against all buildings or all events.
        GameUser user = getMe();
        for (int i = 0; i < buildings.size(); i++) {
            Building building = buildings.valueAt(i);
            if (building.isOwner(user) && building.getType().type == type) {
                return true;
            }
        }
        return false;
    }

    boolean meHasBuildingWithAction() {
        GameUser user = getMe();
        for (int i = 0; i < buildings.size(); i++) {
            Building building = buildings.valueAt(i);
            if (building.isOwner(user) && building.action > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEndEvent() {
        // Scans backwards from the newest event, where the end event is appended.
        for (int i = events.size() - 1; i > 0; i--) {
            if (events.get(i).action == BBEvent.GAME_ENDED) {
                return true;
            }
        }
        return false;
    }

    boolean meHasEvent(int action) {
        GameUser user = getMe();
        for (int i = 0; i < events.size(); i++) {
            BBEvent checkEvent = events.get(i);
            if (checkEvent.byUser(user) && checkEvent.action == action) {
                return true;
            }
        }
        return false;
    }

    boolean meHasEventResourceType (int action, int type) {
        GameUser user = getMe();
        for (int i = 0; i < events.size(); i++) {
            BBEvent checkEvent = events.get(i);
            if (checkEvent.byUser(user) && checkEvent.action == action && checkEvent.resourceType == type) {
                return true;
            }
        }
        return false;
    }

    boolean meHasResearched() {
        return getMe().hasDoneResearch();
    }

    public ArrayList<TutorialMission> getActiveTutorials() {
        return activeTutorials;
    }

    /*
     * Connect buildings
     */

    public void connectBuildings(Context context, Building building2) {
        if (!isActive()) {
            return;
        }
        // The start building is read from my user and cleared before the action runs, so connect
        // mode ends whether or not the road is built.
        Building building1 = getStartConnectionFrom();
        resetStartConnectionFrom();
        if (isLocalGame()) {
            localConnectBuildings(building1, building2, getMe());
            checkDoneTutorials();
            smallUpdate.setValue(System.currentTimeMillis());
        } else {
            BBNetwork.getInstance(context).addAction(new PlayConnectAction(this, building1, building2));
        }
    }

    /**
     * Cost of building a road between two buildings
     */
    public int[] getConnectCost(Building build1, Building build2) {
        // Neither building affects the price; every road costs the same material amount.
        return ResourceType.getSimpleBaseCost(ResourceType.MATERIAL, 40);
    }

    private void localConnectBuildings(Building building1, Building building2, GameUser user) {
        int[] cost1 = getConnectCost(building1, building2);
        // An unaffordable road is dropped silently, with no event.
        if (!user.hasResources(cost1)) {
            return;
        }
        user.removeResources(cost1);
        if (connections == null) {
            connections = new SparseArray<>();
        }
        // Ids come from maxConnectionId, and setPositions places the endpoints from the buildings'
        // current map positions.
        Connection connection = new Connection(++maxConnectionId, building1.id, building2.id);
        connection.setPositions(buildings);
        connections.put(connection.id, connection);
        addEvent(createEvent(BBEvent.CONNECT, user).setBuilding(building1).setBuilding2(building2).setResources(cost1));
    }

    public boolean hasConnection(Building building1, Building building2) {
        if (connections == null) {
            return false;
        }
        for (int i = 0; i < connections.size(); i++) {
            Connection connection = connections.valueAt(i);
            if (connection.connects(building1, building2)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Building> getDirectlyConnectedBuildings(Building building,
                                                             ArrayList<Building> excluding) {
        ArrayList<Building> connectedBuildings = null;
        for (int i = 0; i < connections.size(); i++) {
            Connection connection = connections.valueAt(i);
            // A positive id means the connection touches the building and names the building at
            // the other end. Returns null rather than an empty list when nothing qualifies.
            int id = connection.getOtherEndBuildingId(building);
            if (id > 0) {
                Building connectedBuilding = getBuilding(id);
                if (excluding == null || !excluding.contains(connectedBuilding)) {
                    if (connectedBuildings == null) {
                        connectedBuildings = new ArrayList<>();
                    }
                    connectedBuildings.add(connectedBuilding);
                }
            }
        }
        return connectedBuildings;
    }

    /** AI-STUFF--------------------------------------------------------------*/

    private ArrayList<GameUser> getAIUsers() {
        // Everyone except index 0, which getMe returns in a local game.
        ArrayList<GameUser> aiUsers = new ArrayList<>();
        for (int i = 1; i < users.size(); i++) {
            aiUsers.add(users.get(i));
        }
        return aiUsers;
    }

    /**
     * do some AI actions
     * @return true if any building was created
     */
    boolean aiAction(Context context) {
        // For each computer player: build if affordable, collect from some buildings, give idle
        // buildings a random action, claim finished missions and research. Returns whether any
        // building was built, so that callers choose between a full and a small update.
        if (!isActive() || !isLocalGame()) {
            return false;
        }
        Log.d("AI", "aiAction");
        Random random = new Random(System.currentTimeMillis());
        GameRules gameRules = GameRules.getInstance();
        boolean createdBuilding = false;
        for (GameUser aiUser : getAIUsers()) {
            ArrayList<Building> myBuildings = getBuildings(aiUser);
            BuildingType buildingType = gameRules.getBuildingType(BuildingType.MINE);
            // A player with up to two buildings always tries a mine. After that the type is
            // random; a type that is not a building skips the build step.
            if (myBuildings != null && myBuildings.size() > 2) {
                buildingType = gameRules.getRandomBuildingType();
            }
            int[] cost = buildingType.buildCost();

            // Try building a building
            if (buildingType.isBuilding() && aiUser.hasResources(cost)) {
                Log.d("AI", "hasResources");
                // A random point anywhere on the board is tried first, then up to 10 more, and the
                // last point is used only if buildAtPosWarning accepted it. Example: sizeX 1000
                // gives x from -500 to 499.
                int x = random.nextInt(sizeX) - sizeX / 2;
                int y = random.nextInt(sizeY) - sizeY / 2;
                // We try 10 more positions to build at
                int tries = 0;
                CharSequence notCorrectPos = buildAtPosWarning(aiUser, x, y, buildingType);
                while (notCorrectPos != null && tries++ < 10) {
                    x = random.nextInt(sizeX) - sizeX / 2;
                    y = random.nextInt(sizeY) - sizeY / 2;
                    notCorrectPos = buildAtPosWarning(aiUser, x, y, buildingType);
                }
                if (notCorrectPos == null) {
                    Building building = localBuildBuilding(x, y, buildingType, aiUser);
                    if (building != null) {
                        if (myBuildings == null) {
                            myBuildings = new ArrayList<>();
                        }
                        myBuildings.add(building);
                        createdBuilding = true;
                    }
                }
            }

            // Try collecting and put on new actions
            if (myBuildings != null) {
                for (Building building : myBuildings) {
                    if (building.hasResources(this)) {
                        if (random.nextBoolean()) {
                            // 50% chance to collect
                            localCollect(building, aiUser);
                        }
                    }
                    // An idle building that may take an action gets a random production option.
                    // This goes through setBuildingAction, which in a local game also fires a
                    // small update.
                    if (building.mayHaveAction() && !building.hasActualAction()) {
                        ArrayList<Integer> prodOptions = getProdOptions();
                        setBuildingAction(context, building,
                                prodOptions.get(random.nextInt(prodOptions.size())));
                    }
                }
            }

            // Claim missions
            ArrayList<BBMission> bbMissions = getMissions(aiUser);
            // Claiming works as in claimMission: a MISSION_DONE event with the victory points, the
            // mission marked done and the points added to the player.
            for (BBMission mission : bbMissions) {
                if (!mission.isDone()) {
                    mission.updateProgress(this);
                    if (mission.mayBeClaimed()) {
                        addEvent(createEvent(BBEvent.MISSION_DONE, aiUser)
                                .setResources(ResourceType.getSimpleBaseCost(ResourceType.VICTORY_POINT, mission.getVps()))
                                .setMission(mission));
                        mission.setDone(true);
                        aiUser.addResources(ResourceType.getSimpleBaseCost(ResourceType.VICTORY_POINT, mission.getVps()));
                    }
                }
            }

            // Do some random research
            if (aiUser.getResourceAmount(ResourceType.KNOWLEDGE) > 0) {
                // Any knowledge lets the player attempt research in a random resource type;
                // research itself decides whether it succeeds.
                research(context, ResourceType.getType(random.nextInt(ResourceType.getArraySize())), aiUser);
            }

        }
        return createdBuilding;
    }

    /**
     * Returns null when the user owns no building.
     */
    ArrayList<Building> getBuildings(GameUser forUser) {
        ArrayList<Building> myBuilding = null;
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building = buildings.valueAt(i);
                if (building.isOwner(forUser)) {
                    if (myBuilding == null) {
                        myBuilding = new ArrayList<>();
                    }
                    myBuilding.add(building);
                }
            }
        }
        return myBuilding;
    }

    ArrayList<Building> getMyOrderedBuildings() {
        GameUser user = getMe();
        ArrayList<Building> myBuildings = null;
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building = buildings.valueAt(i);
                // Only my buildings whose action expires in the future are kept.
                if (building.isOwner(user) && building.hasActualAction() &&
                        building.actionExpireSystemTime > System.currentTimeMillis()) {
                    if (myBuildings == null) {
                        myBuildings = new ArrayList<>();
                    }
                    myBuildings.add(building);
                }
            }
        }
        return myBuildings;
    }

    void aiChat() {
        ArrayList<GameUser> aiUsers = getAIUsers();

        // A random computer player posts the fixed bot reply.
        addEvent(createEvent(BBEvent.CHAT,
                aiUsers.get(new Random().nextInt(aiUsers.size()))).
                setText("I am just a stupid bot and I do not understand what you write."));
    }

    /**
     * Gets all buildings connected to the provided building.
     * @return Buildings connected to building starting with the provided building.
     */
    public ArrayList<Building> getConnectedBuildings(Building building) {
        // Breadth-first walk over roads. checkBuildings is the queue, and foundBuildings also
        // serves as the excluded set, so each building is added once even when roads form a cycle.
        // Example: roads A-B and B-C walked from A give [A, B, C].
        ArrayList<Building> checkBuildings = new ArrayList<>();
        ArrayList<Building> foundBuildings = new ArrayList<>();
        foundBuildings.add(building);
        checkBuildings.add(building);
        while (checkBuildings.size() > 0) {
            ArrayList<Building> directlyConnected = getDirectlyConnectedBuildings(checkBuildings.get(0),
                    foundBuildings);
            if (directlyConnected != null) {
                checkBuildings.addAll(directlyConnected);
                foundBuildings.addAll(directlyConnected);
            }
            checkBuildings.remove(0);
        }
        return foundBuildings;
    }

    public boolean isConnectedWithCastle(Building source) {
        // getConnectedBuildings includes the source itself, so this check only spares the walk.
        if (source.type == BuildingType.CASTLE) {
            return true;
        }
        for (Building building : getConnectedBuildings(source)) {
            if (building.type == BuildingType.CASTLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param user - the user doing the research in a local game
     */
    public void research(Context context, ResourceType researchType, GameUser user) {
        if (isLocalGame()) {
            // research on the user returns whether it succeeded, and the event then records the
            // new bonus level in the researched type. Tutorials and the small update run either
            // way.
            if (user.research(researchType.getType())) {
                int bonusLevel = user.getResearchBonusLevel(researchType.getType());
                addEvent(createEvent(BBEvent.DEVELOP_SKILL, user).setResources(ResourceType.getSimpleBaseCost(researchType.getType(), bonusLevel)));
            }
            checkDoneTutorials();
            smallUpdate.setValue(System.currentTimeMillis());
        } else {
            BBNetwork.getInstance(context).addAction(new PlayResearchAction(this, researchType));
        }

    }

    /**
     * Adds the end of game results to a local game that has ended.
     */
    public void updateTo(long systemTime) {
        if (!isLocalGame()) {
            return;
        }
        // Runs once per ended local game: the GAME_ENDED event added at the end makes hasEndEvent
        // true on later calls.
        if (isEnded() && !hasEndEvent()) {
            // The victory point pool starts at 1000 and grows with every player's events: build
            // cost / 25 per BUILD, defence / 50 per ATTACK and 2 per CONNECT. Each player then
            // gets the pool times their share of the countable board.
            int vps = 1000;
            GameRules gameRules = GameRules.getInstance();
            for (BBEvent event : getEvents()) {
                if (event.action == BBEvent.BUILD) {
                    vps += gameRules.getBuildingType(event.buildingType).cost / 25;
                }
                if (event.action == BBEvent.ATTACK) {
                    vps += gameRules.getBuildingType(event.buildingType).getDefence() / 50;
                }
                if (event.action == BBEvent.CONNECT) {
                    vps += 2;
                }
            }
            Score score = getScoreInfluenceAreas();
            ArrayList<GameUser> users = getUsers();
            // userIds, userVPs, userPercents and userPlaces are inherited result fields, filled in
            // here.
            userIds = new int[users.size()];
            userVPs = new int[users.size()];
            int userVPsOrder[] = new int[users.size()];
            userPercents = new int[users.size()];

            for (int i = 0; i < users.size(); i++) {
                // The long cast keeps vps * owned from overflowing int before the division.
                // Example: a pool of 1200 and 30,000 of 600,000 countable points gives 60.
                int earnedVPs[] = ResourceType.getSimpleBaseCost(ResourceType.VICTORY_POINT, (int) ((long) vps * score.userOwned[i] / score.total));
                users.get(i).addResources(earnedVPs);
                addEvent(createEvent(BBEvent.VP_FROM_TERRITORY, users.get(i), end).setResources(earnedVPs));
                userIds[i] = users.get(i).getId();
                userVPs[i] = users.get(i).getResourceAmount(ResourceType.VICTORY_POINT);
                userVPsOrder[i] = userVPs[i];
                userPercents[i] = (int) score.getPercent()[i];
            }

            // Places come from the ascending sort read from its end, so equal totals share a
            // place. Example: totals [50, 80, 80, 20] sort to [20, 50, 80, 80]; both 80s get place
            // 1, 50 gets 3 and 20 gets 4.
            Arrays.sort(userVPsOrder);
            userPlaces = new int[users.size()];
            for (int i = 0; i < users.size(); i++) {
                userPlaces[i] = firstIndexOfFromEnd(userVPsOrder, userVPs[i]) + 1;
            }

            addEvent(createEvent(BBEvent.GAME_ENDED));
            // The finished game is saved to disc straight away.
            DataManager.getInstance().saveActiveGameToDisc(BBApplication.getInstance(), this);
        }
    }

    /**
     * Throws if the value is not found
     * @return the index of the value counted from the end of the array
     */
    private int firstIndexOfFromEnd(int[] sortedArray, int value) {
        // The value always exists when called from updateTo, because every searched value was
        // copied into the sorted array.
        for (int i = 0; i < sortedArray.length; i++) {
            if (value == sortedArray[sortedArray.length - i - 1]) {
                return i;
            }
        }
        throw new RuntimeException("Should not occur");
    }


    public void markTutorialRead(int tutorialId) {
        // Duplicates are ignored, and observers are notified only when a new id is added.
        if (readTutorials == null) {
            readTutorials = new ArrayList<>();
        }
        if (readTutorials.contains(tutorialId)) {
            return;
        }
        readTutorials.add(tutorialId);
        smallUpdate.setValue(System.currentTimeMillis());
    }

    public boolean isTutorialRead(TutorialMission tutorialMission) {
        return readTutorials != null && readTutorials.contains(tutorialMission.getId());
    }

    public GameUser getMe() {
        // In a local game index 0 is the human player. Online, my user is found by comparing ids
        // with DataManager's myId, and null means a spectator or an id not yet known.
        if (isLocalGame()) {
            return users.get(0);
        } else {
            DataManager dataManager = DataManager.getInstance();
            if (users != null) {
                for (GameUser user : users) {
                    Integer myId = dataManager.myId.getValue();
                    if (myId != null && user.id == myId) {
                        return user;
                    }
                }
            }
            return null;
        }
    }

    GameUser getGameUser(int userId) {
        if (users != null) {
            for (GameUser user : users) {
                if (user.id == userId) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * @param context To be able to get commonName from usersettings or username from server.
     */
     public void appendUsernameByOrder(Context context, SpannableStringBuilder builder, int userByOrder) {
        // userByOrder is the in-game index into users.
        builder.append(DataManager.getInstance().getUsername(
                context, users.get(userByOrder).getId()));
    }

    public SpannableStringBuilder appendUsernameById(Context context, SpannableStringBuilder builder, int id) {
        return builder.append(DataManager.getInstance().getUsername(context, id));
    }

    @Override
    public boolean equals(Object obj) {
        // Games are equal when their ids match.
        if (obj instanceof Game) {
            return this.id == ((Game) obj).id;
        }
        return super.equals(obj);
    }

    public ArrayList<GameUser> getUsers() {
        return users;
    }

    public int getLastEventId() {
        // 0 stands for no events.
        if (events == null || events.isEmpty()) {
            return 0;
        }
        return events.get(events.size() - 1).id;
    }

    public long getLastScoreEventTime() {
        if (scores == null || scores.isEmpty()) {
            return 0L;
        }
        return scores.get(scores.size() - 1).time;
    }

    public LiveData<Long> getScoreUpdated() {
        return scoreUpdated;
    }

    /**
     * Builds a new list of coming events for my buildings with running actions, sorted by time.
     */
    public ArrayList<BBEvent> getComingNotifications() {
        ArrayList<Building> myOrderedBuildings = getMyOrderedBuildings();
        if (myOrderedBuildings == null) {
            return null;
        }
        ArrayList<BBEvent> myEvents = new ArrayList<>();
        for (Building building : myOrderedBuildings) {
            myEvents.add(new BBEvent(BBEvent.WORK_DONE, building.actionExpireSystemTime).setBuilding(building));
        }
        Collections.sort(myEvents, (a, b) -> Long.compare(a.getCreated(), b.getCreated()));
        return myEvents;
    }

    /*
     * connecting roads between buildings
     */

    /**
     * @return the building to start a road line from
     */
    public Building getStartConnectionFrom() {
        GameUser user = getMe();
        if (user == null) {
            return null;
        }
        int buildingId = user.getStartedConnecting();
        // An id of 0 means no road is being started.
        if (buildingId == 0) {
            return null;
        }
        return getBuilding(buildingId);
    }

    public LiveData<Long> getStartConnectionUpdated() {
        return startConnectionUpdated;
    }

    /**
     * Sets the building to draw a starting road from
     */
    public void setStartConnectionFrom(Context context, Building building) {
        // Requires my user. In a local game the start is only kept on the user; online it is also
        // sent to the server. startConnectionUpdated observers are notified in both cases.
        getMe().setStartedConnecting(building);
        if (!isLocalGame()) {
            BBNetwork.getInstance(context).addAction(new PlayConnectStartAction(this, building));
        }
        startConnectionUpdated.setValue(System.currentTimeMillis());
    }

    private void resetStartConnectionFrom() {
        getMe().setStartedConnecting(null);
        startConnectionUpdated.setValue(System.currentTimeMillis());
    }

    public void cancelConnection(Context context) {
        // The start is cleared locally first; online the server is then told through a start
        // action with no building.
        resetStartConnectionFrom();
        if (!isLocalGame()) {
            BBNetwork.getInstance(context).addAction(new PlayConnectStartAction(this, null));
        }
    }

    public ArrayList<TerritoryLogEvent> getScores() {
        return scores;
    }

    public ArrayList<Building> getBuildingsAsArray() {
        // Returns a new list in ascending id order.
        if (buildings == null) {
            return null;
        }
        ArrayList<Building> buildingsArray = new ArrayList<>();
        for (int i = 0; i < buildings.size(); i++) {
            buildingsArray.add(buildings.valueAt(i));
        }
        return buildingsArray;
    }

    /**
     * Get number of buildings of type owned by the user
     */
    public int getBuildingTypeCount(int userId, int type) {
        // These counters read buildings, events and connections as currently held, and an unset
        // list counts as 0.
        int count = 0;
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building = buildings.valueAt(i);
                if (building.type == type && building.owner == userId) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getBuildingCount(int userId) {
        int count = 0;
        if (buildings != null) {
            for (int i = 0; i < buildings.size(); i++) {
                if (buildings.valueAt(i).owner == userId) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getEventBuildingTypeCount(int userId, int action, int buildingType) {
        int count = 0;
        if (events != null) {
            for (BBEvent event : events) {
                if (event.getAction() == action && event.user == userId && event.buildingType == buildingType) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getEventCount(int userId, int action) {
        int count = 0;
        if (events != null) {
            for (BBEvent event : events) {
                if (event.getAction() == action && event.user == userId) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sums the amount of each matching event rather than counting the events.
     */
    public int getEventAmount(int userId, int action) {
        int count = 0;
        if (events != null) {
            for (BBEvent event : events) {
                if (event.getAction() == action && event.user == userId) {
                    count += event.amount;
                }
            }
        }
        return count;
    }

    public int getEventAmount(int userId, int action, int restype) {
        int count = 0;
        if (events != null) {
            for (BBEvent event : events) {
                if (event.getAction() == action && event.user == userId) {
                    if (event.resourceType == restype) {
                        count += event.amount;
                    }
                }
            }
        }
        return count;
    }

    public int getRoadCount(int userId) {
        int count = 0;
        if (connections != null) {
            for (int i = 0; i < connections.size(); i++) {
                if (connections.valueAt(i).owner == userId) {
                    count++;
                }
            }
        }
        return count;
    }

    /*
     * Missions
     */

    /**
     * Claims the mission if it may be claimed and is not already done.
     */
    public void claimMission(Context context, BBMission mission) {
        // Locally, a mission is claimed only once and only when it may be claimed; online the
        // server decides. Tutorials and the small update run even when nothing was claimed.
        if (isLocalGame()) {
            if (mission.mayBeClaimed() && !mission.isDone()) {
                GameUser user = getMe();
                addEvent(createEvent(BBEvent.MISSION_DONE, user)
                        .setResources(ResourceType.getSimpleBaseCost(ResourceType.VICTORY_POINT, mission.getVps()))
                .setMission(mission));
                mission.setDone(true);
                user.addResources(ResourceType.getSimpleBaseCost(ResourceType.VICTORY_POINT, mission.getVps()));
            }
            checkDoneTutorials();
            smallUpdate.setValue(System.currentTimeMillis());
        } else {
            BBNetwork.getInstance(context).addAction(new PlayClaimMissionAction(this, mission));
        }
    }

    void localSetupMissions() {
        // Replaces any existing missions with a fresh set for each user, based on the player count
        // and the board area sizeX * sizeY, so the size must be set first.
        missions = new ArrayList<>();
        for (GameUser user : getUsers()) {
            BBMission.generateMissionsForUser(missions, user.getId(),
                    getUsers().size(), sizeX * sizeY);
        }
    }


    public ArrayList<BBMission> getMyMissions() {
        // Cached after the first call. getMissions returns null while there is no user or mission
        // list, and that null is not cached, so the next call tries again.
        if (myMissionsCache == null) {
            myMissionsCache = getMissions(getMe());
        }
        return myMissionsCache;
    }

    public ArrayList<BBMission> getMissions(GameUser user) {
        if (user == null || missions == null) {
            return null;
        }
        ArrayList<BBMission> myMissions = new ArrayList<>();
        for (BBMission mission : missions) {
            if (mission.userId == user.id) {
                myMissions.add(mission);
            }
        }
        return myMissions;
    }

    public void updateMissions() {
        if (missions != null) {
            for (BBMission mission : missions) {
                mission.updateProgress(this);
            }
        }
    }

    /**
     * Point counts behind the territory score: total is every board point not OUTSIDE, and
     * userOwned holds the points per in-game id.
     */
    public static class Score {
        public int total;
        public int[] userOwned;

        public Score(int total, int[] userOwned) {
            this.total = total;
            this.userOwned = userOwned;
        }

        public float[] getPercent() {
            float[] percent = new float[userOwned.length];
            for (int i = 0; i < userOwned.length; i++) {
                // Percent of the countable board. The division is in float, so a total of 0 yields
                // NaN or infinity instead of throwing.
                percent[i] = userOwned[i] * 100f / total;
            }
            return percent;
        }
    }


}
