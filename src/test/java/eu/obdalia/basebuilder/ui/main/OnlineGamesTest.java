/*
 * Robolectric tests that drive the main screen's online game groups, the new-game dialog and the
 * game-details dialog as the signed-in player "alice", while other accounts create and join games
 * through TestApp.otherPlayer. Games are set up with create and join before TestApp.start and
 * signIn, so they are in the lists when the screen first loads them. The helpers tiles, tap, text
 * and shown read and act on the top destination. Each test then checks tile titles, dialog texts,
 * the navigation destination or the order of TestApp.messages.
 */
package eu.obdalia.basebuilder.ui.main;

import static eu.obdalia.basebuilder.TestApp.click;
import static eu.obdalia.basebuilder.TestApp.otherPlayer;
import static eu.obdalia.basebuilder.TestApp.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.lib.preferences.Preferences;

/** The online games on the main screen, through the game-server stand-in (jobs 10-13). */
@RunWith(RobolectricTestRunner.class)
public class OnlineGamesTest {

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
        // Marks the main intro as seen under the "ui" preferences, so the intro does not cover the
        // group lists when the activity starts.
        Preferences.setBooleanUserPreference(RuntimeEnvironment.getApplication(), "ui", Constants.INTRO_MAIN, true);
    }

    /** Another player creates a game of that many players and minutes; its id is returned. */
    private static int create(String account, int players, int minutes, String password) throws Exception {
        // Players go into "p" and minutes into "tm", and the "pwd" key is added only for a
        // non-null password, so null creates an open game; create("bob", 3, 60, null) sends
        // {"t":1,"p":3,"tm":60,"s":1000,"so":1,"st":0}.
        String json = "{\"t\":1,\"p\":" + players + ",\"tm\":" + minutes + ",\"s\":1000,\"so\":1,\"st\":0"
                + (password == null ? "}" : ",\"pwd\":\"" + password + "\"}");
        // The new id is the "i" of the first entry in the reply's "d"."pg" array; a reply without
        // these keys throws, which fails the test.
        return otherPlayer(account, name(account), "pendinggame_create", json).getJSONObject("d")
                .getJSONArray("pg").getJSONObject(0).getInt("i");
    }

    private static void join(String account, int gameId) throws Exception {
        // The reply is ignored; whether the join worked is only seen later in the lists and
        // dialogs.
        otherPlayer(account, name(account), "pendinggame_join", "{\"i\":" + gameId + "}");
    }

    private static String name(String account) {
        // Display name from the account: "bob" gives "Bob", which the "Players: Bob" assertions
        // rely on.
        return Character.toUpperCase(account.charAt(0)) + account.substring(1);
    }

    private static RecyclerView list(MainActivity activity, int group) {
        // Each group view holds its own main_group_list, so the group id decides which list is
        // searched.
        return activity.findViewById(group).findViewById(R.id.main_group_list);
    }

    /** The titles of a group's tiles as shown. */
    private static List<String> tiles(MainActivity activity, int group) {
        return TestApp.rows(list(activity, group), R.id.gameLiteTitle);
    }

    /** Taps the tile with that title. */
    private static void tap(MainActivity activity, int group, String title) {
        RecyclerView list = list(activity, group);
        // The title's index in the shown titles is used as the child index, so children must be
        // laid out in that order; a missing title gives -1, getChildAt returns null and the click
        // throws.
        list.getChildAt(tiles(activity, group).indexOf(title)).performClick();
        // Lets the dialog that the tap opens come up before the caller reads it with top.
        TestApp.settle();
    }

    private static String text(MainActivity activity, int id) {
        // Looks only in the top destination, so the id must belong to the dialog that is open.
        return ((TextView) top(activity).findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        // Only VISIBLE counts; both INVISIBLE and GONE give false.
        return top(activity).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void onlineListsLoadAndGroupsRememberCollapseAndMineOnly() throws Exception {
        // A three-player game with only bob in it stays pending.
        int pending = create("bob", 3, 60, null);
        // Filled by carol, so it is running, but without alice.
        int others = create("bob", 2, 60, null);
        join("carol", others);
        // Filled by alice, so it is running with her in it.
        int mine = create("bob", 2, 60, null);
        join("alice", mine);
        // Zero minutes of play, and the assertions expect it under recent games once carol fills
        // it.
        int ended = create("bob", 2, 0, null);
        join("carol", ended);
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        // The pending group ends with the "New online game" tile after its games.
        assertEquals(Arrays.asList("Game " + pending, "New online game"), tiles(activity, R.id.main_pending));
        assertEquals(Arrays.asList("Game " + others, "Game " + mine), tiles(activity, R.id.main_active));
        assertEquals(Arrays.asList("Game " + ended), tiles(activity, R.id.main_recent));

        // The active group's mine-only filter leaves only the game alice is in, and the recent
        // group is collapsed.
        activity.findViewById(R.id.main_active).findViewById(R.id.main_group_filter_mine).performClick();
        activity.findViewById(R.id.main_recent).findViewById(R.id.main_group_collapse).performClick();
        TestApp.settle();
        assertEquals(Arrays.asList("Game " + mine), tiles(activity, R.id.main_active));
        assertEquals(View.GONE, list(activity, R.id.main_recent).getVisibility());

        // A second start must read both choices back, and the untouched pending group stays open.
        MainActivity again = TestApp.start();
        assertEquals(Arrays.asList("Game " + mine), tiles(again, R.id.main_active));
        assertEquals(View.GONE, list(again, R.id.main_recent).getVisibility());
        assertEquals(View.VISIBLE, list(again, R.id.main_pending).getVisibility());
    }

    @Test
    public void newOnlineGameIsCreatedAsChosenAndAnEmptyPasswordIsNone() throws Exception {
        // No games exist yet; the assertions below expect the two games made here to be numbered 1
        // and 2.
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        tap(activity, R.id.main_pending, "New online game");
        // Start stays disabled until a start option is chosen.
        assertFalse(top(activity).findViewById(R.id.newGameStart).isEnabled());
        top(activity).findViewById(R.id.newGameStartOptionAtTime).performClick();
        click(activity, R.id.newGameStartTime);
        // the open picker is rebuilt with the screen, as on a rotation
        activity.recreate();
        TestApp.settle();
        // After recreate the old activity is gone; TestApp.screen holds the new one, which all
        // later lookups use.
        activity = TestApp.screen.get();
        // The time picker is still found by its tag after the rebuild, so the dialog fragment has
        // been restored.
        TimePickerDialog time = (TimePickerDialog) picker(activity, NewGameDialog.TimePickerFragment.class);
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View dialog = top(activity);
        // Ranked, then spinner positions 1, 0 and 0, which the details below show as 3 players, 1
        // hours and 500 x 500 m.
        dialog.findViewById(R.id.newGameRanked).performClick();
        ((Spinner) dialog.findViewById(R.id.newGamePlayersSpinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.newGameTimeSpinner)).setSelection(0);
        ((Spinner) dialog.findViewById(R.id.newGameSizeSpinner)).setSelection(0);
        dialog.findViewById(R.id.newGameStartOptionAtTime).performClick();
        click(activity, R.id.newGameStartDay);
        DatePickerDialog date = (DatePickerDialog) picker(activity, NewGameDialog.DatePickerFragment.class);
        // DatePickerDialog months count from zero, so 0 shows as month 01 in "Start:".
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        ((TextView) dialog.findViewById(R.id.newGameCode)).setText("secret");
        // The code typed just before makes this game show "Password protected".
        click(activity, R.id.newGameStart);

        // A second game with ASAP and the default spinners; no code is typed, so it gets no
        // password line.
        tap(activity, R.id.main_pending, "New online game");
        top(activity).findViewById(R.id.newGameStartOptionASAP).performClick();
        click(activity, R.id.newGameStart);

        assertEquals(Arrays.asList("Game 1", "Game 2", "New online game"), tiles(activity, R.id.main_pending));
        tap(activity, R.id.main_pending, "Game 1");
        assertEquals("Ranked online game\nPlayers: 3\nPlay time: 1 hours\nBoard size: 500 x 500 m"
                + "\nStart: 2030-01-15 18:30\nPassword protected", text(activity, R.id.gameDetailsInfo));
        // The creator is the game's only player.
        assertEquals("Players: Alice", text(activity, R.id.gameDetailsPlayers));
        click(activity, R.id.gameDetailsClose);
        tap(activity, R.id.main_pending, "Game 2");
        assertEquals("Online game\nPlayers: 2\nPlay time: 7 days\nBoard size: 1000 x 1000 m"
                + "\nStarts when all players have joined", text(activity, R.id.gameDetailsInfo));
    }

    /** The Dialog of the date or time picker the new-game dialog shows. */
    private static android.app.Dialog picker(MainActivity activity, Class<?> type) {
        // The nav host's child fragments, whose last entry is taken to be the new-game dialog on
        // top.
        List<Fragment> open = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments();
        Fragment newGame = open.get(open.size() - 1);
        // The pickers live in the new-game dialog's own child manager under their class names; the
        // Dialog is read from that fragment.
        return ((DialogFragment) newGame.getChildFragmentManager().findFragmentByTag(type.getName())).getDialog();
    }

    @Test
    public void gameDetailsJoinWithPasswordLeaveRemoveAndVisit() throws Exception {
        // Three setups: a password game by bob, alice's own game, and a two-player game that carol
        // fills, so it is running without alice.
        int locked = create("bob", 3, 60, "sesame");
        int own = create("alice", 3, 60, null);
        int running = create("bob", 2, 60, null);
        join("carol", running);
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");

        tap(activity, R.id.main_pending, "Game " + locked);
        assertEquals("Players: Bob", text(activity, R.id.gameDetailsPlayers));
        // On a password game, Join stays disabled until a password is typed.
        assertFalse(top(activity).findViewById(R.id.gameDetailsJoin).isEnabled());
        ((TextView) top(activity).findViewById(R.id.gameDetailsJoinPassword)).setText("nope");
        // A wrong password; the failure only shows in TestApp.messages, and the reopened dialog
        // still offers Join.
        click(activity, R.id.gameDetailsJoin);
        tap(activity, R.id.main_pending, "Game " + locked);
        assertTrue(shown(activity, R.id.gameDetailsJoin));
        ((TextView) top(activity).findViewById(R.id.gameDetailsJoinPassword)).setText("sesame");
        click(activity, R.id.gameDetailsJoin);
        tap(activity, R.id.main_pending, "Game " + locked);
        // With the right password alice is added after bob.
        assertEquals("Players: Bob, Alice", text(activity, R.id.gameDetailsPlayers));
        assertFalse(shown(activity, R.id.gameDetailsJoin));
        // Leaving takes alice out again and brings Join back.
        click(activity, R.id.gameDetailsLeave);
        tap(activity, R.id.main_pending, "Game " + locked);
        assertEquals("Players: Bob", text(activity, R.id.gameDetailsPlayers));
        assertTrue(shown(activity, R.id.gameDetailsJoin));
        click(activity, R.id.gameDetailsClose);

        tap(activity, R.id.main_pending, "Game " + own);
        // No Join on a game alice created.
        assertFalse(shown(activity, R.id.gameDetailsJoin));
        // Removing her game takes its tile out of the pending list.
        click(activity, R.id.gameDetailsRemove);
        assertEquals(Arrays.asList("Game " + locked, "New online game"), tiles(activity, R.id.main_pending));

        tap(activity, R.id.main_active, "Game " + running);
        // A running game alice is not in offers "Visit" rather than "Load".
        assertEquals("Visit", text(activity, R.id.gameDetailsLoad));
        // One message per request, in order: the failed join, then the join, leave and remove that
        // worked.
        assertEquals(Arrays.asList("FAILED: Join a pending game: Invalid join password", "DONE: Join a pending game",
                "DONE: Leave a pending game", "DONE: Remove a pending game"), TestApp.messages());
    }

    @Test
    public void onlineGameLoadsAndOpensTheMapThroughGameLoadThenPlayUpdate() throws Exception {
        int game = create("alice", 2, 60, null);
        // Bob fills alice's two-player game, so it is listed under active games.
        join("bob", game);
        MainActivity activity = TestApp.start();
        TestApp.signIn(activity, "alice", "Alice");
        tap(activity, R.id.main_active, "Game " + game);
        assertEquals("Load", text(activity, R.id.gameDetailsLoad));
        click(activity, R.id.gameDetailsLoad);
        // Loading opens the map with this game active and two buildings in it.
        assertEquals(R.id.mapsFragment, destination(activity));
        assertEquals(game, DataManager.getInstance().getActiveGame().getId());
        assertEquals(2, DataManager.getInstance().getActiveGame().getBuildingsAsArray().size());

        // Back on the main screen; another player builds, and the saved game is brought up to date
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.settle();
        // Bob builds at x 100, y 100 with type 1 while alice is on the main screen.
        otherPlayer("bob", "Bob", "play_build", "{\"i\":" + game + ",\"x\":100,\"y\":100,\"t\":1}");
        tap(activity, R.id.main_active, "Game " + game);
        click(activity, R.id.gameDetailsLoad);
        // The second load has to bring the saved game up to date before the map opens, so the test
        // polls for the map rather than settling once.
        TestApp.settleUntil(() -> destination(activity) == R.id.mapsFragment);
        assertEquals(R.id.mapsFragment, destination(activity));
        // The reloaded game has bob's new building: three instead of two.
        assertEquals(3, DataManager.getInstance().getActiveGame().getBuildingsAsArray().size());
    }
}
