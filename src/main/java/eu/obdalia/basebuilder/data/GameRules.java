/*
 * Loads the shared game rules and exposes them as a single process-wide instance. getInstance
 * prefers a rules file cached in the app's private storage and falls back to the bundled raw
 * resource when that file cannot be opened. The constructor walks one JSON object and fills the
 * numeric limits and a map of building types. While doing so it builds the list of entries for the
 * build-type spinner. setInstance lets a freshly parsed GameRules replace the cached one for all
 * later callers.
 */
package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.util.JsonReader;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.LocationSingleton;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.ui.SSBItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

/*
This class handles loading of game rules, from the cached file or from resources.
*/
public class GameRules {
	/**
	 * Volatile so that a thread passing the unlocked null check sees a fully constructed object
	 * rather than a partly initialised one.
	 */
	private static volatile GameRules INSTANCE;

	public static GameRules getInstance () {
		Context context = BBApplication.getInstance();
		if (INSTANCE==null) {
			// The second null check inside the lock stops two threads that both saw null from each
			// parsing the rules and overwriting INSTANCE.
			synchronized (LocationSingleton.class) {
				// Double check
				if (INSTANCE == null) {
					JsonReader jsr = null;
					try {
						// Read from cached file
						InputStream is = context.openFileInput(Constants.FILE_GAMERULES);
						jsr = new JsonReader(new InputStreamReader(is, "UTF-8"));
					} catch (IOException e) {
						// File not found is normal situation, ignore it
						if (!(e instanceof FileNotFoundException)) {
							// Something else happened, let's crash report
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}

					try {
						// No file, take defaults from resource
						if( jsr==null ) {
							// Reached only when the cached file could not be opened, so the raw
							// resource is the guaranteed source of rules.
							InputStream is = context.getResources().openRawResource(R.raw.gamerules);
							jsr = new JsonReader(new InputStreamReader(is, "UTF-8"));
						}
						try {
							INSTANCE = new GameRules(jsr);
						} finally {
							// Closing the JsonReader also closes the stream beneath it, and the
							// finally block does this even when parsing throws.
							jsr.close();
						}
					} catch (IOException e) {
						// Invalid data
						throw new RuntimeException("Invalid GameRules file", e);
					}
				}
			}
		}
		return INSTANCE;
	}

	public static void setInstance(GameRules gr){
		INSTANCE = gr;
	}

	public SparseArray<BuildingType> buildingTypes = new SparseArray<>();
	public int productionTime;
	public int productionAmount;
	public int buildingMinDistance;
	public int buildingMinDistanceBig;
	public int roadCost;
	public int roadMaxLength;
	public int userRange;
	public int userCapacity;
	ArrayList<SSBItem> buildTypeSpinnerArray;

	public GameRules(JsonReader reader) throws IOException {
		buildTypeSpinnerArray = new ArrayList<>();
		// Index 0 of the spinner list is always this placeholder option, so real building types
		// start at index 1.
		buildTypeSpinnerArray.add(BuildingType.selectBuildingOption());

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if(name.equals("version")) {
				// The version value is read and dropped only to move the reader past it. The
				// checksum below is handled the same way.
				reader.nextInt();

			} else if (name.equals("productiontime")) {
				productionTime = reader.nextInt();

			} else if (name.equals("productionamount")) {
				productionAmount = reader.nextInt();

			} else if (name.equals("buildingmindist")) {
				buildingMinDistance = reader.nextInt();

			} else if (name.equals("buildingmindistbig")) {
				buildingMinDistanceBig = reader.nextInt();

			} else if (name.equals("roadcost")) {
				roadCost = reader.nextInt();

			} else if (name.equals("roadmaxdist")) {
				roadMaxLength = reader.nextInt();

			} else if (name.equals("usercapacity")) {
				userCapacity = reader.nextInt();

			} else if (name.equals("userrange")) {
				userRange = reader.nextInt();

			} else if (name.equals("buildings")) {
				reader.beginArray();
				while (reader.hasNext()) {
					BuildingType bt = new BuildingType(reader);
					// Keyed by each type's id, so getBuildingType is a direct lookup. A later
					// entry with the same id replaces the earlier one in this map.
					buildingTypes.put(bt.type, bt);
					// Types that may not be built are still stored in the map but get no spinner
					// entry.
					if( bt.mayBeBuilt() ) {
						buildTypeSpinnerArray.add(bt);
					}
				}
				reader.endArray();
			}else if(name.equals("checksum")) {
				reader.nextString();

			} else {
				// Unknown keys are skipped, so newer rule files with extra fields still parse.
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	public BuildingType getBuildingType(int type) {
		return  buildingTypes.get(type);
	}

	public BuildingType getRandomBuildingType() {
		// Picks uniformly among all loaded types, including ones that may not be built.
		// Random.nextInt throws if the map is empty.
		return buildingTypes.valueAt (new Random().nextInt(buildingTypes.size()));
	}

	public ArrayList<SSBItem> getBuildSpinnerTypes() {
		// Returns the live list rather than a copy, so changes by a caller are seen by everyone
		// using these rules.
		return buildTypeSpinnerArray;
	}
}
