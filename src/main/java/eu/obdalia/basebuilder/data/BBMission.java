/*
 * Represents one mission that a player can complete for victory points. Missions are drawn at
 * random in four groups, and each mission is stored in a compact JSON form with short keys. A
 * mission is rebuilt from either a stream reader or a JSONObject, and both give the same result.
 * updateProgress reads the current Game state into the cached progress and mayBeClaimed fields, so
 * it must run before those getters report current values. getImage and getText map the mission
 * type to a drawable and a localized sentence for display.
 */
package eu.obdalia.basebuilder.data;

import android.util.JsonReader;
import android.util.JsonWriter;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Builder mission class.
 */
public class BBMission {
    /**
     * Sentinel for a buildingType or resourceType that is not set; writeJsonStream leaves out the
     * bt and rt keys for it, and both readers restore it when those keys are absent.
     */
    static final int UNDEFINED = -1;
    /** Target: player has at least amount buildings of wanted type */
    static final int HAVE_BUILDINGS_OF_TYPE = 1;
    /** Target: player has built amount buildings of wanted type */
    static final int BUILD_BUILDINGS_OF_TYPE = 2;
    /** Target: player has at least amount buildings */
    static final int HAVE_BUILDINGS_TOTAL = 3;
    /** Target: player has built amount buildings */
    static final int BUILD_BUILDINGS_TOTAL = 4;
    /** Target: player has attacked amount buildings of wanted type */
    static final int ATTACK_BUILDINGS_OF_TYPE = 10;
    /** Target: player has attacked amount buildings */
    static final int ATTACK_BUILDINGS_TOTAL = 11;
    /** Target: player has built amount roads */
    static final int BUILD_ROADS = 31;
    /** Target: player has at least amount roads */
    static final int HAVE_ROADS = 30;
    /** Target: player has at least amount of resource */
    static final int HAVE_RESOURCE = 40;
    /** Target: player has collected amount of resource */
    static final int COLLECT_RESOURCE = 41;
    /** Target: player controls at least amount percent */
    static final int CONTROL_PERCENT = 50;
    /** Target: player has stolen amount times */
    static final int STEAL_TIMES = 20;
    /** Target: player has stolen amount of wanted resource */
    static final int STEAL_AMOUNT_OF_TYPE = 21;
    /** Target: player has stolen amount of resources of all types */
    static final int STEAL_AMOUNT_TOTAL = 22;
    /** Target: player has researched the resource to at least amount level */
    static final int RESEARCH_TYPE_LEVEL = 60;
    /** Mission id */
    int id;
    /** This mission is for this user id */
    int userId;
    /** Mission success for the user */
    boolean done;
    /** Cached value: mission progress */
    int progress;
    /** Cached value: true if the target is reached and the game has not ended */
    boolean mayBeClaimed = false;
    /** Mission type */
    int type;
    /** Optional Mission building type */
    int buildingType;
    /** Optional Mission resource type */
    int resourceType;
    /** Mission target, amount or limit */
    int amount;
    /** Victory points gained on success */
    int vps;

