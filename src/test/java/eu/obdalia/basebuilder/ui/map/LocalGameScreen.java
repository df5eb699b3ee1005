package eu.obdalia.basebuilder.ui.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.MainActivity;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.TestApp;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.lib.preferences.Preferences;

/** Test helper: the main screen and a local game's map, opened and used as a player does. */
public class LocalGameScreen {

    /** Starts the app past its main intro. */
    public static MainActivity startApp() {
        Preferences.setBooleanUserPreference(RuntimeEnvironment.getApplication(), Constants.PREF_UI, Constants.INTRO_MAIN, true);
        MainActivity activity = TestApp.start();
        // The map's intro arrow bounces for ever, so frames are drawn only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        return activity;
    }

    /** As TestApp.settle, drawing a frame each round: layouts and what waits for them go on. */
    public static void settle() {
        BBNetwork network = BBNetwork.getInstance(RuntimeEnvironment.getApplication());
        long until = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            quiet = network.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Clicks a view of the top destination and lets the app settle. */
    public static void click(MainActivity activity, int viewId) {
        TestApp.top(activity).findViewById(viewId).performClick();
        settle();
    }

    /** Taps the "new local game" tile, picks the dialog's spinner positions and starts the game. */
    public static void newLocalGame(MainActivity activity, int players, int time, int size) {
        tapLocalTile(activity, -1);
        View dialog = TestApp.top(activity);
        ((android.widget.Spinner) dialog.findViewById(R.id.newGamePlayersSpinner)).setSelection(players);
        ((android.widget.Spinner) dialog.findViewById(R.id.newGameTimeSpinner)).setSelection(time);
        ((android.widget.Spinner) dialog.findViewById(R.id.newGameSizeSpinner)).setSelection(size);
        click(activity, R.id.newGameStart);
    }

    /** A new two-player local game of a week on the 1000 m board, its intro walked through. */
    public static MainActivity openLocalGame() {
        MainActivity activity = startApp();
        newLocalGame(activity, 0, 4, 2);
        for (int i = 0; i < 8; i++)
            click(activity, R.id.mapIntroButton);
        return activity;
    }

    /** Taps a tile of the local games group; -1 is the last one ("new local game"). */
    public static void tapLocalTile(MainActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a screen change ends, the list is laid out
        RecyclerView list = activity.findViewById(R.id.main_local).findViewById(R.id.main_group_list);
        list.getChildAt(position < 0 ? list.getChildCount() + position : position).performClick();
        settle();
    }

    public static MapFragment map(MainActivity activity) {
        return (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    public static Game game() {
        return DataManager.getInstance().getActiveGame();
    }

    /** The building of the given type that the player (me) owns. */
    public static Building mine(int type) {
        for (Building b : game().getBuildingsAsArray())
            if (b.isOwner(game().getMe()) && b.getType().getTypeId() == type)
                return b;
        return null;
    }

    /** A position fix from the device's GPS, as the platform hands it on. */
    public static void standAt(LatLng pos) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(pos.latitude);
        location.setLongitude(pos.longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        shadowOf(manager).simulateLocation(location);
        settle();
    }

    /** Lets time pass: the app reads the wall clock, its handlers run by the looper's. */
    public static void pass(int seconds) {
        long until = System.currentTimeMillis() + seconds * 1000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        try {
            Thread.sleep(Math.max(0, until - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Within a metre or so: board positions are whole metres from the board's centre. */
    public static void assertNear(LatLng expected, LatLng actual) {
        org.junit.Assert.assertEquals(expected.latitude, actual.latitude, 1e-5);
        org.junit.Assert.assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The titles of an action list (game menu, user-position dialog). */
    public static String titles(ViewGroup list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.append(text(list.getChildAt(i), R.id.actionTitle)).append('|');
        return titles.toString();
    }

    /** Taps the entry of the top dialog's action list whose title starts with the text. */
    public static void tapAction(MainActivity activity, int listId, String title) {
        ViewGroup list = TestApp.top(activity).findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (text(item, R.id.actionTitle).startsWith(title)) {
                (item.hasOnClickListeners() ? item : item.findViewById(R.id.actionTitle)).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no action " + title + " in " + titles(list));
    }

    /** A field of a stand-in that the app never reads back (the map's style, an overlay's provider). */
    public static Object field(Object o, String name) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }
}
