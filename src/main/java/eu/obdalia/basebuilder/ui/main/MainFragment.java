/*
 * Shows the home screen as four collapsible grids of games (local, pending, active, recent), each
 * built on a list taken from the activity-wide MainViewModel and redrawn when that list's LiveData
 * timestamp changes. Each GamesGroup keeps its expanded and "mine only" state in user preferences
 * under keys built from its prefix, and switches between an adapter over the full list and one
 * over a filtered copy. Taps on grid items return through onGameLiteClick, which stores the choice
 * in the view model before opening a dialog. When the wanted game has loaded, stacked dialogs are
 * closed and the map screen is opened.
 */
package eu.obdalia.basebuilder.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameLite;
import eu.obdalia.basebuilder.data.User;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.ui.GameLiteAdapter;
import eu.obdalia.lib.preferences.Preferences;

import java.util.ArrayList;

public class MainFragment extends Fragment implements DataManager.ActiveGameLoadedListener, GameLiteAdapter.GameLiteClickListener {

    /**
     * Suffixes joined as MAIN_BOXES + "_" + prefix + "_" + suffix to make one preference key per
     * group and setting, so the "active" group stores its filter under MAIN_BOXES_active_mineonly.
     */
    static final String SETTING_MINEONLY = "mineonly";
    static final String SETTING_EXPANDED = "expanded";

    NavController navController;
    /**
     * Display order of the groups; update() walks this array, so it must be filled in onCreateView
     * before onResume calls update().
     */
    GamesGroup[] groups;

    private MainViewModel mainViewModel;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the new-game and game-details dialogs opened from here share
        // this instance and see the selected id and new-game type set below.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        navController = NavHostFragment.findNavController(this);

        View fragmentRootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Setup UI
        GamesGroup local = new GamesGroup(
                "local",
                fragmentRootView.findViewById(R.id.main_local),
                R.string.gameListLocal,
                false,
                mainViewModel.getLocalGames());
        GamesGroup pending = new GamesGroup(
                "pending",
                fragmentRootView.findViewById(R.id.main_pending),
                R.string.gameListPending,
                false,
                mainViewModel.getPendingGames());
        GamesGroup active = new GamesGroup(
                "active",
                fragmentRootView.findViewById(R.id.main_active),
                R.string.gameListActive,
                true,
                mainViewModel.getActiveGames());
        // The "recent" group shows the archived list; only active and recent pass true and so show
        // the mine-only checkbox.
        GamesGroup recent = new GamesGroup(
                "recent",
                fragmentRootView.findViewById(R.id.main_recent),
                R.string.gameListRecent,
                true,
                mainViewModel.getArchivedGames());
        groups = new GamesGroup[] { local, pending, active, recent };

        // Observers
        mainViewModel.getArchivedGamesUpdated().observe(getViewLifecycleOwner(), timestamp -> {
            // The timestamp value is ignored; each group redraws from the list reference it was
            // given at construction.
            recent.update();
        });
        mainViewModel.getLocalGamesUpdated().observe(getViewLifecycleOwner(), timestamp -> {
            local.update();
        });
        mainViewModel.getPendingGamesUpdated().observe(getViewLifecycleOwner(), timestamp -> {
            pending.update();
        });
        mainViewModel.getActiveGamesUpdated().observe(getViewLifecycleOwner(), timestamp -> {
            active.update();
        });

        mainViewModel.getOnWantedGameLoaded().observe(getViewLifecycleOwner(), timestamp -> {
            onWantedGameLoaded();
        });

        // A language change re-reads every group's title and checkbox label.
        BBApplication.getInstance().getSelectedLanguageTrigger().observe(getViewLifecycleOwner(), timestamp -> {
            update();
        });

        // Any emitted value navigates, whatever it is.
        BBNetwork.getInstance(getContext()).getClientUpdateRequired().observe(getViewLifecycleOwner(), required -> {
            navigateTo(R.id.action_mainFragment_to_upgradeClientDialog);
        });

