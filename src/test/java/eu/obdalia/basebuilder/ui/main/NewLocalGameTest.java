/*
 * Walks the main screen's local games list through LocalGameScreen helpers. The new-game tile
 * opens the dialog, creating a game switches to the map, and going back lists the saved game. The
 * created game is read with game() and checked against the chosen options, its save file and the
 * titles shown.
 */
package eu.obdalia.basebuilder.ui.main;

import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.destination;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.game;
import static eu.obdalia.basebuilder.ui.map.LocalGameScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.ui.map.LocalGameScreen;

@RunWith(RobolectricTestRunner.class)
public class NewLocalGameTest {

    @Before
    public void setUp() throws Exception {
        TestApp.setUp();
    }

    @Test
    public void newLocalGameTileCreatesSavesAndOpensTheChosenGame() {
        MainActivity activity = LocalGameScreen.startApp();
        // Position -1 picks the new-local-game tile rather than a listed game.
        LocalGameScreen.tapLocalTile(activity, -1);
        View dialog = TestApp.top(activity);
        assertEquals("New local game", text(dialog, R.id.newGameTitle));
        // For a local game, the dialog offers the tutorial and hides the code field.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.newGameTutorial).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.newGameCode).getVisibility());

        // 3 players, 2 hours, 700 m
        LocalGameScreen.newLocalGame(activity, 1, 1, 1);
        assertEquals(R.id.mapsFragment, destination(activity));
        Game game = game();
        assertTrue(game.isLocalGame());
        assertEquals(3, game.getUsers().size());
        // Two hours, in milliseconds, lie between start and end.
        assertEquals(120 * 60000L, game.getEnd() - game.getStart());
        assertEquals(700, game.sizeX);
        assertEquals(700, game.sizeY);
        assertEquals(game.getTitle().toString(), text(TestApp.top(activity), R.id.mapTitle));
        // Creating the game saved it as games/game plus its id in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "games/game" + game.getId()).isFile());

        // back on the main screen it is listed from disc, before the "new local game" tile
        LocalGameScreen.click(activity, R.id.mapBack);
        assertEquals(R.id.mainFragment, destination(activity));
        RecyclerView list = activity.findViewById(R.id.main_local).findViewById(R.id.main_group_list);
        // The saved game and the new-game tile make two items, and tapping position 0 opens the
        // saved game's details.
        assertEquals(2, list.getAdapter().getItemCount());
        LocalGameScreen.tapLocalTile(activity, 0);
        assertEquals(game.getTitle().toString(), text(TestApp.top(activity), R.id.gameDetailsTitle));
    }
}