    /**
     * Generate new random missions for a user, one from each of four groups.
     * @param list List to add missions to
     * @param userId User to generate missions to
     * @param playersCount Number of players, the divisor for the control percent target
     * @param boardArea Board area, sizeX * sizeY
     */
    public static void generateMissionsForUser(ArrayList<BBMission> list, int userId, int playersCount, int boardArea) {
        // The seed is the current time, so two calls within the same millisecond pick the same
        // four missions.
        Random rand = new Random(System.currentTimeMillis());
        // New ids continue from the list size: a list that already holds 4 missions receives ids
        // 5, 6, 7 and 8.
        int id = list.size() + 1;
        // This is the first group, worth 2000 vps; nextInt(3) returns 0 to 2, so one of these
        // three cases is always taken.
        switch (rand.nextInt(3)) {
            case 0:
                // setBuildingType returns the same mission, so the type is set before the mission
                // is stored in the list.
                list.add(new BBMission(id++, userId, HAVE_BUILDINGS_OF_TYPE, 8, 2000).setBuildingType(BuildingType.LIBRARY));
                break;
            case 1:
                // This uses integer division: playersCount 1 gives 120, 2 gives 60 and 3 gives 40. A
                // playersCount of 0 throws ArithmeticException.
                list.add(new BBMission(id++, userId, CONTROL_PERCENT, 120 / playersCount, 2000));
                break;
            case 2:
                list.add(new BBMission(id++, userId, RESEARCH_TYPE_LEVEL, 5, 2000).setResourceType(ResourceType.MATERIAL));
                break;
        }
        // This is the second group, worth 400 vps; nextInt(4) returns 0 to 3, and every value has
        // a case, so each call adds exactly one mission here.
        switch (rand.nextInt(4)) {
            case 0:
                list.add(new BBMission(id++, userId, BUILD_BUILDINGS_OF_TYPE, 20, 400).setBuildingType(BuildingType.MINE));
                break;
            case 1:
                list.add(new BBMission(id++, userId, STEAL_AMOUNT_OF_TYPE, 100, 400).setResourceType(ResourceType.KNIGHTS));
                break;
            case 2:
                list.add(new BBMission(id++, userId, STEAL_AMOUNT_TOTAL, 300, 400));
                break;
            case 3:
                list.add(new BBMission(id++, userId, HAVE_ROADS, 20, 400));
                break;
        }
        // This is the third group, worth 200 vps; together with the other switches, each call adds
        // exactly four missions with consecutive ids.
        switch (rand.nextInt(4)) {
            case 0:
                list.add(new BBMission(id++, userId, HAVE_BUILDINGS_TOTAL, 20, 200));
                break;
            case 1:
                list.add(new BBMission(id++, userId, COLLECT_RESOURCE, 10000, 200).setResourceType(ResourceType.MATERIAL));
                break;
            case 2:
                list.add(new BBMission(id++, userId, BUILD_ROADS, 30, 200));
                break;
            case 3:
                list.add(new BBMission(id++, userId, BUILD_BUILDINGS_TOTAL, 40, 200));
                break;
        }
        // This is the fourth group, also worth 200 vps; ids are post-incremented, so id ends one
        // past the last id used.
        switch (rand.nextInt(4)) {
            case 0:
                list.add(new BBMission(id++, userId, HAVE_RESOURCE, 1000, 200).setResourceType(ResourceType.KNIGHTS));
                break;
            case 1:
                list.add(new BBMission(id++, userId, STEAL_TIMES, 5, 200));
                break;
            case 2:
                list.add(new BBMission(id++, userId, ATTACK_BUILDINGS_TOTAL, 10, 200));
                break;
            case 3:
                list.add(new BBMission(id++, userId, ATTACK_BUILDINGS_OF_TYPE, 5, 200).setBuildingType(BuildingType.MINE));
                break;
        }
    }

    /**
     * buildingType and resourceType keep Java's default of 0 here rather than UNDEFINED unless a
     * setter is called, so writeJsonStream writes bt and rt for missions made this way; progress
     * starts at 0 and mayBeClaimed starts false.
     */
    public BBMission(int id, int userId, int type, int amount, int vps) {
        super();
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.amount = amount;
        this.vps = vps;
        done = false;
    }

