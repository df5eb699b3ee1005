/*
 * Drives one start of the app under Robolectric with native graphics. It points the saved server
 * and rules URLs at a game server started on loopback and grants the location permissions. Then it
 * builds MainActivity, lets the main looper run for about three seconds, prints every visible text
 * and saves a picture of the screen. The settings and permissions are written before the activity
 * is created, so its first requests and location checks already see them.
 */
package eu.obdalia.basebuilder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import eu.obdalia.basebuilder.server.GameServer;
import eu.obdalia.lib.preferences.Preferences;

/**
 * The start: runs the app in its host, Robolectric, as a user opens it, with the game-server
 * stand-in on loopback. Prints the texts on screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // now = true commits the value at once, so it is on disc before the activity reads the
        // settings.
        Preferences.setStringUserPreference(app, Constants.PREF_SETTINGS, Constants.SERVER_URL, GameServer.start(), true);
        Preferences.setStringUserPreference(app, Constants.PREF_SETTINGS, Constants.RULES_URL, GameServer.getRulesUrl(), true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 150 rounds of idling the main looper, with 20 ms sleeps between them, give background
        // work about 3 s to post its results back and have them handled.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start-screen.png");
        GameServer.stop();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
