package eu.obdalia.basebuilder.data;

import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a connection between two buildings.
 */
public class Connection {
    int id;
    int startBuildingId;
    int endBuildingId;

    LatLng startPos;
    LatLng endPos;

    /// Who owns this connection.
    /// Set in setPositions() from the owner of the start building.
    int owner;

    /**
     * Only ids are written, under the same short keys the readers accept. Positions and owner must
     * be restored through setPositions() after reading.
     */
    public void writeJsonStream(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("i").value(id);
        jsonWriter.name("s").value(startBuildingId);
        jsonWriter.name("e").value(endBuildingId);
        jsonWriter.endObject();
    }

    public Connection(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String k = reader.nextName();
            if (k.equals("i")) {
                id = reader.nextInt();
            } else if (k.equals("s")) {
                startBuildingId = reader.nextInt();
            } else if (k.equals("e")) {
                endBuildingId = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public Connection(JSONObject object) throws JSONException {
        this.id = object.getInt("i");
        this.startBuildingId = object.getInt("s");
        this.endBuildingId = object.getInt("e");
    }

    public Connection(int id, int startBuildingId, int endBuildingId) {
        this.id = id;
        this.startBuildingId = startBuildingId;
        this.endBuildingId = endBuildingId;
    }

    /// Link this connection to the positions of the start and end building ids
    void setPositions(SparseArray<Building> mBuildings) {
        // Both ids must exist in mBuildings, because SparseArray.get returns null for a missing
        // key and this line would then throw.
        startPos = mBuildings.get(startBuildingId).position;
        endPos = mBuildings.get(endBuildingId).position;
        owner = mBuildings.get(startBuildingId).owner;
    }

    /**
     * Checks if this connections goes between building b1 and b2
     */
    boolean connects(Building b1, Building b2) {
        // Direction does not matter, so a connection matches either order of b1 and b2.
        return ((b1.id == startBuildingId) && (b2.id == endBuildingId))
                || ((b2.id == startBuildingId) && (b1.id == endBuildingId));
    }

    /// Returns the building id on the other end of this connection
    int getOtherEndBuildingId(Building building) {
        if (building.id == startBuildingId)
            return endBuildingId;
        if (building.id == endBuildingId)
            return startBuildingId;
        // Returns 0 when the building is at neither end of this connection.
        return 0;
    }
}