        return fragmentRootView;
    }

    /**
     * Navigates only while the main fragment is the current destination and otherwise drops the
     * call, because these action ids start from the main fragment and NavController throws when
     * asked for an action that the current destination does not have, e.g. after a double tap.
     */
    private void navigateTo(int actionId) {
        if (navController.getCurrentDestination().getId() != R.id.mainFragment)
            return;
        navController.navigate(actionId);
    }

    @Override
    public void onGameLiteClick(View view, GameLite gameLite) {
        // Types -1 and -2 open the new-game dialog with that type stored in the view model; any
        // other item stores its id and opens the game details dialog.
        if (gameLite.isType(-1)) {
            mainViewModel.setCreateNewGameType(-1);
            navigateTo(R.id.action_mainFragment_to_newGameDialog);
        }
        else if (gameLite.isType(-2)) {
            mainViewModel.setCreateNewGameType(-2);
            navigateTo(R.id.action_mainFragment_to_newGameDialog);
        }
        else {
            mainViewModel.setSelectedGameLiteId(gameLite.getId());
            navigateTo(R.id.action_mainFragment_to_gameDetailsDialog);
        }
    }

    @Override
    public void onWantedGameLoaded() {
        // Leaves unless there is an active game and it is the wanted one; the wanted state is
        // reset before navigating so that a repeated signal, such as LiveData delivering its last
        // value again to a re-created view, does not open the map twice.
        final Game game = DataManager.getInstance().getActiveGame();
        if (game == null)
            return;
        if (!DataManager.getInstance().isWantedActiveGame(game))
            return;
        DataManager.getInstance().resetWantedActiveGame();

        // Go from the current fragment or dialog ("target") to the map screen ("destination")
        getActivity().runOnUiThread(() -> {
            // Navigation must run on the main thread, and this method is also a listener callback.
            // The checks run in order: a fail dialog above game details is popped first, then game
            // details, leaving the main fragment to navigate from; if any other screen is on top,
            // nothing happens.
            if (navController.getCurrentDestination().getId() == R.id.failDialog)
                navController.popBackStack();
            if (navController.getCurrentDestination().getId() == R.id.gameDetailsDialog)
                navController.popBackStack();
            if (navController.getCurrentDestination().getId() == R.id.mainFragment)
                navController.navigate(R.id.action_mainFragment_to_mapsFragment);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Groups are redrawn from the lists already held before new data is requested from disk
        // and network.
        update();
        mainViewModel.refreshGameListsIfNeeded();
        // The stored flag defaults to false, so the intro reopens on every resume until its dialog
        // saves true.
        if (!Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.INTRO_MAIN, false))
            navigateTo(R.id.action_mainFragment_to_mainIntroDialog);
    }

    /**
     * Update game arrays, translations and components according to language preferences
     */
    public void update() {
        for (GamesGroup group : groups) {
            group.update();
        }
    }

    /**
     * One titled block with a collapse icon, a mine-only checkbox and a grid, tied to a shared
     * game list and to its own preference keys.
     */
    class GamesGroup {
        String settingsPrefix;
        View rootView;
        ImageView expandView;
        TextView titleView;
        CheckBox mineOnlyCheckbox;
        RecyclerView recyclerView;
        int title;
        boolean showMineFilter;
        ArrayList<GameLite> list;
        GameLiteAdapter gameLiteAdapter;
        GameLiteAdapter filteredAdapter;
        /**
         * Refilled in place on each update and never replaced, because filteredAdapter holds this
         * same list object.
         */
        ArrayList<GameLite> filteredList = new ArrayList<>();

        public GamesGroup(String settingsPrefix, View rootView, int title, boolean showMineFilter, ArrayList<GameLite> list) {
            this.settingsPrefix = settingsPrefix;
            this.rootView = rootView;
            expandView = rootView.findViewById(R.id.main_group_collapse);
            titleView = rootView.findViewById(R.id.main_group_title);
            mineOnlyCheckbox = rootView.findViewById(R.id.main_group_filter_mine);
            recyclerView = rootView.findViewById(R.id.main_group_list);

            this.title = title;
            this.showMineFilter = showMineFilter;
            this.list = list;

            mineOnlyCheckbox.setChecked(
                    Preferences.getBooleanUserPreference(getContext(),
                            Constants.PREF_SETTINGS,
                            Constants.MAIN_BOXES + "_" +settingsPrefix + "_" + SETTING_MINEONLY, false));

            // Expanded by default; the layout's initial weight is compared with the stored state
            // and toggled only if they differ.
            boolean fromExpanded = Preferences.getBooleanUserPreference(getContext(),
                    Constants.PREF_SETTINGS,
                    Constants.MAIN_BOXES + "_" + settingsPrefix + "_" + SETTING_EXPANDED, true);
            if (isExpanded() != fromExpanded)
                toggleExpanded();

            // Three columns upright and six when the display is rotated 90 or 270 degrees; the
            // count is fixed when the group is built.
            int columns = 3;
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                columns = 6;
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));

            // Setup event handling on items
            gameLiteAdapter = new GameLiteAdapter(getContext(), list);
            // Both adapters report taps to the fragment, so filtered and unfiltered grids behave
            // the same.
            gameLiteAdapter.setClickListener(MainFragment.this);
            filteredAdapter = new GameLiteAdapter(getContext(), filteredList);
            filteredAdapter.setClickListener(MainFragment.this);

            expandView.setOnClickListener(view -> {
                toggleExpanded();
            });
            // The new checkbox state is saved first, then update() swaps to the matching adapter.
            mineOnlyCheckbox.setOnClickListener(view -> {
                Preferences.setBooleanUserPreference(getContext(),
                        Constants.PREF_SETTINGS,
                        Constants.MAIN_BOXES + "_" + settingsPrefix + "_" + SETTING_MINEONLY, mineOnlyCheckbox.isChecked());
                update();
            });

            // Called once here so the grid has an adapter and translated text before the first
            // layout.
            update();
        }

        /**
         * Update games arrays and translations according to language preferences
         */
        public void update() {
            // Title and label are fetched on every call so a new language takes effect. With the
            // filter on, the list is scanned for games the current user belongs to: a list of 5
            // games with the user in 2 shows a grid of 2.
            BBApplication app = BBApplication.getInstance();
            if (titleView != null)
                titleView.setText(app.getLocalizedString(title));
            if (mineOnlyCheckbox != null) {
                mineOnlyCheckbox.setText(app.getLocalizedString(R.string.groupMineOnly));
                mineOnlyCheckbox.setVisibility(showMineFilter ? View.VISIBLE : View.GONE);
            }

            // Keep or update current adapter
            if (mineOnlyCheckbox.isChecked()) {
                if (filteredAdapter != null) {
                    filteredList.clear();
                    final User me = mainViewModel.dataManager.getMe(getActivity());
                    for (GameLite gameLite : list) {
                        if (gameLite.isMember(me))
                            filteredList.add(gameLite);
                    }
                    recyclerView.setAdapter(filteredAdapter);
                    filteredAdapter.notifyDataSetChanged();
                }
            }
            else {
                if (gameLiteAdapter != null) {
                    recyclerView.setAdapter(gameLiteAdapter);
                    gameLiteAdapter.notifyDataSetChanged();
                }
            }
        }

        boolean isExpanded() {
            // Expanded state lives in the layout weight itself: any non-zero weight counts as
            // expanded.
            return ((LinearLayout.LayoutParams)rootView.getLayoutParams()).weight != 0f;
        }

        /**
         * Set size and visibility of Games list and toggle state icon
         */
        void toggleExpanded() {
            // Expanding sets weight 1 and height 0 so the block shares the free space; collapsing
            // sets weight 0 and wrap_content so only the header remains. The grid's visibility is
            // flipped rather than set, so it stays in step only while every change goes through
            // this method; the new state is saved on each toggle.
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)rootView.getLayoutParams();
            boolean nowExpanded = linearLayoutParams.weight == 0f;
            linearLayoutParams.weight = nowExpanded ? 1f : 0f;
            linearLayoutParams.height = nowExpanded ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
            expandView.setImageResource(nowExpanded ? R.drawable.expand_less : R.drawable.expand_more);
            recyclerView.setVisibility(recyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            Preferences.setBooleanUserPreference(getContext(),
                    Constants.PREF_SETTINGS,
                    Constants.MAIN_BOXES + "_" + settingsPrefix + "_" + SETTING_EXPANDED, nowExpanded);
        }
    }
}
