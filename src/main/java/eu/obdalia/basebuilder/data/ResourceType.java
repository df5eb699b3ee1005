/*
 * Defines the four resource types as int constants that double as array indices, with one shared
 * instance for each. It also provides helpers for resource amount arrays of that size: creating,
 * adding, dividing and setting a single cost. Titles and icons are looked up by type.
 */
package eu.obdalia.basebuilder.data;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;

public class ResourceType {
    public static final int MATERIAL = 0;
    public static final int KNIGHTS = 1;
    public static final int KNOWLEDGE = 2;
    public static final int VICTORY_POINT = 3;
    private static ResourceType[] types;//All the type instances as an array

    static {
        // Each instance sits at the index equal to its constant, so getType(n) and the arrays
        // indexed by these constants stay aligned.
        types = new ResourceType[4];
        types[MATERIAL] = new ResourceType(MATERIAL);
        types[KNIGHTS] = new ResourceType(KNIGHTS);
        types[KNOWLEDGE] = new ResourceType(KNOWLEDGE);
        types[VICTORY_POINT] = new ResourceType(VICTORY_POINT);
    }

    public static ResourceType getType(int type) {
        return types[type];
    }

    /**
     * Every resource amount array in the game is sized by this value, which is 4.
     */
    public static int getArraySize() {
        return types.length;
    }

    public static ResourceType[] getTypes() {
        return types;
    }

    //Divides each amount in place
    public static int[] getPart(int[] amounts, int divisor) {
        for (int i = 0; i < amounts.length; i++) {
            // Mutates and returns the same array, with integer division truncating. For example,
            // {7,3,0,0} divided by 2 becomes {3,1,0,0}. A divisor of 0 throws ArithmeticException.
            amounts[i] /= divisor;
        }
        return amounts;
    }

    public static int[] getSimpleBaseCost(int type, int amount ) {
        // Gives a zeroed array with only one resource set. For example, (KNIGHTS, 5) gives
        // {0,5,0,0}.
        int[] costTotal = getBaseCost();
        costTotal[type] = amount;
        return costTotal;
    }

    public static void addToBase(int[] cost, int[] toAdd ) {
        // Adds in place into cost, while add below leaves both inputs untouched and returns a new
        // array.
        for( int i=0; i<cost.length; i++) {
            cost[i] += toAdd[i];
        }
    }

    public static int[] add(int[] amount1, int[] amount2 ) {
        int[] output = getBaseCost();
        for( int i=0; i<output.length; i++) {
            output[i] = amount1[i] + amount2[i];
        }
        return output;
    }

    int type;

    private ResourceType(int type) {
        this.type = type;
    }

    public static String getTitle(int type) {
        BBApplication bba = BBApplication.getInstance();
        switch( type ) {
            case VICTORY_POINT:
                return bba.getLocalizedString(R.string.resVictoryPoints );
            case MATERIAL:
                return bba.getLocalizedString(R.string.resMaterial );
            case KNIGHTS:
                return bba.getLocalizedString(R.string.resKnights );
            case KNOWLEDGE:
                return bba.getLocalizedString(R.string.resKnowledge );
        }
        // Unknown type ids fall through to "?" rather than throwing.
        return "?";
    }

    public String getTitle() {
        return getTitle(type);
    }

    public int getImage() {
        return getImage(type);
    }

    public int getType() {
        return type;
    }

    public static int[] getBaseCost() {
        return new int[getArraySize()];
    }

    public static int getImage(int type) {
        switch (type) {
            case MATERIAL:
                return R.drawable.res_material;
            case KNIGHTS:
                return R.drawable.res_horse;
            case KNOWLEDGE:
                return R.drawable.res_knowledge;
            case VICTORY_POINT:
                return R.drawable.res_victory_point;
        }
        // A value of 0 means no image for an unknown type.
        return 0;
    }

    public static boolean isLimited (int resourceType) {
        //All resources limited by user capacity except victory points
        return resourceType!=VICTORY_POINT;
    }
}
