/*
 * Builds the in-game menu as a vertical list of icon-and-label rows whose set depends on the
 * current game. onCreateView binds the views and calls update once, and the small and full update
 * observers on the activity-scoped MapViewModel call it again. Each call clears the list and
 * inflates every applicable row from item_action, so repeated calls do not duplicate entries. Each
 * row's click handler calls the view model or the network queue, or moves through the navigation
 * back stack.
 */
package eu.obdalia.basebuilder.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.LocationSingleton;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.TutorialMission;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PlayUpdateAction;
import eu.obdalia.basebuilder.ui.BBDialog;

/**
 * The game menu dialog with actions for the current game
 */
public class GameDialog extends BBDialog {
    MapViewModel mapViewModel;

    TextView titleView;
    LinearLayout listView;
    TextView closeButton;

    NavController navController;

    public GameDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);

        final BBApplication app = BBApplication.getInstance();

        View view = inflater.inflate(R.layout.dialog_game, container, false);

        titleView = view.findViewById(R.id.gameTitle);
        listView = view.findViewById(R.id.gameActions);
        closeButton = view.findViewById(R.id.gameClose);

        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        update();

        mapViewModel.getSmallUpdate().observe(getViewLifecycleOwner(), action -> update());
        mapViewModel.getFullUpdate().observe(getViewLifecycleOwner(), action -> update());

        closeButton.setOnClickListener(v -> navController.popBackStack());

        return view;
    }

    /**
     * Rows appear in a fixed order: scroll to user, help, time skips, supporter settings, delete,
     * sync, back to main. With a null game, only the supporter row (when isSupporter is true) and
     * the back-to-main row are shown, and the title keeps whatever it held before.
     */
    void update() {
        Game game = mapViewModel.getGame();

        final LayoutInflater inflater = getLayoutInflater();
        final BBApplication app = BBApplication.getInstance();

        if (game != null) {
            titleView.setText(game.getTitle());
        }
        listView.removeAllViews();

        View buttonView;
        ImageView imageView;
        TextView textView;

        // Scroll to user location
        if (game != null) {
            buttonView = inflater.inflate(R.layout.item_action, listView, false);
            imageView = buttonView.findViewById(R.id.actionImage);
            imageView.setImageResource(R.drawable.user_marker);
            textView = buttonView.findViewById(R.id.actionTitle);
            textView.setText(app.getLocalizedString(R.string.actionScrollMap));
            // Passes the user's current coordinates to the view model as the map's scroll target,
            // then closes the menu.
            buttonView.setOnClickListener(v -> {
                mapViewModel.setScrollMapTo(LocationSingleton.getInstance().getUserLatLng());
                navController.popBackStack();
            });
            listView.addView(buttonView);
        }

        // Help
        if (game != null) {
            buttonView = inflater.inflate(R.layout.item_action, listView, false);
            imageView = buttonView.findViewById(R.id.actionImage);
            imageView.setImageResource(R.drawable.unknown);
            textView = buttonView.findViewById(R.id.actionTitle);
            textView.setText(app.getLocalizedString(R.string.generalHelp));
            // The menu is popped before navigating, so the tutorial action is resolved from the
            // destination beneath this dialog rather than from the menu. The first tutorial
            // mission is stored in the view model before the tutorial dialog opens.
            buttonView.setOnClickListener(v -> {
                navController.popBackStack();
                mapViewModel.setSelectedTutorial(TutorialMission.getFirst());
                navController.navigate(R.id.action_mapsFragment_to_tutorialDialog);
            });
            listView.addView(buttonView);
        }

        // Skip time
        if (game != null && game.isLocalGame() && game.isActive()) {
            // Only an active local game gets these rows. Each entry is a number of minutes: the
            // label is formatted with it, and the click converts it to milliseconds, so 20 becomes
            // 1,200,000 and 180 becomes 10,800,000, well inside int range. Each lambda captures
            // its own iteration's time, so every button keeps its own value.
            final int[] times = {20, 60, 180};
            for (int time : times) {
                buttonView = inflater.inflate(R.layout.item_action, listView, false);
                imageView = buttonView.findViewById(R.id.actionImage);
                imageView.setImageResource(R.drawable.time_skip);
                textView = buttonView.findViewById(R.id.actionTitle);
                textView.setText(app.getLocalizedString(R.string.actionSkip, time));
                buttonView.setOnClickListener(v -> {
                    mapViewModel.skipTime(time * 60000);
                    navController.popBackStack();
                });
                listView.addView(buttonView);
            }
        }

        // Supporter settings
        if (mapViewModel.isSupporter()) {
            buttonView = inflater.inflate(R.layout.item_action, listView, false);
            imageView = buttonView.findViewById(R.id.actionImage);
            imageView.setImageResource(R.drawable.settings_supporter);
            textView = buttonView.findViewById(R.id.actionTitle);
            textView.setText(app.getLocalizedString(R.string.supportersettingsTitle));
            // The menu is popped first, so the supporter settings dialog takes its place instead
            // of opening on top of it.
            buttonView.setOnClickListener(v -> {
                navController.popBackStack();
                navController.navigate(R.id.action_global_supporterSettingsDialog);
            });
            listView.addView(buttonView);
        }

        // Delete
        if (game != null && game.isLocalGame()) {
            buttonView = inflater.inflate(R.layout.item_action, listView, false);
            imageView = buttonView.findViewById(R.id.actionImage);
            imageView.setImageResource(R.drawable.remove);
            textView = buttonView.findViewById(R.id.actionTitle);
            textView.setText(app.getLocalizedString(R.string.gameDelete));
            // There is no pop here, so the confirm dialog opens above this menu. Its delete button
            // then pops three entries, which clears both dialogs and the destination beneath them.
            buttonView.setOnClickListener(v -> navController.navigate(R.id.action_gameDialog_to_confirmDeleteDialog));
            listView.addView(buttonView);
        }

        // Sync
        if (game != null && !game.isLocalGame()) {
            buttonView = inflater.inflate(R.layout.item_action, listView, false);
            imageView = buttonView.findViewById(R.id.actionImage);
            imageView.setImageResource(R.drawable.sync);
            textView = buttonView.findViewById(R.id.actionTitle);
            textView.setText(app.getLocalizedString(R.string.actionSync));
            // Queues a PlayUpdateAction for the game captured when the list was built, then closes
            // the menu. This row is shown only for games that are not local.
            buttonView.setOnClickListener(v -> {
                BBNetwork.getInstance(getContext()).addAction(new PlayUpdateAction(game));
                navController.popBackStack();
            });
            listView.addView(buttonView);
        }

        // Main menu
        buttonView = inflater.inflate(R.layout.item_action, listView, false);
        imageView = buttonView.findViewById(R.id.actionImage);
        imageView.setImageResource(R.drawable.arrow_back);
        textView = buttonView.findViewById(R.id.actionTitle);
        textView.setText(app.getLocalizedString(R.string.generalBackToMain));
        // Popping twice removes this menu and then the destination beneath it.
        buttonView.setOnClickListener(v -> {
            navController.popBackStack();
            navController.popBackStack();
        });
        listView.addView(buttonView);

    }

    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromGameMenuAnimation;
    }

}
