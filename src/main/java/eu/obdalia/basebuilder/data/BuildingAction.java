package eu.obdalia.basebuilder.data;

import android.content.Context;

import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.Util;

import java.util.Arrays;

/**
 * Defines an action that the user can do at a building.
 *
 */
public class BuildingAction {
    /**
     * Commands use ids of zero or below, because any positive value is read as a production
     * duration. New commands must take a negative id that is not already used.
     */
    public static final int COLLECT = -1;
    public static final int CONNECT_START = -2;
    public static final int CONNECT_FINISH = -3;
    public static final int CONNECT_CANCEL = -4;
    public static final int STEAL = -5;
    public static final int ATTACK = -6;
    public static final int CANCEL_ACTION = 0;

    Game game;

    // Parent Building for the action
    Building building;

    // Specifies the action.
    // Action id of -1 means to collect resources.
    // Action id of 0 mean to cancel current action
    // Action id of -2 means to connect start a new connection
    // Action id of -3 means to connect to this building
    // Action id of -4 means to cancel a new connection
    // Action id of -5 means to steal from other player
    // Action id of -6 means to attack other player
    // Action id > 0 mean to produce something, the value being the duration
    int action;

    // Array of resource costs for the action.
    // A null value means that no resources are required
    int[] cost;

    // Warning message to display to the user
    CharSequence warning;

    // Extra info message to display to the user
    CharSequence info;

    public BuildingAction(Game game, Building building, int action) {
        this(game, building, action, null, null, null);
    }

    public BuildingAction(Game game, Building building, int action, CharSequence warning) {
        this(game, building, action, null, warning, null);
    }

    public BuildingAction(Game game, Building building, int action, CharSequence warning, CharSequence info) {
        this(game, building, action, null, warning, info);
    }

    public BuildingAction(Game game, Building building, int action, int[] cost, CharSequence warning) {
        this(game, building, action, cost, warning, null);
    }

    public BuildingAction(Game game, Building building, int action, int[] cost, CharSequence warning, CharSequence info) {
        this.game = game;
        this.building = building;
        this.action = action;
        this.cost = cost;
        this.warning = warning;
        this.info = info;
    }

    /// Returns the action title without creating a new object
    public static CharSequence getTitle(GameLite game, int action) {
        // Any positive action is production, and the value itself is the duration passed to
        // formatMinutesShort. For example, 30 gives a "Produce ..." title with the short form of
        // 30 minutes.
        if (action > 0) {
            int dur = action;
            return "Produce "+game.getProdResult(dur)+" ("+Util.formatMinutesShort(dur)+")";
        }
        switch(action) {
            case COLLECT: return "Collect resources";
            case CONNECT_START: return "Start road";
            case CONNECT_FINISH: return "Finish road";
            case CONNECT_CANCEL: return "Cancel road";
            case STEAL: return "Steal resources";
            case ATTACK: return "Attack";
            case CANCEL_ACTION: return "Cancel orders";
        }
        // Ids of zero or below that match no command get a fallback title rather than throwing.
        return "Unknown "+action;
    }


    public CharSequence getTitle() {
        return getTitle(game, action);
    }

    public CharSequence getCost(Context ctx, GameUser user) {
        // Callers get null, not empty text, when the action needs no resources.
        if (cost == null)
            return null;
        else
        	return Util.formatResources(ctx, cost, user);
    }

    /**
     * The warning wins over the info text; when both are null this returns null.
     */
    public CharSequence getWarning() {
        if (warning == null)
            return info;
        else
            return warning;
    }

    public static int getImage(Building building, int action) {
        // Production shows the image of the building's resource, or a generic work image when
        // there is no building.
        if (action > 0) {
            if (building == null)
                return R.drawable.action_work;
            else
                return building.getType().getResourceType().getImage();
        }

        switch(action) {
            case COLLECT: return R.drawable.action_collect;
            case CONNECT_START: return R.drawable.action_connect;
            case CONNECT_FINISH: return R.drawable.action_connect;
            case CONNECT_CANCEL: return R.drawable.action_connect_cancel;
            case STEAL: return R.drawable.action_steal;
            case ATTACK: return R.drawable.action_attack;
            case CANCEL_ACTION: return R.drawable.action_work_cancel;
        }
        return R.drawable.unknown;
    }

    public int getImage() {
        return getImage(building, action);
    }

    /**
     * Return if this action is active or if it is just information.
     */
    public boolean isActive() {
        // Any warning makes the action informational only, even when a cost is set. Info text
        // alone keeps it active.
        return (warning == null);
    }
    
    public int getAction() {
    	return action;
    }

    @Override
    public String toString() {
        return "BuildingAction{" +
                "action=" + action +
                ", warning=" + warning +
                ", cost=" + Arrays.toString(cost) +
                '}';
    }
}
