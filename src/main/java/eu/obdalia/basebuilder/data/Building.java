package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.Util;
import eu.obdalia.lib.geoutil.GeoUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A building placed on the game map.
 */
public class Building {
    int id;
    int type;
    /** Position of building relative to game centre */
    public int x, y;
    /** Cache value */
    public int cachedInfluence = 0;
    /** Cache value */
    LatLng position;
    /** User id of the building owner */
    int owner;
    /** Duration of the current action in minutes, 0 if none */
    int action;
    /** System time in milliseconds when the action expires */
    long actionExpireSystemTime;
    /** True if the building has resources that may be stolen */
    boolean hasStealableResources;

    /**
     * Create a new building
     */
    public Building(int id, int type, int x, int y, GameUser owner) {
        // Only the owner's id is stored, not the GameUser.
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.owner = owner.id;
        // The influence is cached once from the building type. This needs GameRules to know the
        // type.
        this.cachedInfluence = getInfluence();
        // With action 0 and the expiry set to now, hasResources stays false until an action is
        // set.
        this.actionExpireSystemTime = System.currentTimeMillis();
    }

    /**
     * Create a new building instance from data read from JSON stream.
     * @param reader JsonReader
     * @throws IOException
     */
    public Building(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("i")) id = reader.nextInt();
            else if (name.equals("t")) type = reader.nextInt();
            else if (name.equals("x")) x = reader.nextInt();
            else if (name.equals("y")) y = reader.nextInt();
            else if (name.equals("o")) owner = reader.nextInt();
            else if (name.equals("ao")) action = reader.nextInt();
            else if (name.equals("ae")) actionExpireSystemTime = reader.nextLong() * 1000;
            else if (name.equals("sh")) hasStealableResources = reader.nextBoolean();
            else reader.skipValue(); // Ignore unknown fields
        }
        reader.endObject();
        // This must run after the loop so that type has been read.
        cachedInfluence = getInfluence();
    }

    /**
     * Create a new building instance from data read from JSON object.
     *
     * @param json JSONObject to read from
     * @throws JSONException on incorrect JSON-data
     */
    public Building(JSONObject json) throws JSONException {
        id = json.getInt("i");
        type = json.getInt("t");
        x = json.getInt("x");
        y = json.getInt("y");
        owner = json.getInt("o");
        action = json.optInt("ao", 0);
        // The 1000L keeps the multiplication in long. A missing "ae" gives 0, so any set action
        // counts as already expired.
        actionExpireSystemTime = json.optLong("ae", 0) * 1000L;
        // Presence of the key means true, whatever its value; the writer only ever writes true.
        hasStealableResources = json.has("sh");
        cachedInfluence = getInfluence();
    }

    public BuildingType getType() {
        return GameRules.getInstance().getBuildingType(type);
    }

    /** Set the game centre this building is positioned relative to */
    Building setGameCenter(LatLng center) {
        // position stays null until this is called, so getPosition returns null before then.
        position = GeoUtil.getMovedLatLng(center, x, y);
        return this;
    }

    public int getInfluence() {
        return getType().getInfluence();
    }

    public void writeJsonStream(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("i").value(id);
        writer.name("t").value(type);
        writer.name("x").value(x);
        writer.name("y").value(y);
        writer.name("o").value(owner);
        // An action of 0 is omitted, and the readers default it back to 0.
        if (action > 0) {
            writer.name("ao").value(action);
        }
        // The expiry is written in whole seconds to match the readers, which multiply by 1000.
        if (actionExpireSystemTime > 0L) {
            writer.name("ae").value(actionExpireSystemTime / 1000L);
        }
        if (hasStealableResources) writer.name("sh").value(true);
        writer.endObject();
    }

    /**
     * Get a key string representing the current building image
     * @param withImage If false, a fixed key for the type is returned
     * @param me GameUser profile user
     * @param variant Variant of the image
     * @return String key to be compared to image cache
     */
    public String getMapImageHash(Game game, boolean withImage, GameUser me, int variant) {
        // Without an image the key is fixed per type, for example type 3 gives "3truefalse".
        if (!withImage) {
            return type + "" + (true) + "" + (false);
        } else {
            // The key covers every input that changes the picture. The progress percent changes
            // with time, so up to about 100 keys can occur during one action.
            return type + "" + (hasVisualAction(me)) + "" + (hasResources(game)) + "" + variant + "" +
                    getProgressPercent();
        }
    }

    /**
     * Build the map marker image for this building.
     *
     * @param active If false, the plain image is used
     * @param context Android context
     * @param me User viewing the map
     * @param game Game to get some game info from
     * @return Map marker icon
     */
    public BitmapDescriptor getMapImage(boolean active, Context context, GameUser me, Game game) {
        // Computed once because it feeds two of the arguments.
        boolean freeResources = hasResources(game);
        // The progress value is passed only for the owner's active building that has an action and
        // nothing to collect; otherwise -1 means no progress.
        return getType().getMapImage(context, active && !hasVisualAction(me), active && freeResources,
                game.userId2inGameId(owner), active && isOwner(me) && hasVisualAction(me) && !freeResources?
                        getProgressPercent() : -1);
    }

    /**
     * Get the progress of the current action as percent
     * @return Progress percent or -1 if there is no action
     */
    private byte getProgressPercent() {
        // No action means no progress.
        if (action <= 0) return -1;
        long millisLeft = actionExpireSystemTime - System.currentTimeMillis();
        // Past the expiry the action shows as complete.
        if (millisLeft < 0) return 100;
        // Elapsed time divided by total time. For a 10-minute action with 4 minutes left: (600000
        // - 240000) * 100 / 600000 = 60. The long math avoids int overflow, because action *
        // 6000000 exceeds int above 357 minutes.
        if (action > 0) return (byte) ((((long) action) * 60 * 1000 - millisLeft) * 100 / ((long) action * 60 * 1000));
        return -1;
    }

    public LatLng getPosition() {
        return position;
    }

    public CharSequence getTitle() {
        return getType().getTitle();
    }

    /**
     *
     * @param context Android context used to format resources
     * @param game Game to get statistics from
     * @return Description text
     */
    public CharSequence getDescription(Context context, Game game) {
        BBApplication app = BBApplication.getInstance();
        SpannableStringBuilder t = new SpannableStringBuilder();
        t.append(app.getLocalizedString(R.string.buildingInfluence))
                .append(": ").append(Integer.toString(getInfluence()));
        int defence = getDefence();
        // The total defence is shown split into the building's own part and the rest, for example
        // "30 (20 + 10)".
        int max_defence = game.getDefence(this);
        t.append("\n").append(app.getLocalizedString(R.string.buildingDefence))
                .append(": ").append(Integer.toString(max_defence)).append(" (")
                .append(Integer.toString(defence)).append(" + ")
                .append(Integer.toString(max_defence - defence)).append(")");
        if (isOwner(game.getMe())) {
            if (hasResources(game)) {
                t.append("\n").append(app.getLocalizedString(R.string.buildingReadyCollect))
                        .append(Util.formatResources(context, getResources(game), null));
            } else if (hasActualAction()) {
                t.append("\n").append(app.getLocalizedString(R.string.buildingOrdersNTimeSet,
                        Util.formatMinutes(action),
                        Util.formatResources(context, getResources(game), null)))
                        .append(" ").append(app.getLocalizedString(R.string.buildingWorkWillBeDoneInXTime,
                        Util.formatMinutes((int) ((actionExpireSystemTime - System.currentTimeMillis()) / 60000) + 1)))
                        .append("\n");
            }
        } else {
            // Non-owners see only whether something can be stolen, never amounts.
            if (hasStealableResources) {
                t.append("\n").append(app.getLocalizedString(R.string.buildingHasStealableResources));
            }
        }
        return t;
    }

    public boolean isOwner(GameUser me) {
        return me != null && owner == me.id;
    }

    @Override
    public String toString() {
        return "Building{" +
                "id=" + id +
                ", x=" + x +
                ", y=" + y +
                ", position=" + position +
                ", type=" + type +
                ", owner=" + owner +
                ", action=" + action +
                ", actionExpireSystemTime=" + actionExpireSystemTime +
                '}';
    }

    /**
     * Has resources: a finished action, stealable resources,
     * or produced resources in an own building of type 6.
     * @return true if resources
     */
    public boolean hasResources(Game game) {
        // && binds tighter than ||, so this means (action set and expired) or stealable.
        if (action != 0 && actionExpireSystemTime < System.currentTimeMillis() ||
                hasStealableResources) {
            return true;
        }
        // For an own building of type 6, only the first resource counts when deciding whether
        // anything is ready.
        if (type == BuildingType.CASTLE && isOwner(game.getMe())) {
            return getResources(game)[ResourceType.MATERIAL] > 0;
        }
        return false;
    }


    /**
     * True unless the user owns this building, it may have an action and no action is set.
     * @return if the building shows an action for the user
     */
    public boolean hasVisualAction(GameUser me) {
        // This is false only for an idle building the viewer owns whose type allows actions.
        return !isOwner(me) || !getType().mayHaveAction() || action != 0;
    }

    /**
     * If any action is set.
     * @return if the building has an action.
     */
    public boolean hasActualAction() {
        return action != 0;
    }

    /**
     * Set orders of building.
     * @param number Duration of the action in minutes.
     */
    public void setAction(int number) {
        action = number;
        // The long cast avoids int overflow. An action of 0 sets the expiry to now.
        actionExpireSystemTime = System.currentTimeMillis() + (long) action * 60 * 1000;
        Log.d("BUILDING", "Setting action:" + action);
    }

    /**
     * Cancel the current action.
     */
    public void cancelAction() {
        action = 0;
        // With the action cleared, hasResources is true again only if resources are stealable.
        actionExpireSystemTime = System.currentTimeMillis();
    }

    public int getDefence() {
        return getType().getDefence();
    }

    public boolean mayHaveAction() {
        return getType().mayHaveAction();
    }

    /**
     * Get the resources a user will get by harvest collection.
     *
     * @return The resource values int array
     */
    public int[] getResources(Game game) {
        return getResources(game, null);
    }
    /**
     * Get the resources a user will get by harvest collection.
     *
     * @param resourceBonus Bonus levels per resource type, or null for no bonus
     * @return The resource values int array
     */
    public int[] getResources(Game game, int[] resourceBonus) {
        // Production starts as the action length in minutes.
        int sumProd = (action);
        // Buildings of type 6 produce for the minutes passed since the action expired
        if (type == BuildingType.CASTLE) {
            // This is whole minutes since the expiry, and it is negative while the expiry still
            // lies ahead.
            sumProd = (int) ((System.currentTimeMillis() - actionExpireSystemTime) / 1000 / 60);
        }
        sumProd = game.getProdResult(sumProd);
        // A non-positive result returns the base cost array instead of a scaled one.
        if (sumProd <= 0) return ResourceType.getBaseCost();
        // This local type is the resource type index and shadows the building type field.
        int type = getType().getResourceType().type;
        // The bonus applies only when the array covers this resource index; null gives no bonus.
        int bonus = resourceBonus != null && type < resourceBonus.length? resourceBonus[type] : 0;
        // Each bonus level adds 10 percent, truncated: 100 at level 3 gives 130.
        int amount = (int) (sumProd * (1 + bonus * 0.1f));
        return ResourceType.getSimpleBaseCost(type, amount);
    }

    /**
     * Sum of the harvest resources.
     * @return The sum of all resource intakes.
     */
    public int getResourcesSum(Game game) {
        int[] resources = getResources(game);
        int sum = 0;
        for (int r : resources) sum += r;
        return sum;
    }

    /**
     * Move the action expire time back.
     * @param millis Milliseconds to subtract.
     */
    void timeSkip(long millis) {
        // Moving the expiry earlier finishes actions sooner and adds production minutes for type
        // 6.
        actionExpireSystemTime -= millis;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Buildings compare equal by id alone.
        if (o instanceof Building) return id == ((Building) o).id;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
