/*
 * Describes each building kind, read from a JSON object with id, cost, def and range, and maps its
 * numeric type to titles, drawables, produced resource and build cost. A map marker is composed
 * from the base building image, an optional player-color overlay tinted with the owner's color,
 * and a state overlay chosen from idle, progress or material. getMapImage first rounds progress
 * into a bucket so the cache key repeats across similar states, and each instance builds a marker
 * only once per key. Type 0 is the "select building" placeholder made by selectBuildingOption.
 */
package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.JsonReader;

import com.google.android.gms.maps.model.BitmapDescriptor;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.Util;
import eu.obdalia.basebuilder.ui.SSBItem;
import eu.obdalia.lib.image.ImageUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Defines the possible building types.
 */
public class BuildingType implements SSBItem {
    // Generated map images, cached per combination of image parameters
    HashMap<String, BitmapDescriptor> cachedMapImage = new HashMap<String, BitmapDescriptor>();

	// Type definitions (type 0 is the "select building" option)
	public static final int MINE = 1;
	public static final int STABLE = 2;
	public static final int VASSAL = 3;
	public static final int LIBRARY = 4;
    public static final int FORTIFICATION = 5;
	public static final int CASTLE = 6;
    

    /// What type of building
    int type;

    /// Cost to build
    int cost;

    /// Range of influence if we are controlling area
    int range;

    /// Defensive value if we get attacked
    int defence;

    /**
     * The placeholder gets type 0, so toString shows the select title and getDescription returns
     * an empty string.
     */
    public static BuildingType selectBuildingOption() {
        return new BuildingType(0);
    }

