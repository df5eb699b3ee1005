/*
 * Drives the map screen of a local game through its dialogs under Robolectric, checking both what
 * they show and what they change in the game data. openLocalGame builds and saves a game, then
 * navigates to the map. stand and standInRange feed GPS fixes through the shadow LocationManager,
 * and open, actions and tap work the building dialog by marker and by row title. After the map is
 * open, each test reads the active game back from the DataManager singleton. Its resource
 * assertions chain: each expected amount is the last one plus or minus what the latest action
 * moved.
 */
package eu.obdalia.basebuilder.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.BuildingAction;
import eu.obdalia.basebuilder.data.BuildingType;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.basebuilder.data.GameUser;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.lib.preferences.Preferences;

/** The dialogs the map screen opens on a local game (jobs 18, 19, 21, 22) and auto-collect (28). */
@RunWith(RobolectricTestRunner.class)
public class MapDialogsTest {
    /**
     * The mine's building type from the game rules, fetched after TestApp.setUp in each test and
     * used by every localBuildBuilding call that places a mine.
     */
    BuildingType mineType;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        mineType = GameRules.getInstance().getBuildingType(BuildingType.MINE);
    }

    /**
     * The main screen, a local game of two players, 60 minutes and 500 m created as NewGameDialog
     * creates it (after setup has shaped it), and its map opened.
     */
    public static MainActivity openLocalGame(Consumer<Game> setup) {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before the activity starts, so the main screen comes up with the INTRO_MAIN flag
        // already true.
        Preferences.setBooleanUserPreference(app, "ui", Constants.INTRO_MAIN, true);
        MainActivity activity = TestApp.start();
        DataManager dataManager = DataManager.getInstance();
        dataManager.setupNewLocalGame(new LatLng(0, 0), 2, 60, 500, 500);
        Game game = dataManager.getActiveGame();
        // Set before saving, so the stored game carries the identify-intro flag as run.
        game.setIdentifyIntroRun(true);
        // setup works on the live game before the save, so the buildings, roads and resources it
        // adds are part of the stored copy the map opens on.
        setup.accept(game);
        dataManager.saveActiveGameToDisc(activity, game);
        // settle after navigating, so the map fragment exists when callers reach it through map().
        nav(activity).navigate(R.id.action_mainFragment_to_mapsFragment);
        TestApp.settle();
        return activity;
    }

    static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    /**
     * Casts the nav host's first child fragment; this holds only while that child is the map
     * screen, so call it with the map showing.
     */
    static MapFragment map(MainActivity activity) {
        return (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
    }

    /** A position fix from the platform's GPS provider. */
    static void stand(MainActivity activity, LatLng pos) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(pos.latitude);
        location.setLongitude(pos.longitude);
        location.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to the registered listeners, and settle lets
        // the map react before the caller asserts.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        TestApp.settle();
    }

    /** Stands there long enough for the "stay N seconds" warning to clear. */
    static void standInRange(MainActivity activity, LatLng pos) throws InterruptedException {
        stand(activity, pos);
        // A real wall-clock sleep of 5.1 seconds, so every call adds that much to a test's run
        // time.
        Thread.sleep(5100);
    }

    /** The building's production ends now, as if its owner had waited without acting. */
    static void finishProduction(Building building) throws Exception {
        // timeSkip is private on Building, so it is reached by reflection and made accessible; if
        // no such method exists the test fails with NoSuchMethodException.
        Method timeSkip = Building.class.getDeclaredMethod("timeSkip", long.class);
        timeSkip.setAccessible(true);
        // Moves only this building's clock, by 60 × 60000 = 3,600,000 ms, one hour, which covers
        // the longest listed order, "Produce 300 (1h)".
        timeSkip.invoke(building, 60 * 60000L);
    }

    /** A tap on the building's marker. */
    static void open(MainActivity activity, Building building) {
        MapFragment map = map(activity);
        // The marker is looked up by building id, onMarkerClick must report the click as handled,
        // and after settle the building dialog must be the current destination.
        assertTrue(map.onMarkerClick(map.buildingMarkers.get(building.getId())));
        TestApp.settle();
        assertEquals(R.id.buildingDialog, nav(activity).getCurrentDestination().getId());
    }

    /** The building dialog's actions as shown: title, and " / warning" where one shows. */
    static List<String> actions(MainActivity activity) {
        // Only rows the RecyclerView has as children, that is rows laid out, are read;
        // getChildCount does not count rows that were never laid out.
        RecyclerView list = TestApp.top(activity).findViewById(R.id.buildingActions);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView warning = row.findViewById(R.id.actionWarning);
            shown.add(((TextView) row.findViewById(R.id.actionTitle)).getText()
                    + (warning.getVisibility() == View.VISIBLE ? " / " + warning.getText() : ""));
        }
        return shown;
    }

    /**
     * Clicks the first laid-out row whose title equals title exactly and then settles; the warning
     * is not compared, so a row is found even while it shows one.
     */
    static void tap(MainActivity activity, String title) {
        RecyclerView list = TestApp.top(activity).findViewById(R.id.buildingActions);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.actionTitle)).getText().toString().equals(title)) {
                row.performClick();
                TestApp.settle();
                return;
            }
        }
        // Without a match the failure lists the rows as actions() reports them, showing what was
        // offered instead.
        throw new AssertionError(title + " not in " + actions(activity));
    }

    @Test
    public void buildingDialogOrdersCancelsCollectsBuildsRoadsStealsAndAttacks() throws Exception {
        // An array lets the setup lambda hand out the mines it builds, since a lambda cannot
        // assign local variables.
        Building[] mines = new Building[2];
        MainActivity activity = openLocalGame(game -> {
            // Building 1 is my castle and building 2 the AI's; each mine goes 30 along x from its
            // owner's castle.
            Building castle = game.getBuilding(1), aiCastle = game.getBuilding(2);
            mines[0] = game.localBuildBuilding(castle.x + 30, castle.y, mineType, game.getMe());
            mines[1] = game.localBuildBuilding(aiCastle.x + 30, aiCastle.y, mineType, game.getUsers().get(1));
            // 100 knights, the start of the 100 - 1 - 50 check at the end.
            game.getMe().addResources(ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, 100));
        });
        Game game = DataManager.getInstance().getActiveGame();
        GameUser me = game.getMe();
        Building castle = game.getBuilding(1), mine = mines[0], aiMine = mines[1];
        standInRange(activity, mine.getPosition());

        open(activity, mine);
        // The unconnected mine cannot start a road, so that row carries its warning, and the four
        // production orders follow.
        assertEquals(Arrays.asList("Start road / Roads must start from buildings connected to your Castle.",
                "Produce 25 (5m)", "Produce 75 (15m)", "Produce 150 (30m)", "Produce 300 (1h)"), actions(activity));
        tap(activity, "Produce 25 (5m)");
        // Choosing an order closes the dialog and returns to the map.
        assertEquals(R.id.mapsFragment, nav(activity).getCurrentDestination().getId());
        assertTrue(mine.hasActualAction());

        open(activity, mine);
        tap(activity, "Cancel orders");
        assertFalse(mine.hasActualAction());
        tap(activity, "Produce 25 (5m)");
        // Six minutes passes the five-minute order, so "Collect resources" is offered; collecting
        // adds 25 to the 400 materials, 425.
        game.skipTime(activity, 6 * 60000L);
        open(activity, mine);
        tap(activity, "Collect resources");
        assertEquals(400 + 25, me.getResourceAmount(ResourceType.MATERIAL));
        // The dialog stays open after collecting, so it is closed by hand.
        TestApp.click(activity, R.id.buildingClose);

        open(activity, castle);
        // Start road records the castle as the game's pending road start, and the mine's dialog
        // then offers "Finish road" as its first row.
        tap(activity, "Start road");
        assertEquals(castle, game.getStartConnectionFrom());
        open(activity, mine);
        assertEquals("Finish road", actions(activity).get(0));
        tap(activity, "Finish road");
        assertTrue(game.hasConnection(castle, mine));
        // The road costs 40 materials: 425 - 40 = 385.
        assertEquals(425 - 40, me.getResourceAmount(ResourceType.MATERIAL));
        // The dialog stays open after Finish road and the mine is now connected, so it offers
        // "Start road"; reopened, it offers "Cancel road", which clears the pending start.
        tap(activity, "Start road");
        open(activity, mine);
        tap(activity, "Cancel road");
        assertNull(game.getStartConnectionFrom());
        TestApp.click(activity, R.id.buildingClose);

        // the AI has ordered production at its mine; it is done
        finishProduction(aiMine);
        // A fifth of the AI mine's materials, read before stealing and rounded down by int
        // division; e.g. 77 gives 15.
        int stolen = aiMine.getResources(game)[ResourceType.MATERIAL] / 5;
        standInRange(activity, aiMine.getPosition());
        open(activity, aiMine);
        // Another player's building offers only these two actions.
        assertEquals(Arrays.asList("Steal resources", "Attack"), actions(activity));
        tap(activity, "Steal resources");
        assertTrue(stolen > 0);
        assertEquals(385 + stolen, me.getResourceAmount(ResourceType.MATERIAL));
        // Stealing removes its own row, leaving Attack.
        assertEquals(Arrays.asList("Attack"), actions(activity));
        tap(activity, "Attack");
        // The attack removes the AI mine from the game and returns to the map.
        assertNull(game.getBuilding(aiMine.getId()));
        assertEquals(100 - 1 - 50, me.getResourceAmount(ResourceType.KNIGHTS));
        assertEquals(R.id.mapsFragment, nav(activity).getCurrentDestination().getId());
    }

    @Test
    public void roadsStartFromTheCastleNetworkAndReachAtMostTheRoadLength() {
        Building[] mines = new Building[3];
        MainActivity activity = openLocalGame(game -> {
            Building castle = game.getBuilding(1);
            // Points along x toward 0 from the castle, so mines[0] and mines[1] sit 100 and 200
            // along it, while mines[2] sits 30 off along y.
            int away = castle.x > 0 ? -1 : 1;
            mines[0] = game.localBuildBuilding(castle.x + away * 100, castle.y, mineType, game.getMe());
            mines[1] = game.localBuildBuilding(castle.x + away * 200, castle.y, mineType, game.getMe());
            mines[2] = game.localBuildBuilding(castle.x, castle.y + 30, mineType, game.getMe());
        });
        Game game = DataManager.getInstance().getActiveGame();
        Building castle = game.getBuilding(1);
        // Works on the map's view model directly, so each action's warning is read without opening
        // the dialog.
        MapViewModel model = new ViewModelProvider(activity).get(MapViewModel.class);

        // Builds the chain castle → mines[0] → mines[1] through the game itself, with no dialog.
        game.setStartConnectionFrom(activity, castle);
        game.connectBuildings(activity, mines[0]);
        game.setStartConnectionFrom(activity, mines[0]);
        game.connectBuildings(activity, mines[1]);
        // mines[1] reaches the castle through mines[0], so starting there gives no warning but the
        // position one.
        assertEquals(null, warning(model, activity, mines[1], BuildingAction.CONNECT_START, true));
        assertEquals("Roads must start from buildings connected to your Castle.",
                warning(model, activity, mines[2], BuildingAction.CONNECT_START, true));

        game.setStartConnectionFrom(activity, castle);
        // With the castle as start, mines[1] at 200 is too far, and mines[0] already has its road.
        assertEquals("Too far away for a road.", warning(model, activity, mines[1], BuildingAction.CONNECT_FINISH, false));
        assertEquals("These buildings are already connected.", warning(model, activity, mines[0], BuildingAction.CONNECT_FINISH, false));
        // With 1000 materials taken, the 30-long road to mines[2] fails on its cost alone.
        game.getMe().removeResources(ResourceType.getSimpleBaseCost(ResourceType.MATERIAL, 1000));
        assertEquals("Not enough resources", warning(model, activity, mines[2], BuildingAction.CONNECT_FINISH, false));
    }

    /** The warning of the building dialog's action, ignoring the position warning if asked. */
    static String warning(MapViewModel model, MainActivity activity, Building building, int action, boolean positionIsOk) {
        // Selecting the building and refreshing rebuilds the model's action list, which is then
        // scanned for the action id.
        model.setSelectedBuilding(building);
        model.updateBuildingActions(activity);
        for (BuildingAction shown : model.getBuildingActions()) {
            if (shown.getAction() == action) {
                CharSequence warning = shown.getWarning();
                // No fix is given in this test, so with positionIsOk the "Waiting for your
                // position..." warning counts as none; any other warning comes back as text.
                if (warning == null || positionIsOk && warning.toString().equals("Waiting for your position..."))
                    return null;
                return warning.toString();
            }
        }
        // Fails when the building does not offer that action at all.
        throw new AssertionError("no action " + action);
    }

    @Test
    public void resourcesDialogResearchesLevelByLevel() {
        // 150 knowledge: 100 pays the first material level, and the other 50 go toward the second.
        MainActivity activity = openLocalGame(game ->
                game.getMe().addResources(ResourceType.getSimpleBaseCost(ResourceType.KNOWLEDGE, 150)));
        TestApp.click(activity, R.id.mapInventory);
        View dialog = TestApp.top(activity);
        TextView material = dialog.findViewById(R.id.resourcesResearchMaterialText);
        TextView knowledge = dialog.findViewById(R.id.resourcesScienceText);
        assertEquals("No bonus yet\n\n0/100 to\n+10% when collecting", material.getText().toString());

        TestApp.click(activity, R.id.resourcesResearchMaterialButton);
        // First click: level one is reached, and 150 - 100 = 50 knowledge is left, shown as "50 of
        // 1000".
        assertEquals("+10% when collecting\n\n0/200 to\n+20% when collecting", material.getText().toString());
        assertTrue(knowledge.getText().toString().startsWith("50 of 1000"));

        TestApp.click(activity, R.id.resourcesResearchMaterialButton);
        // The second click puts the last 50 into the 200 that level two needs; the knights
        // research button is disabled after that.
        assertEquals("+10% when collecting\n\n50/200 to\n+20% when collecting", material.getText().toString());
        assertFalse(dialog.findViewById(R.id.resourcesResearchKnightsButton).isEnabled());
    }

    @Test
    public void eventsDialogChatsWithTheAiAndTheMapShowsTheTenNewestEvents() {
        MainActivity activity = openLocalGame(game -> { });
        TestApp.click(activity, R.id.mapEventBox);
        View dialog = TestApp.top(activity);
        EditText text = dialog.findViewById(R.id.eventChatText);
        View submit = dialog.findViewById(R.id.eventChatSubmit);
        // Submit stays disabled while the chat field is empty.
        assertFalse(submit.isEnabled());
        // Six messages, each sent by the submit button, which empties the field again.
        for (int i = 1; i <= 6; i++) {
            text.setText("Hello " + i);
            assertTrue(submit.isEnabled());
            TestApp.click(activity, R.id.eventChatSubmit);
        }
        assertEquals("", text.getText().toString());
        assertFalse(submit.isEnabled());
        List<String> rows = new ArrayList<>();
        RecyclerView list = dialog.findViewById(R.id.eventList);
        // Only laid-out rows are read, and containsAll ignores their order.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.eventTitle)).getText().toString());
        String answer = "Random AI-1: I am just a stupid bot and I do not understand what you write.";
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("(You): Hello 6", answer)));

        TestApp.click(activity, R.id.eventClose);
        // The map's event box shows one event per line, newest first: ten lines, with the AI's
        // answer above my last message.
        String[] box = ((TextView) activity.findViewById(R.id.mapEventBox)).getText().toString().split("\n");
        assertEquals(10, box.length);
        assertEquals(answer, box[0]);
        assertEquals("(You): Hello 6", box[1]);
    }

    @Test
    public void scoreDialogShowsMyVictoryPointsTheirSourcesAndTheTerritoryChart() throws Exception {
        MainActivity activity = openLocalGame(game -> {
            Building castle = game.getBuilding(1);
            // A vassal 110 along y from the castle, given action 30, has 31 minutes skipped and is
            // collected, which brings the 150 VP; the mine is built after that.
            Building vassal = game.localBuildBuilding(castle.x, castle.y + 110, GameRules.getInstance().getBuildingType(BuildingType.VASSAL), game.getMe());
            game.setBuildingAction(RuntimeEnvironment.getApplication(), vassal, 30);
            game.skipTime(RuntimeEnvironment.getApplication(), 31 * 60000L);
            game.collect(RuntimeEnvironment.getApplication(), vassal);
            game.localBuildBuilding(castle.x + 30, castle.y, mineType, game.getMe());
        });
        TestApp.click(activity, R.id.mapScore);
        View dialog = TestApp.top(activity);
        assertEquals("(You): 150 VP\n150 VP from Vassal\nRandom AI-1: ? VP",
                ((TextView) dialog.findViewById(R.id.scoreText)).getText().toString().replace("\uFFFC ", ""));

        // one line per player, from the vassal's snapshot to the mine's, 31 skipped minutes later
        List<ILineDataSet> lines = ((LineChart) dialog.findViewById(R.id.scoreChart)).getData().getDataSets();
        assertEquals(2, lines.size());
        ILineDataSet mine = lines.get(0);
        Entry first = mine.getEntryForIndex(0), last = mine.getEntryForIndex(mine.getEntryCount() - 1);
        assertEquals(0f, first.getX(), 0f);
        // X is in days: 31 minutes / 1440 minutes a day ≈ 0.0215.
        assertEquals(31f / 1440, last.getX(), 0.001f);
        assertTrue(first.getY() > 0 && last.getY() > 0);
    }

    @Test
    public void supporterCollectsOnEachFixAsTheSupporterSettingsSay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Castle collecting starts off, so the first collecting fix takes from the mine only.
        Preferences.setBooleanUserPreference(app, Constants.PREF_SETTINGS, Constants.AUTOMODE_COLLECT_FROM_CASTLE, false);
        Building[] mine = new Building[1];
        MainActivity activity = openLocalGame(game -> {
            Building castle = game.getBuilding(1);
            mine[0] = game.localBuildBuilding(castle.x + 30, castle.y, mineType, game.getMe());
            // by road the mine is also reached from the castle
            game.setStartConnectionFrom(app, castle);
            game.connectBuildings(app, mine[0]);
            // A five-minute order, finished by the six skipped minutes.
            game.setBuildingAction(app, mine[0], 5);
            game.skipTime(app, 6 * 60000L);
        });
        // my account, as the server sends it, with a supporter date an hour ahead
        long future = System.currentTimeMillis() / 1000 + 3600;
        // Merges the account the way a server reply is merged; "me" picks user 10 as the player,
        // and ts is the supporter date in seconds.
        DataManager.getInstance().addData(app, new JSONObject("{\"me\":10,\"u\":[{\"i\":10,\"n\":\"Sam\",\"tc\":1,\"tl\":1,\"ts\":" + future + "}]}"), false);
        Game game = DataManager.getInstance().getActiveGame();
        GameUser me = game.getMe();
        Building castle = game.getBuilding(1);
        standInRange(activity, mine[0].getPosition());
        // Nothing is collected after the first fix and the wait: 360 is 400 less the 40 the road
        // cost.
        assertEquals(360, me.getResourceAmount(ResourceType.MATERIAL));

        stand(activity, mine[0].getPosition());
        // The next fix collects the mine's 25 and logs one COLLECT event, while the castle keeps
        // its resources.
        assertEquals(360 + 25, me.getResourceAmount(ResourceType.MATERIAL));
        assertTrue(castle.hasResources(game));
        assertEquals(1, game.getEventCount(me.getId(), BBEvent.COLLECT));

        Preferences.setBooleanUserPreference(app, Constants.PREF_SETTINGS, Constants.AUTOMODE_COLLECT_FROM_CASTLE, true);
        stand(activity, mine[0].getPosition());
        // With castle collecting on, the next fix also collects from the castle, reached by road:
        // 385 + 30 = 415.
        assertEquals(385 + 30, me.getResourceAmount(ResourceType.MATERIAL));

        game.setBuildingAction(app, mine[0], 5);
        game.skipTime(app, 6 * 60000L);
        Preferences.setBooleanUserPreference(app, Constants.PREF_SETTINGS, Constants.AUTOMODE_ENABLE, false);
        stand(activity, mine[0].getPosition());
        // With auto mode off, the finished order is not collected, so the amount stays 415.
        assertEquals(415, me.getResourceAmount(ResourceType.MATERIAL));

        Preferences.setBooleanUserPreference(app, Constants.PREF_SETTINGS, Constants.AUTOMODE_ENABLE, true);
        // Auto mode is back on, but the supporter date drops to second 1, long past, so the fix
        // collects nothing.
        DataManager.getInstance().addData(app, new JSONObject("{\"u\":[{\"i\":10,\"n\":\"Sam\",\"tc\":1,\"tl\":1,\"ts\":1}]}"), false);
        stand(activity, mine[0].getPosition());
        assertEquals(415, me.getResourceAmount(ResourceType.MATERIAL));
    }
}
