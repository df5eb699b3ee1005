/*
 * Holds one player's state in a game: resource amounts, research progress, the map centre, the
 * starting position and the building where a road connection was started. It can be built from
 * streamed JSON or from a JSONObject, and writeJsonStream produces the same short keys that both
 * readers accept. Resource changes go through hasResources/removeResources and
 * resourcesFit/addResources, and the latter pair caps amounts at the rules' userCapacity. Research
 * turns banked knowledge into points, and each level costs double the previous one.
 */
package eu.obdalia.basebuilder.data;

import android.text.SpannableStringBuilder;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUser {
    int id;
    /**
     * Indexed by the ResourceType constants. researchDone below uses the same indexing.
     */
    int[] resources = new int[ResourceType.getArraySize()];
    /**
     * Holds the id of the building where a connection was started, or 0 for none.
     */
    int startedConnecting = 0;
    double clat;//Center of world lat
    double clng;//Center of world lng
    int[] researchDone = new int[ResourceType.getArraySize()];
    int startx;
    int starty;

    /**
     * A new player starts with 500 material and nothing else. The E6 coordinates are stored as
     * given in startx and starty.
     */
    public GameUser(byte uid, int latE6, int lngE6) {
        this.id = uid;
        resources[ResourceType.MATERIAL] = 500;//Starting material
        startx = latE6;
        starty = lngE6;
    }

    public GameUser(JsonReader jsr) throws IOException {
        jsr.beginObject();
        while (jsr.hasNext()) {
            String name = jsr.nextName();

            if( name.equals("i") ) {
                id = jsr.nextInt();

            } else if ( name.equals("re") ) {
                jsr.beginArray();
                int i=0;
                while (jsr.hasNext()) {
                    // Writes into the fixed-size array in order, so the entries must follow the
                    // ResourceType order.
                    resources[i++] = jsr.nextInt();
                }
                jsr.endArray();

            } else if ( name.equals("rd") ) {
                jsr.beginArray();
                int i=0;
                while (jsr.hasNext()) {
                    researchDone[i++] = jsr.nextInt();
                }
                jsr.endArray();

            } else if ( name.equals("clat") ) {
                clat = jsr.nextDouble();

            } else if ( name.equals("clng") ) {
                clng = jsr.nextDouble();

            } else if ( name.equals("cs") ) {
                startedConnecting = jsr.nextInt();

            } else if ( name.equals("sx") ) {
                startx = jsr.nextInt();

            } else if ( name.equals("sy") ) {
                starty = jsr.nextInt();

            } else {
                jsr.skipValue();
            }
        }
        jsr.endObject();
    }

    public GameUser(JSONObject jsonObject) throws JSONException {
        // "i" is required here, and getInt throws JSONException when it is missing. Every other
        // key falls back to a default.
        id = jsonObject.getInt("i");

        //Resources (optional)
        if(jsonObject.has("re")) {
            JSONArray arResources = jsonObject.getJSONArray("re");
            // Always sized to every resource type, so a shorter array leaves the remaining amounts
            // at 0.
            resources = new int[ResourceType.getArraySize()];
            for( int i=0; i<arResources.length(); i++ ) {
                resources[i] = arResources.getInt(i);
            }
        }

        //Research (optional)
        if(jsonObject.has("rd")) {
            JSONArray arResearch = jsonObject.getJSONArray("rd");
            // Unlike resources, this array takes the length of the incoming array.
            researchDone = new int[arResearch.length()];
            for( int i=0; i<arResearch.length(); i++ ) {
                researchDone[i] = arResearch.getInt(i);
            }
        }

        clat = jsonObject.optDouble("clat", 0);
        clng = jsonObject.optDouble("clng", 0);

        startedConnecting = jsonObject.optInt("cs", 0);

        startx = jsonObject.optInt("sx", 0);
        starty = jsonObject.optInt("sy", 0);
    }

    public void writeJsonStream(JsonWriter writer) throws IOException {
        // Fields equal to 0 are left out below. Both readers default them to 0, so a round trip
        // gives back the same values.
        writer.beginObject();
        writer.name("i").value(id);

        //Output resources
        writer.name("re").beginArray();
        for( int n : resources) {
            writer.value(n);
        }
        writer.endArray();

        //Output research
        writer.name("rd").beginArray();
        for( int n : researchDone) {
            writer.value(n);
        }
        writer.endArray();

        //startedConnecting (not written if 0)
        if( startedConnecting >0 ) {
            writer.name("cs").value(startedConnecting);
        }

        //Center
        if(clat!=0) writer.name("clat").value(clat);
        if(clng!=0) writer.name("clng").value(clng);

        //Starting pos
        if( startx!=0 ) writer.name("sx").value(startx);
        if( starty!=0 ) writer.name("sy").value(starty);

        writer.endObject();
    }

    /**
     * Copies only the mutable game state. The id and starting position stay as they are. The
     * arrays are taken by reference, so this user and oUser share them afterwards.
     */
    public void updateData(GameUser oUser ) {
        resources = oUser.resources;
        researchDone = oUser.researchDone;
        clat = oUser.clat;
        clng = oUser.clng;
        // A 0 from the other user never clears a connection already started locally.
        if( oUser.startedConnecting>0 ) {
            startedConnecting = oUser.startedConnecting;
        }
    }

    public int getResourceAmount(int type) {
        return resources[type];
    }

    //Check if user has enough of all needed resources
    public boolean hasResources(int[] nr) {
        // Only indices present in nr are compared. For example, nr of length 1 checks material
        // alone.
        for( int i=0; i<nr.length; i++ ) {
            if( resources[i]<nr[i] ) {
                return false;
            }
        }
        return true;
    }

    public void removeResources(int[] nr) {
        for( int i=0; i<nr.length; i++ ) {
            resources[i] -= nr[i];
            // Amounts are clamped at 0, so removing more than is held never goes negative.
            if (resources[i] < 0) {
                resources[i] = 0;
            }
        }
    }

    //Handles affection by Capacity
    public void addResources(int[] nr) {
        // Example: with capacity 1000 and 900 material, adding 200 stores 1000. Victory points are
        // not limited and can exceed capacity.
        int capacity = GameRules.getInstance().userCapacity;
        for( int i=0; i<nr.length; i++ ) {
            resources[i] += nr[i];
            if( resources[i] > capacity && ResourceType.isLimited(i) ) {
                resources[i] = capacity;
            }
        }
    }

    //True if new resources fit in capacity limits
    public boolean resourcesFit (int[] nr) {
        int capacity = GameRules.getInstance().userCapacity;
        for( int i=0; i<nr.length; i++ ) {
            // Makes the same capacity check as addResources without changing anything, so callers
            // can refuse an action instead of losing the excess.
            if (ResourceType.isLimited(i) && resources[i] + nr[i] > capacity) {
                return false;
            }
        }
        return true;
    }


    /**
     * Spends knowledge on the given research type and returns true only when a level was
     * completed. Example: with 250 points done the level is 1, the progress is 150 of 200 and the
     * gap is 50. With 80 knowledge, done becomes 300, knowledge becomes 30 and the result is true.
     * With 30 knowledge, done becomes 280, knowledge becomes 0 and the result is false.
     */
    boolean research(int type) {
        int knowledge = getResourceAmount(ResourceType.KNOWLEDGE);
        if( knowledge==0 ) {
            return false;
        }

        int lvl = getResearchBonusLevel(type);
        int done = addedResearchAtLevel(type, lvl);

        int toLvl = researchCostToNextLevel(lvl);

        int gap = (toLvl-done);

        if( knowledge>=gap ) {
            //Add the needed amount to level up, bank rest
            researchDone[type]+=gap;
            resources[ResourceType.KNOWLEDGE]-= gap;
            return true;

        } else {
            //Not enough to level up, dump all of it
            researchDone[type]+=knowledge;
            resources[ResourceType.KNOWLEDGE] = 0;
            return false;
        }
    }

    //Convert a research score into a level (0, 1, 2, ...)
    public int getResearchBonusLevel(int type) {
        // Level thresholds are cumulative: 100 points give level 1, 300 give level 2 and 700 give
        // level 3, because each level costs twice the one before.
        int done = this.researchDone[type];
        int lvl = 0;
        int required = 100;
        while(done>=required) {
            lvl++;
            done-=required;
            required *= 2;//Steeper and steeper progress
        }
        return lvl;
    }

    public int[] getResearchBonusLevels () {
        // Covers only material, knights and knowledge in that order. Victory points have no
        // research level here.
        return new int[]{getResearchBonusLevel(ResourceType.MATERIAL), getResearchBonusLevel(ResourceType.KNIGHTS), getResearchBonusLevel(ResourceType.KNOWLEDGE)};
    }

    public CharSequence getResearchText(int type) {
        int bonus = getResearchBonusLevel(type);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append( getBonusText(bonus) );
        ssb.append("\n\n");

        //Next level:
        int done = addedResearchAtLevel(type, bonus);
        int next = researchCostToNextLevel(bonus);
        // Shows progress inside the current level, for example "150/200 to" for 250 points done,
        // followed by the next level's bonus text.
        ssb.append("" + done +"/"+ next + " to").append("\n");
        ssb.append(getBonusText(bonus+1));

        return ssb;
    }

    //Just a loop for calculating cost to level up (in theory could be done with a formula, but whatever)
    private int researchCostToNextLevel(int lvl) {
        // Gives 100 × 2^lvl. For example, level 0 needs 100 and level 2 needs 400.
        int required = 100;
        while( lvl>0 ) {
            required *= 2;
            lvl--;
        }
        return required;
    }

    //Determine the remainder of X points added from previous levels. Used for displaying progress.
    private int addedResearchAtLevel(int type, int lvl) {
        int remains = researchDone[type];
        int required = 100;//Start at lvl0
        for( int i=0; i<=lvl; i++ ) {
            // The while loop strips every completed level on the first pass, so the result equals
            // the leftover that getResearchBonusLevel reaches. For 250 points that leftover is
            // 150.
            while( remains>=required ) {
                remains -= required;
                required *= 2;//Steeper and steeper progress
            }
        }
        return remains;
    }

    private String getBonusText(int bonus) {
        BBApplication bba = BBApplication.getInstance();
        if( bonus==0 ) {
            return bba.getLocalizedString(R.string.bonusNone);
        }
        // The level times ten is passed as the format argument. Level 0 uses its own string
        // instead.
        return bba.getLocalizedString(R.string.bonusN, bonus*10 );
    }

    public void setCurrentCenter(LatLng pos) {
        clat = pos.latitude;
        clng = pos.longitude;
    }

    public int getId() {
        return id;
    }

    public boolean hasDoneResearch() {
        // True as soon as any research type has at least one point, even if no level has been
        // reached yet.
        for( int i : researchDone ) {
            if( i>0 ) return true;
        }
        return false;
    }

    public void setStartedConnecting(Building building) {
        if(building==null) {
            // Null clears the pending connection by storing 0, the same value the JSON writer
            // omits.
            startedConnecting = 0;
        } else {
            startedConnecting = building.id;
        }
    }

    public int getStartedConnecting() {
        return startedConnecting;
    }
}