    public BuildingType(JsonReader reader) throws IOException {
        // Starting at Integer.MAX_VALUE means a JSON object without a "cost" key leaves this type
        // reported as not buildable by mayBeBuilt.
        cost = Integer.MAX_VALUE;
        reader.beginObject();
        while (reader.hasNext()) {
            String k = reader.nextName();
            if (k.equals("id")) {
                type = reader.nextInt();
            } else if (k.equals("cost")) {
                cost = reader.nextInt();
            } else if (k.equals("def")) {
                defence = reader.nextInt();
            } else if (k.equals("range")) {
                range = reader.nextInt();
            } else {
                // Unknown keys are skipped so that extra fields do not stop parsing; the reader
                // must be positioned at the start of the object.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private BuildingType(int type) {
        this.type = type;
    }

    /**
     * Returns the distance for which this building may have influence (for controlling the area).
     */
    int getInfluence() {
        return range;
    }

    /**
     * Returns the image for the map marker in the given state.
     * Images are cached per combination of type, state, owner and rounded progress.
     */
    BitmapDescriptor getMapImage(Context context, boolean idle, boolean hasMaterial, byte owner, byte progress) {
        // Rounding first keeps the cache small, for example 80 becomes 75 and 60 becomes 50, and
        // both then share one cached marker per state.
        progress = adjustProgressPercent(progress);

        // The key joins the fields with no separators, for example type 1, not idle, has material,
        // owner 2 and progress 50 give "1falsetrue250".
        String key = ""+type+(idle)+(hasMaterial)+owner+progress;

        BitmapDescriptor r = cachedMapImage.get(key);
        if (r != null)
            return r;

        // Cache miss: compose the image once and store it under the same key.
        r = genImage(context, idle, hasMaterial, owner, progress);

        cachedMapImage.put(key, r);
        return r;
    }

    public int getImage() {
        return getImage(type);
    }

    /**
     * Zero means no flag overlay; genImage checks for zero before applying anything.
     */
    private int getPlayerColorImage() {
        if (type == BuildingType.CASTLE)
            return R.drawable.building_castle_flags;
        if (type == BuildingType.VASSAL)
            return R.drawable.building_influence_flag;
        return 0;
    }

    private BitmapDescriptor genImage(Context context, boolean idle, boolean hasMaterial, byte owner, int progress) {
        // Generate the correct bitmap
        ImageUtil.ImageMerge imageMerge = ImageUtil.startImageInMerge(context, getImage());

        int buildingColorId = getPlayerColorImage();

        // Add color image
        if (buildingColorId != 0) {
            // The owner byte indexes Game.PLAYER_COLORS, and OR-ing 0xff000000 forces the tint to
            // full opacity.
            imageMerge.applyImage(buildingColorId, Game.PLAYER_COLORS[owner]|0xff000000);
        }

        // Idle wins over progress and material. A progress of -1, which adjustProgressPercent
        // returns for any negative input, skips the busy images and falls through to the
        // hasMaterial check.
        if (idle) {
            imageMerge.applyImage(R.drawable.building_idle);
        } else if (progress >= 0) {
            // Actually building something
            if (progress >= 100) {
                // A finished run shows the same image as a building that has material waiting.
                imageMerge.applyImage(R.drawable.building_hasmaterial);
            } else if (progress >= 87) {
                imageMerge.applyImage(R.drawable.building_busy87);
            } else if (progress >= 75) {
                imageMerge.applyImage(R.drawable.building_busy75);
            } else if (progress >= 50) {
                imageMerge.applyImage(R.drawable.building_busy50);
            } else if (progress >= 25) {
                imageMerge.applyImage(R.drawable.building_busy25);
            } else {
                imageMerge.applyImage(R.drawable.building_busy0);
            }
        } else if (hasMaterial) {
            imageMerge.applyImage(R.drawable.building_hasmaterial);
        }

        return imageMerge.getBitmapDescriptor();
    }

    @Override
    public String toString() {
        return getTitle(type);
    }

    public static String getTitle(int type) {
        BBApplication app = BBApplication.getInstance();
        switch (type) {
            case 0: return app.getLocalizedString(R.string.buildingSelect);
            case MINE: return app.getLocalizedString(R.string.buildingMine);
            case STABLE: return app.getLocalizedString(R.string.buildingStable);
            case VASSAL: return app.getLocalizedString(R.string.buildingVassal);
            case LIBRARY: return app.getLocalizedString(R.string.buildingLibrary);
            case FORTIFICATION: return app.getLocalizedString(R.string.buildingFort);
            case CASTLE: return app.getLocalizedString(R.string.buildingCastle);
        }
        // Types outside 0 to 6 throw here, whereas the static getImage falls back to the unknown
        // drawable.
        throw new RuntimeException("Invalid building type:"+type);
    }

    public String getTitle() {
        return getTitle(type);
    }

    public CharSequence getDescription(Context context) {
        if (type == 0)
            return "";

        SpannableStringBuilder r = new SpannableStringBuilder();
        r.append("Influence ").append(Integer.toString(getInfluence()));
        r.append(", ").append("Defence ").append(Integer.toString(getDefence()));
        ResourceType resourceType = getResourceType();

        if (resourceType != null)
            r.append(", ").append("Produce ").append(resourceType.getTitle());
        r.append("\n").append("Build cost").append(": ");
        // Costs are formatted against the active game's own user, so an active game must exist
        // when this is called.
        r.append(Util.formatResources(context, buildCost(), DataManager.getInstance().getActiveGame().getMe()));
        return r;
    }

    /**
     * Returns the base cost to construct this building.
     */
    public int[] buildCost() {
        // The single cost value is passed with ResourceType.MATERIAL to getSimpleBaseCost, which
        // gives the resource array that Util.formatResources expects.
        return ResourceType.getSimpleBaseCost(ResourceType.MATERIAL, cost);
    }

    public int getDefence() {
        return defence;
    }

    /**
     * May this building type have actions?
     */
    public boolean mayHaveAction() {
        // FORTIFICATION and CASTLE are left out, so neither offers actions, even though CASTLE
        // produces MATERIAL in getResourceType.
        return (type == MINE) || (type == STABLE) || (type == LIBRARY) || (type == VASSAL);
    }

    public ResourceType getResourceType() {
        switch(type) {
            case MINE:
            // CASTLE falls through to share MINE's produced resource.
            case CASTLE:
                return ResourceType.getType(ResourceType.MATERIAL);
            case STABLE:
                return ResourceType.getType(ResourceType.KNIGHTS);
            case LIBRARY:
                return ResourceType.getType(ResourceType.KNOWLEDGE);
            case VASSAL:
                return ResourceType.getType(ResourceType.VICTORY_POINT);
            }
        // FORTIFICATION and type 0 produce nothing, which makes getDescription omit its "Produce"
        // part.
        return null;
    }

    public boolean isBuilding() {
        return type > 0;
    }

    public int getTypeId() {
        return type;
    }

    @Override
    public SpannableStringBuilder toSSB(Context context) {
        SpannableStringBuilder r = new SpannableStringBuilder();
        ImageUtil.addImage(context, r, getImage(), 24);
        r.append(" ").append(getTitle());
        return r;
    }

    public boolean mayBeBuilt() {
        // This is false only when the JSON gave no cost or a cost of Integer.MAX_VALUE.
        return cost < Integer.MAX_VALUE;
    }

    public boolean useBigDist() {
        // This is true for the same two types that get a player-color overlay in
        // getPlayerColorImage.
        return (type == CASTLE) || (type == VASSAL);
    }

    public static int getImage(int type) {
        if (type == 0)
            return R.drawable.add_building;
        if (type == MINE)
            return R.drawable.building_material2;
        if (type == STABLE)
            return R.drawable.building_stable;
        if (type == LIBRARY)
            return R.drawable.building_library;
        if (type == VASSAL)
            return R.drawable.building_influence;
        if (type == FORTIFICATION)
            return R.drawable.building_defence;
        if (type == CASTLE)
            return R.drawable.building_castle;
        return R.drawable.unknown;
    }

    /**
     * Maps progress to the bucket value used in the cache key, for example 120 gives 100, 90 gives
     * 87, 87 gives 75, 26 gives 25, 25 gives 0, and -5 gives -1. Each bucket except -1 and 0
     * catches values strictly above it, so a value sitting exactly on a threshold drops to the
     * bucket below.
     */
    byte adjustProgressPercent(byte progress) {
        if (progress < 0)
            return -1;
        if (progress >= 100)
            return 100;
        if (progress > 87)
            return 87;
        if (progress > 75)
            return 75;
        if (progress > 50)
            return 50;
        if (progress > 25)
            return 25;
        return 0;
    }
}
