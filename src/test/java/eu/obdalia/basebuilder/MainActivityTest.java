package eu.obdalia.basebuilder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view of the destination on top: a dialog or the screen. */
    static View current(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment() == null ? null
                : host.getChildFragmentManager().getFragments().get(host.getChildFragmentManager().getFragments().size() - 1).getView();
    }

    @Test
    public void firstStartShowsIntroOverMainScreenUntilDismissedForGood() {
        MainActivity activity = start();
        View local = activity.findViewById(R.id.main_local);
        assertEquals("Local games", ((TextView) local.findViewById(R.id.main_group_title)).getText().toString());
        assertEquals(R.id.mainIntroDialog, activity.navController.getCurrentDestination().getId());

        View intro = current(activity);
        intro.findViewById(R.id.mainIntroDoNotShow).performClick();
        intro.findViewById(R.id.mainIntroClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.mainFragment, activity.navController.getCurrentDestination().getId());

        MainActivity again = start();
        assertEquals(R.id.mainFragment, again.navController.getCurrentDestination().getId());
    }
}