    /**
     * Create a mission object from JSON stream
     * @param reader JsonReader to read from
     * @throws IOException
     */
    public BBMission(JsonReader reader) throws IOException {
        super();
        reader.beginObject();
        // These defaults are set before the loop so that absent keys leave the sentinel in place,
        // which matches the optInt defaults in the JSONObject constructor.
        buildingType = UNDEFINED;
        resourceType = UNDEFINED;
        // Keys may arrive in any order, and any key missing from the stream leaves its field at
        // the int default of 0.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("i")) id = reader.nextInt();
            else if (name.equals("ui")) userId = reader.nextInt();
            else if (name.equals("ty")) type = reader.nextInt();
            else if (name.equals("am")) amount = reader.nextInt();
            else if (name.equals("vp")) vps = reader.nextInt();
            else if (name.equals("bt")) buildingType = reader.nextInt();
            else if (name.equals("rt")) resourceType = reader.nextInt();
            else if (name.equals("do")) {
                // Only the presence of the "do" key marks the mission done, and its value is
                // skipped; this works because writeJsonStream writes the key only when done is
                // true.
                done = true;
                reader.skipValue();
            }
            else reader.skipValue(); // Ignore unknown fields
        }
        // endObject consumes the closing brace, which leaves the reader positioned at the next
        // element when missions are read from an array.
        reader.endObject();
    }

    /**
     * getInt throws JSONException when any of the five required keys is missing, while bt and rt
     * are optional and default to UNDEFINED.
     */
    public BBMission(JSONObject json) throws JSONException {
        super();
        id = json.getInt("i");
        userId = json.getInt("ui");
        type = json.getInt("ty");
        amount = json.getInt("am");
        vps = json.getInt("vp");
        buildingType = json.optInt("bt", UNDEFINED);
        resourceType = json.optInt("rt", UNDEFINED);
        // done comes from the presence of the key, which is the same rule the stream constructor
        // uses.
        done = json.has("do");
    }

    /**
     * This writes the same short keys that both constructors read; progress and mayBeClaimed are
     * cached values and are not stored, so they stay at their defaults after loading until
     * updateProgress runs.
     */
    public void writeJsonStream(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("i").value(id);
        writer.name("ui").value(userId);
        writer.name("ty").value(type);
        writer.name("am").value(amount);
        writer.name("vp").value(vps);
        // Leaving out sentinel values keeps the round trip exact, because the readers turn a
        // missing key back into UNDEFINED.
        if (buildingType != UNDEFINED) writer.name("bt").value(buildingType);
        if (resourceType != UNDEFINED) writer.name("rt").value(resourceType);
        if (done) writer.name("do").value(done);
        writer.endObject();
    }

    /**
     * This returns the value cached by the last updateProgress call, which is false before the
     * first call.
     */
    public boolean mayBeClaimed() {
        return mayBeClaimed;
    }

    /**
     * The mission's amount is both the target shown in the text and the threshold that
     * updateProgress compares progress against.
     */
    public int getProgressMax() {
        return amount;
    }

    /**
     * HAVE_ and CONTROL types read the current board or user state, so their progress can fall
     * again. BUILD_, ATTACK_, STEAL_, COLLECT and BUILD_ROADS types count recorded events, and
     * BUILD_ROADS counts CONNECT events.
     */
    public void updateProgress(Game game) {
        /* Update the progress of the mission
        *  Cache whether mission can be claimed */
        switch (type) {
            case HAVE_BUILDINGS_OF_TYPE:
                progress = game.getBuildingTypeCount(userId, buildingType);
                break;
            case CONTROL_PERCENT:
                // The percent is truncated by the cast: 39.9 becomes 39, so a three-player target
                // of 40 is not yet met. The array is indexed by in-game id, not by user id.
                progress = (int) game.getScorePercent()[game.userId2inGameId(userId)];
                break;
            case BUILD_BUILDINGS_OF_TYPE:
                progress = game.getEventBuildingTypeCount(userId, BBEvent.BUILD, buildingType);
                break;
            case BUILD_BUILDINGS_TOTAL:
                progress = game.getEventCount(userId, BBEvent.BUILD);
                break;
            case HAVE_BUILDINGS_TOTAL:
                progress = game.getBuildingCount(userId);
                break;
            case ATTACK_BUILDINGS_TOTAL:
                progress = game.getEventCount(userId, BBEvent.ATTACK);
                break;
            case ATTACK_BUILDINGS_OF_TYPE:
                progress = game.getEventBuildingTypeCount(userId, BBEvent.ATTACK, buildingType);
                break;
            case STEAL_TIMES:
                progress = game.getEventCount(userId, BBEvent.STEAL);
                break;
            case STEAL_AMOUNT_OF_TYPE:
                progress = game.getEventAmount(userId, BBEvent.STEAL, resourceType);
                break;
            case STEAL_AMOUNT_TOTAL:
                progress = game.getEventAmount(userId, BBEvent.STEAL);
                break;
            case BUILD_ROADS:
                progress = game.getEventCount(userId, BBEvent.CONNECT);
                break;
            case HAVE_ROADS:
                progress = game.getRoadCount(userId);
                break;
            case COLLECT_RESOURCE:
                progress = game.getEventAmount(userId, BBEvent.COLLECT, resourceType);
                break;
            case HAVE_RESOURCE:
                progress = game.getGameUser(userId).getResourceAmount(resourceType);
                break;
            case RESEARCH_TYPE_LEVEL:
                progress = game.getGameUser(userId).getResearchBonusLevel(resourceType);
                break;
            default:
                // With progress 0, a mission of an unknown type becomes claimable only when its
                // amount is 0 or less.
                progress = 0;
        }
        // A reached target is never claimable once the game has ended, and progress above the
        // amount also counts as reached.
        mayBeClaimed = !game.isEnded() && getProgress() >= getProgressMax();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Types that have no image of their own share action images, and any type without a case falls
     * back to the unknown drawable.
     */
    public int getImage() {
        switch (type) {
            case HAVE_BUILDINGS_OF_TYPE:
            case BUILD_BUILDINGS_OF_TYPE:
                return BuildingType.getImage(buildingType);
            case HAVE_BUILDINGS_TOTAL:
            case BUILD_BUILDINGS_TOTAL:
                return BuildingType.getImage(BuildingType.CASTLE);
            case ATTACK_BUILDINGS_TOTAL:
            case ATTACK_BUILDINGS_OF_TYPE:
                // The building argument is passed as null, so only the action constant chooses the
                // image.
                return BuildingAction.getImage(null, BuildingAction.ATTACK);
            case BUILD_ROADS:
            case HAVE_ROADS:
                return BuildingAction.getImage(null, BuildingAction.CONNECT_FINISH);
            case HAVE_RESOURCE:
            case COLLECT_RESOURCE:
            case RESEARCH_TYPE_LEVEL:
                return ResourceType.getImage(resourceType);
            case CONTROL_PERCENT:
                return R.drawable.center_map;
            case STEAL_TIMES:
            case STEAL_AMOUNT_OF_TYPE:
            case STEAL_AMOUNT_TOTAL:
                return BuildingAction.getImage(null, BuildingAction.STEAL);
            default:
                return R.drawable.unknown;
        }
    }

    /**
     * The amount is always the first format argument, followed by the building or resource title
     * where the type uses one; types without a case fall through to the misUnknown text after the
     * switch.
     */
    public CharSequence getText() {
        BBApplication app = BBApplication.getInstance();
        switch (type) {
            case HAVE_BUILDINGS_OF_TYPE:
                return app.getLocalizedString(R.string.misHaveBuildingsType, amount, BuildingType.getTitle(buildingType));
            case BUILD_BUILDINGS_OF_TYPE:
                return app.getLocalizedString(R.string.misBuildType, amount, BuildingType.getTitle(buildingType));
            case HAVE_BUILDINGS_TOTAL:
                return app.getLocalizedString(R.string.misHaveBuildingsTotal, amount);
            case BUILD_BUILDINGS_TOTAL:
                return app.getLocalizedString(R.string.misBuildTotal, amount);
            case ATTACK_BUILDINGS_TOTAL:
                return app.getLocalizedString(R.string.misAttackTotal, amount);
            case ATTACK_BUILDINGS_OF_TYPE:
                return app.getLocalizedString(R.string.misAttackType, amount, BuildingType.getTitle(buildingType));
            case HAVE_RESOURCE:
                return app.getLocalizedString(R.string.misHaveResource, amount, ResourceType.getTitle(resourceType));
            case COLLECT_RESOURCE:
                return app.getLocalizedString(R.string.misCollectResource, amount, ResourceType.getTitle(resourceType));
            case BUILD_ROADS:
                return app.getLocalizedString(R.string.buildRoads, amount);
            case HAVE_ROADS:
                return app.getLocalizedString(R.string.misHaveRoads, amount);
            case CONTROL_PERCENT:
                return app.getLocalizedString(R.string.misControlPercent, amount);
            case RESEARCH_TYPE_LEVEL:
                return app.getLocalizedString(R.string.misResearchTypeLevel, amount, ResourceType.getTitle(resourceType));
            case STEAL_TIMES:
                return app.getLocalizedString(R.string.misStealTimes, amount);
            case STEAL_AMOUNT_OF_TYPE:
                return app.getLocalizedString(R.string.misStealAmountOfType, amount, ResourceType.getTitle(resourceType));
            case STEAL_AMOUNT_TOTAL:
                return app.getLocalizedString(R.string.misStealTotal, amount);
        }
        return app.getLocalizedString(R.string.misUnknown);
    }

    public boolean isDone() {
        return done;
    }

    public int getVps() {
        return vps;
    }

    /**
     * This does not change mayBeClaimed, which stays as cached until the next updateProgress call.
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * This returns this so that generateMissionsForUser can set the type in the same expression
     * that builds the mission.
     */
    public BBMission setBuildingType(int buildingType) {
        this.buildingType = buildingType;
        return this;
    }

    /**
     * Like setBuildingType, this returns the mission itself so that the call can be chained onto
     * the constructor.
     */
    public BBMission setResourceType(int resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // The string includes the cached progress but not mayBeClaimed.
        return " BBMission{" +
                "id=" + id +
                ", userId=" + userId +
                ", done=" + done +
                ", type=" + type +
                ", buildingType=" + buildingType +
                ", resourceType=" + resourceType +
                ", amount=" + amount +
                ", vps=" + vps +
                ", progress=" + progress +
                '}';
    }

    /**
     * Two missions are equal when their ids match, whatever their user, type or target; any other
     * kind of object is compared by Object identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BBMission) return id == ((BBMission) o).id;
        return super.equals(o);
    }

}
