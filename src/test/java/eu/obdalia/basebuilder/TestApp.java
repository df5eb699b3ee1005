package eu.obdalia.basebuilder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        // Made once with the first test's application, it would hand that to later view models
        setStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // It shows one snackbar at a time across activities: one left by an earlier test would block
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        Application app = RuntimeEnvironment.getApplication();
        String url = GameServer.start();
        Preferences.setStringUserPreference(app, Constants.PREF_SETTINGS, Constants.SERVER_URL, url, true);
        Preferences.setStringUserPreference(app, Constants.PREF_SETTINGS, Constants.RULES_URL, GameServer.getRulesUrl(), true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The last app screen start opened: it recreates and closes it. */
    public static ActivityController<MainActivity> screen;

    /** Opens the app as its launcher does and lets the first network round finish. */
    public static MainActivity start() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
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

    /** Settles until the condition holds (work on the app's own threads included), at most ten seconds. */
    public static void settleUntil(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
        do {
            settle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < until);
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

    /** Taps an icon of the main menu (it sits beside the navigation host) and lets the app settle. */
    public static void menu(MainActivity activity, int iconId) {
        activity.findViewById(iconId).performClick();
        settle();
    }

    /** Answers the sign-in intent the app started (the sign-in stand-in) with this account chosen. */
    public static void answerSignIn(MainActivity activity, String accountId, String name) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                GoogleSignIn.resultIntent(accountId, accountId + "@example.org", name));
        settle();
    }

    /** Signs in from the account dialog as a user does, and closes the dialog. */
    public static void signIn(MainActivity activity, String accountId, String name) {
        menu(activity, R.id.menuAccount);
        click(activity, R.id.accountSignIn);
        answerSignIn(activity, accountId, name);
        click(activity, R.id.accountClose);
    }

    /** The texts a list shows in the view textId of its rows, in the list's order. */
    public static List<String> rows(RecyclerView list, int textId) {
        String[] texts = new String[list.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            View row = list.getChildAt(i);
            texts[list.getChildAdapterPosition(row)] = ((TextView) row.findViewById(textId)).getText().toString();
        }
        return Arrays.asList(texts);
    }

    /** The texts of the messages queued for the snackbar since the test began, in order. */
    public static List<String> messages() {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSG")) {
            if (item.msg.startsWith("Add:")) texts.add(item.msg.substring(4));
        }
        return texts;
    }

    /**
     * Another player's device: sends one action to the game-server stand-in as the account
     * accountId (its first username is name) and returns the reply.
     */
    public static JSONObject otherPlayer(String accountId, String name, String action, String json) throws Exception {
        String token = new JSONObject().put("sub", accountId).put("name", name).toString();
        JSONObject request = new JSONObject()
                .put("i", new JSONObject().put("u", new JSONObject().put("t", token))
                        .put("d", new JSONObject().put("i", "device-" + accountId).put("v", 62)))
                .put("a", new JSONObject(json));
        String url = Preferences.getStringUserPreference(RuntimeEnvironment.getApplication(), Constants.PREF_SETTINGS, Constants.SERVER_URL, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(url + action + ".php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
