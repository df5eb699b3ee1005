/*
 * Exercises local games through the DataManager singleton. newGame sets up a square board centred
 * at (0,0) and makes it the active game. Each test then drives that game with build, attack,
 * steal, research, mission and time-skip calls and checks the resources, places and saved fields
 * that result. Game time moves forward with skipTime, and the end results are read after the
 * skipped minutes pass the game's length and updateTo is called. The mission-dialog test goes
 * through the map screen instead, and the last tests check games listed from disc or built from
 * server JSON.
 */
package eu.obdalia.basebuilder.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.ui.map.MapDialogsTest;
import eu.obdalia.lib.geoutil.GeoUtil;

/** The rules of a local game, its missions (job 20), its AI and end (27), and its save file. */
@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {
    /**
     * Milliseconds in a minute, since skipTime and Building.timeSkip both take milliseconds.
     */
    static final int MINUTE = 60000;
    Application app;
    /**
     * Looked up again from the GameRules singleton before each test, after TestApp.setUp has run.
     */
    BuildingType mine, vassal;

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        app = RuntimeEnvironment.getApplication();
        mine = GameRules.getInstance().getBuildingType(BuildingType.MINE);
        vassal = GameRules.getInstance().getBuildingType(BuildingType.VASSAL);
    }

    /** A local game as NewGameDialog creates it, its influence drawn as the map draws it. */
    Game newGame(int players, int minutes, int size) {
        // Width and height are both size, and building positions in the tests are offsets from the
        // centre in board units.
        DataManager.getInstance().setupNewLocalGame(new LatLng(0, 0), players, minutes, size, size);
        Game game = DataManager.getInstance().getActiveGame();
        // The returned shares are thrown away, because the call is made only for its effect on the
        // game.
        game.getScorePercent();
        return game;
    }

    /**
     * A mission for user userId to hold 1000 knights, paying 200 victory points when it is
     * claimed.
     */
    static BBMission haveKnights(int id, int userId) {
        return new BBMission(id, userId, BBMission.HAVE_RESOURCE, 1000, 200).setResourceType(ResourceType.KNIGHTS);
    }

    @Test
    public void missionsDialogListsMyMissionsAndClaimsAReachedOne() {
        // The lambda prepares the game before the map opens. Missions 1 and 3 both ask for
        // knights, for users 1 and 2, and user 1 gets exactly the 1000 knights that mission 1
        // needs.
        MainActivity activity = MapDialogsTest.openLocalGame(game -> {
            game.missions = new ArrayList<>(Arrays.asList(haveKnights(1, 1),
                    new BBMission(2, 1, BBMission.HAVE_ROADS, 20, 400), haveKnights(3, 2)));
            game.getMe().addResources(ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, 1000));
        });
        TestApp.click(activity, R.id.mapMissions);
        RecyclerView list = TestApp.top(activity).findViewById(R.id.missionsList);
        // Mission 3 belongs to user 2, so only my two missions become rows, with the reached
        // knights mission first.
        assertEquals(2, list.getChildCount());
        View reached = list.getChildAt(0), open = list.getChildAt(1);
        assertEquals("1000 / 1000", text(reached, R.id.missionProgressText));
        assertEquals("0 / 20", text(open, R.id.missionProgressText));
        // A mission that is not yet reached offers no claim button.
        assertEquals(View.GONE, open.findViewById(R.id.missionClaim).getVisibility());

        // Claiming pays the 200 victory points, turns the row's progress into DONE! and hides its
        // button. settle lets the click's work finish before the checks.
        reached.findViewById(R.id.missionClaim).performClick();
        TestApp.settle();
        assertEquals(200, DataManager.getInstance().getActiveGame().getMe().getResourceAmount(ResourceType.VICTORY_POINT));
        assertEquals("DONE!", text(list.getChildAt(0), R.id.missionProgressText));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.missionClaim).getVisibility());
    }

    /**
     * Text of the TextView with the given id inside one list row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aiPlayersBuildAndOrderAndTheEndGivesPlacesVictoryPointsAndShares() {
        // Three players, one hour, a 500 board; user 1 is the human and users 2 and 3 are played
        // by the AI.
        Game game = newGame(3, 60, 500);
        Building castle = game.getBuilding(1);
        // buildBuilding takes a map position, so the spot 30 east of the castle is turned into a
        // LatLng offset from the game's centre.
        game.buildBuilding(app, GeoUtil.getMovedLatLng(game.getCurrentCenter(), castle.x + 30, castle.y), mine);
        // After ten minutes each AI has at least two buildings, and at least one of them has an
        // action set.
        game.skipTime(app, 10 * MINUTE);
        for (GameUser ai : game.getUsers().subList(1, 3)) {
            assertTrue(game.getBuildingCount(ai.getId()) >= 2);
            assertTrue(game.getBuildings(ai).stream().anyMatch(Building::hasActualAction));
        }

        // 51 more minutes make 61, past the 60-minute game, so the next updateTo finds the game
        // over and records the results.
        game.skipTime(app, 51 * MINUTE);
        game.updateTo(System.currentTimeMillis());
        assertTrue(game.hasEndEvent());
        assertArrayEquals(new int[]{1, 2, 3}, game.userIds);
        float[] shares = game.getScorePercent();
        // A place is one plus the number of players with strictly more victory points, so equal
        // totals share the better place. For example, VPs {300, 300, 100} give places {1, 1, 3}.
        for (int i = 0; i < 3; i++) {
            int better = 0;
            for (int vps : game.userVPs)
                if (vps > game.userVPs[i]) better++;
            assertEquals(better + 1, game.userPlaces[i]);
            assertEquals(game.getUsers().get(i).getResourceAmount(ResourceType.VICTORY_POINT), game.userVPs[i]);
            // Percents are the score shares cut down to whole numbers, and each player got exactly
            // one territory payout event.
            assertEquals((int) shares[i], game.userPercents[i]);
            assertEquals(1, game.getEventCount(i + 1, BBEvent.VP_FROM_TERRITORY));
        }
        // The game's short description is the human player's place.
        assertEquals("Place " + game.userPlaces[0], game.getShortDescription(app).toString());

        // A second updateTo after the end must leave the stored results and my victory points
        // unchanged, so the end payout happens once.
        int[] vps = game.userVPs.clone();
        game.updateTo(System.currentTimeMillis());
        assertArrayEquals(vps, game.userVPs);
        assertEquals(vps[0], game.getMe().getResourceAmount(ResourceType.VICTORY_POINT));
    }

    @Test
    public void equalTotalsShareTheBetterPlaceAndTheLastTutorialStepEndsWithTheGame() {
        Game game = newGame(3, 60, 500);
        // Each AI loses 500 material before the human, given 400 knights, attacks buildings 2 and
        // 3, the AI castles.
        for (GameUser ai : game.getUsers().subList(1, 3))
            ai.removeResources(ResourceType.getSimpleBaseCost(ResourceType.MATERIAL, 500));
        game.getMe().addResources(ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, 400));
        game.attack(app, game.getBuilding(2));
        game.attack(app, game.getBuilding(3));
        // With these steps marked done, getActive leaves only FINISH_GAME active.
        game.doneTutorials = new ArrayList<>(Arrays.asList(60, 61, 62, 63, 64, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 10));
        game.activeTutorials = TutorialMission.getActive(game);
        assertEquals(Arrays.asList(TutorialMission.get(TutorialMission.FINISH_GAME)), game.activeTutorials);

        // Skipping past the end completes FINISH_GAME and empties the active list.
        game.skipTime(app, 61 * MINUTE);
        assertTrue(game.activeTutorials.isEmpty());
        assertTrue(game.doneTutorials.contains(TutorialMission.FINISH_GAME));
        game.updateTo(System.currentTimeMillis());
        // Both AIs end with 0 victory points and 0 percent, so they tie and share place 2, while
        // the human takes place 1.
        assertArrayEquals(new int[]{1, 2, 2}, game.userPlaces);
        assertTrue(game.userVPs[0] > 0);
        assertArrayEquals(new int[]{0, 0}, Arrays.copyOfRange(game.userVPs, 1, 3));
        assertArrayEquals(new int[]{0, 0}, Arrays.copyOfRange(game.userPercents, 1, 3));
    }

    @Test
    public void territoryVictoryPointsStayPositiveOnALargeBoard() {
        Game game = newGame(2, 60, 1400);
        GameUser me = game.getMe();
        int vassals = 0;
        // Nine positions per axis, from -600 to 600 in steps of 150, give 81 vassals, each paid
        // for by 300 material added just before it is built.
        for (int x = -600; x <= 600; x += 150)
            for (int y = -600; y <= 600; y += 150) {
                me.addResources(ResourceType.getSimpleBaseCost(ResourceType.MATERIAL, 300));
                game.localBuildBuilding(x, y, vassal, me);
                vassals++;
            }
        game.skipTime(app, 61 * MINUTE);
        Game.Score score = game.getScoreInfluenceAreas();
        // The expected payout pool is 1000 plus 300 / 25 = 12 per vassal, so 1000 + 81 * 12 =
        // 1972, kept in a long.
        long pool = 1000 + vassals * 300 / 25;
        // The pool times my owned area must exceed Integer.MAX_VALUE, so the check below passes
        // only if the share is worked out without int overflow.
        assertTrue(pool * score.userOwned[0] > Integer.MAX_VALUE);

        game.updateTo(System.currentTimeMillis());
        // My points must equal pool * owned / total in long arithmetic, with the remainder
        // dropped.
        assertEquals(pool * score.userOwned[0] / score.total, game.userVPs[0]);
        assertEquals(1, game.userPlaces[0]);
    }

    @Test
    public void buildingNeedsTheBoardOwnOrFreeGroundSpacingAndMaterial() {
        // Each player starts with 500 material, and the two castles are buildings 1 and 2.
        Game game = newGame(2, 60, 500);
        GameUser me = game.getMe();
        Building castle = game.getBuilding(1), aiCastle = game.getBuilding(2);
        int x = castle.x, y = castle.y;
        // Each warning is a message string; null means the spot is allowed.
        assertEquals("Select a building type", game.buildAtPosWarning(me, x + 50, y, BuildingType.selectBuildingOption()));
        // The board is 500 across, so 251 on one axis lies outside. (240, 240) is outside too,
        // although each coordinate is under 250, so the limit is not checked axis by axis.
        assertEquals("Outside game board", game.buildAtPosWarning(me, 251, 0, mine));
        assertEquals("Outside game board", game.buildAtPosWarning(me, 240, 240, mine));
        assertEquals("Enemy territory", game.buildAtPosWarning(me, aiCastle.x + 20, aiCastle.y, mine));
        // An offset of (5, 5) from my castle, about 7.07 away, is too close, while (6, 8), exactly
        // 10 away, is allowed for a mine.
        assertEquals("To close to existing building", game.buildAtPosWarning(me, x + 5, y + 5, mine));
        assertNull(game.buildAtPosWarning(me, x + 6, y + 8, mine));
        // The required gap depends on the type: 60 away is too close for a vassal but fine for a
        // mine.
        assertEquals("To close to existing building", game.buildAtPosWarning(me, x + 60, y, vassal));
        assertNull(game.buildAtPosWarning(me, x + 60, y, mine));

        // With 500 - 450 = 50 material a mine can't be built. The warning says so,
        // localBuildBuilding returns null, nothing is charged and only the two castles stand.
        me.removeResources(ResourceType.getSimpleBaseCost(ResourceType.MATERIAL, 450));
        assertEquals("Out of material", game.buildAtPosWarning(me, x + 60, y, mine));
        assertNull(game.localBuildBuilding(x + 60, y, mine, me));
        assertEquals(50, me.getResourceAmount(ResourceType.MATERIAL));
        assertEquals(2, game.getBuildingsAsArray().size());
    }

    @Test
    public void stealCostsAKnightAndAttackTheDefenceWithHalfOfTheRoadNeighbours() {
        Game game = newGame(2, 60, 500);
        GameUser me = game.getMe(), ai = game.getUsers().get(1);
        Building castle = game.getBuilding(1), aiCastle = game.getBuilding(2);
        Building myMine = game.localBuildBuilding(castle.x + 30, castle.y, mine, me);
        Building aiMine = game.localBuildBuilding(aiCastle.x + 30, aiCastle.y, mine, ai);
        // Cost arrays are indexed by resource, with material at 0 and knights at 1. A steal costs
        // one knight, and an attack on my mine with no roads costs 50 knights.
        assertArrayEquals(new int[]{0, 1, 0, 0}, game.getStealCost(aiMine));
        assertArrayEquals(new int[]{0, 50, 0, 0}, game.getAttackCost(myMine));
        game.setStartConnectionFrom(app, castle);
        game.connectBuildings(app, myMine);
        // A road from my castle adds half of 200 to the attack cost, giving 150.
        assertArrayEquals(new int[]{0, 50 + 200 / 2, 0, 0}, game.getAttackCost(myMine));

        // Action 5 running for six minutes leaves goods in the AI mine. The first steal, made with
        // no knights, takes nothing.
        aiMine.setAction(5);
        aiMine.timeSkip(6 * MINUTE);
        game.steal(app, aiMine);
        assertTrue(aiMine.hasResources(game));
        me.addResources(ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, 60));
        game.steal(app, aiMine);
        // With 60 knights the steal spends one. The test expects 500 - 100 - 40 + 25 / 5 = 365
        // material, the last term being 5 taken from the mine.
        assertEquals(59, me.getResourceAmount(ResourceType.KNIGHTS));
        assertEquals(500 - 100 - 40 + 25 / 5, me.getResourceAmount(ResourceType.MATERIAL));
        assertFalse(aiMine.hasResources(game));

        // The attack removes the AI mine, but the AI castle is still standing after its attack.
        // Together the two attacks bring the 59 knights down to 9.
        game.attack(app, aiMine);
        assertNull(game.getBuilding(aiMine.getId()));
        game.attack(app, aiCastle);
        assertEquals(aiCastle, game.getBuilding(aiCastle.getId()));
        assertEquals(9, me.getResourceAmount(ResourceType.KNIGHTS));
    }

    @Test
    public void researchLevelsCostDoubleEachTimeAndRaiseWhatIsCollected() throws Exception {
        Game game = newGame(2, 60, 500);
        GameUser me = game.getMe();
        me.addResources(ResourceType.getSimpleBaseCost(ResourceType.KNOWLEDGE, 1000));
        // The first three research steps cost 100, 200 and 400 knowledge, each double the one
        // before.
        int[] knowledgeLeft = {900, 700, 300, 0};
        for (int left : knowledgeLeft) {
            game.research(app, ResourceType.getType(ResourceType.MATERIAL), me);
            assertEquals(left, me.getResourceAmount(ResourceType.KNOWLEDGE));
        }
        // Three levels are raised, each logged with one DEVELOP_SKILL event.
        assertEquals(3, me.getResearchBonusLevel(ResourceType.MATERIAL));
        assertEquals(3, game.getEventCount(me.getId(), BBEvent.DEVELOP_SKILL));
        // as the server tells of a research
        assertEquals("researched +30% Material", new BBEvent(new JSONObject("{\"i\":9,\"c\":1,\"ac\":20,\"am\":3,\"re\":0}")).getSummary(app, game).toString());

        Building castle = game.getBuilding(1);
        Building myMine = game.localBuildBuilding(castle.x + 30, castle.y, mine, me);
        myMine.setAction(5);
        myMine.timeSkip(6 * MINUTE);
        // Level 3 adds 30%, so the mine's 25 is collected as (int) (25 * 1.3f) = 32, on top of the
        // 400 material left after the mine was built.
        game.collect(app, myMine);
        assertEquals(400 + (int) (25 * 1.3f), me.getResourceAmount(ResourceType.MATERIAL));
    }

    @Test
    public void missionsPayOnceWhenReachedAndOnlyWhileTheGameRuns() {
        Game game = newGame(2, 60, 500);
        GameUser me = game.getMe(), ai = game.getUsers().get(1);
        BBMission mine1 = haveKnights(1, 1), theirs = haveKnights(2, 2);
        // mine2 asks for 400 material, which the starting 500 already covers, so the only thing in
        // its way is when it is claimed.
        BBMission mine2 = new BBMission(3, 1, BBMission.HAVE_RESOURCE, 400, 200).setResourceType(ResourceType.MATERIAL);
        game.missions = new ArrayList<>(Arrays.asList(mine1, theirs, mine2));
        game.updateMissions();
        // Before the knights arrive, the claim does nothing.
        game.claimMission(app, mine1);
        assertFalse(mine1.isDone());

        me.addResources(ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, 1000));
        // updateMissions runs after the resources change so the claim sees the mission reached;
        // the second claim pays nothing more.
        game.updateMissions();
        game.claimMission(app, mine1);
        game.claimMission(app, mine1);
        assertTrue(mine1.isDone());
        assertEquals(200, me.getResourceAmount(ResourceType.VICTORY_POINT));

        ai.addResources(ResourceType.getSimpleBaseCost(ResourceType.KNIGHTS, 1000));
        // The AI's mission is settled for it as time passes: one minute is enough to mark it done
        // and pay its 200 points.
        game.skipTime(app, MINUTE);
        assertTrue(theirs.isDone());
        assertEquals(200, ai.getResourceAmount(ResourceType.VICTORY_POINT));

        // Sixty more minutes end the one-hour game, and a claim after the end is refused even
        // though mine2's material target is met.
        game.skipTime(app, 60 * MINUTE);
        game.updateMissions();
        game.claimMission(app, mine2);
        assertFalse(mine2.isDone());
        assertEquals(200, me.getResourceAmount(ResourceType.VICTORY_POINT));
    }

    @Test
    public void builtInUsersCarryTheirOwnIds() {
        DataManager dataManager = DataManager.getInstance();
        // For user ids 1 to 9, getMe returns the user whose id matches the value set in myId.
        for (int id = 1; id < 10; id++) {
            dataManager.myId.setValue(id);
            assertEquals(id, dataManager.getMe(app).id);
        }
    }

    @Test
    public void localGameSavedListedAndLoadedKeepsItsFields() throws Exception {
        // A finished local game with three players, two hours and a 700 board, so it has results
        // and victory points to save.
        Game game = newGame(3, 120, 700);
        Building castle = game.getBuilding(1);
        game.buildBuilding(app, GeoUtil.getMovedLatLng(game.getCurrentCenter(), castle.x + 30, castle.y), mine);
        game.skipTime(app, 121 * MINUTE);
        game.updateTo(System.currentTimeMillis());
        DataManager dataManager = DataManager.getInstance();
        dataManager.saveActiveGameToDisc(app, game);

        dataManager.updateGameLitesFromDisc(app, false);
        // The list read from disc has two entries, and the saved game is the first.
        assertEquals(2, dataManager.getLocalGames().size());
        GameLite listed = dataManager.getLocalGames().get(0);
        dataManager.setActiveGame(null);
        dataManager.loadGame(app, listed);
        // loadGame finishes later, so the test polls up to 500 times at 20 ms, about ten seconds,
        // until an active game is set.
        for (int i = 0; i < 500 && dataManager.getActiveGame() == null; i++)
            Thread.sleep(20);
        Game loaded = dataManager.getActiveGame();
        // Both the listed entry and the loaded game must match the saved one. Start and end are
        // compared in whole seconds, so parts of a second may differ.
        for (GameLite copy : new GameLite[]{listed, loaded}) {
            assertEquals(game.id, copy.id);
            assertEquals(0, copy.type);
            assertEquals(700, copy.sizeX);
            assertEquals(700, copy.sizeY);
            assertEquals(3, copy.maxPlayers);
            assertEquals(120, copy.playMinutes);
            assertEquals(game.start / 1000, copy.start / 1000);
            assertEquals(game.end / 1000, copy.end / 1000);
            assertArrayEquals(new int[]{1, 2, 3}, copy.userIds);
            assertArrayEquals(game.userVPs, copy.userVPs);
            assertArrayEquals(game.userPlaces, copy.userPlaces);
            assertArrayEquals(game.userPercents, copy.userPercents);
        }
        assertEquals(game.buildings.size(), loaded.buildings.size());
        assertEquals(game.events.size(), loaded.events.size());
        assertEquals(game.getMe().getResourceAmount(ResourceType.VICTORY_POINT), loaded.getMe().getResourceAmount(ResourceType.VICTORY_POINT));
    }

    @Test
    public void serverListEntriesChangeOnlyWithNewValues() throws Exception {
        DataManager dataManager = DataManager.getInstance();
        // The server list entry uses short keys: st is the start in seconds, t the type, pe
        // pending, pp the password flag and u the user ids.
        JSONObject entry = new JSONObject("{\"i\":7,\"t\":2,\"sx\":700,\"sy\":700,\"p\":3,\"tm\":120,\"st\":1700000000,\"c\":10,\"pe\":true,\"pp\":true,\"u\":[10]}");
        // Entries under pgs become pending games.
        dataManager.addData(app, new JSONObject().put("pgs", new JSONArray().put(entry)), false);
        GameLite listed = dataManager.getPendingGames().get(0);
        assertEquals(1700000000000L, listed.start);
        assertTrue(listed.isType(2) && listed.isPending() && listed.isPasswordProtected());
        // updateData reports a change only when a field gets a new value, so the id alone, or the
        // same entry again, gives false.
        assertFalse(listed.updateData(new JSONObject("{\"i\":7}")));
        assertFalse(listed.updateData(entry));
        // A new user list and a cleared pending flag give true and are applied.
        assertTrue(listed.updateData(new JSONObject("{\"i\":7,\"u\":[10,11],\"pe\":false}")));
        assertArrayEquals(new int[]{10, 11}, listed.userIds);
        assertFalse(listed.isPending());

        // An online game with users 10 and 11, three buildings owned by user 10, and road 1
        // linking buildings 1 and 2.
        Game online = new Game(new JSONObject("{\"i\":8,\"t\":1,\"p\":2,\"tm\":60,\"st\":1700000000,\"et\":1700003600,"
                + "\"us\":[{\"i\":10},{\"i\":11}],\"bu\":[{\"i\":1,\"t\":6,\"x\":0,\"y\":0,\"o\":10},{\"i\":2,\"t\":1,\"x\":30,\"y\":0,\"o\":10},"
                + "{\"i\":3,\"t\":1,\"x\":0,\"y\":30,\"o\":10}],\"co\":[{\"i\":1,\"s\":1,\"e\":2}],\"ev\":[]}"));
        // An update holding only the id reports no change. A later end time does, and is converted
        // from seconds to milliseconds.
        assertFalse(online.updateData(app, new JSONObject("{\"i\":8}")));
        assertTrue(online.updateData(app, new JSONObject("{\"i\":8,\"et\":1700007200}")));
        assertEquals(1700007200000L, online.end);
        // a changed road, and players' news while I only watch
        assertTrue(online.updateData(app, new JSONObject("{\"i\":8,\"co1\":{\"i\":1,\"s\":1,\"e\":3}}")));
        // A user update carries that user's resource array, with material first.
        assertTrue(online.updateData(app, new JSONObject("{\"i\":8,\"us\":[{\"i\":11,\"re\":[5,0,0,0]}]}")));
        assertEquals(5, online.getGameUser(11).getResourceAmount(ResourceType.MATERIAL));
        // a new building's territory is worked out for the next check
        assertTrue(online.updateData(app, new JSONObject("{\"i\":8,\"bu1\":{\"i\":4,\"t\":1,\"x\":-30,\"y\":0,\"o\":10}}")));
        // Building 4 at (-30, 0) now blocks a mine at (-30, 5), five away.
        assertEquals("To close to existing building", online.buildAtPosWarning(online.getGameUser(10), -30, 5, mine));
    }
}
