package eu.obdalia.basebuilder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.networkbase.BaseNetwork;
import eu.obdalia.basebuilder.server.GameServer;
import eu.obdalia.lib.preferences.Preferences;

/**
 * Test helper: a fresh app for each test, joined as the app joins itself, with the game-server
 * stand-in on loopback and the server setting pointed at it.
 */
public class TestApp {

    /** Resets the app's singletons, starts the game-server stand-in and points the app at it. */
    public static void setUp() throws Exception {
        setStatic(BaseNetwork.class, "INSTANCE", null);
        setStatic(DataManager.class, "instance", new DataManager());
        setStatic(LocationSingleton.class, "INSTANCE", null);
        // the library keeps the factory of the first test's application: view models would read its files
        setStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        String url = GameServer.start();
        Preferences.setStringUserPreference(app, Constants.PREF_SETTINGS, Constants.SERVER_URL, url, true);
        Preferences.setStringUserPreference(app, Constants.PREF_SETTINGS, Constants.RULES_URL, GameServer.getRulesUrl(), true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Opens the app as its launcher does and lets the first network round finish. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until no action is in flight and nothing is left to run. */
    public static void settle() {
        BBNetwork network = BBNetwork.getInstance(RuntimeEnvironment.getApplication());
        long until = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = network.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the navigation destination on top: the open dialog, or else the screen. */
    public static View top(MainActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    /** Clicks a view of the top destination and lets the app settle. */
    public static void click(MainActivity activity, int viewId) {
        top(activity).findViewById(viewId).performClick();
        settle();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
