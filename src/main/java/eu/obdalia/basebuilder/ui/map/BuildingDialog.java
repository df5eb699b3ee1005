/*
 * Shows the selected building's title, description and a grid of actions, and turns taps on those
 * actions into calls on the map view model. onCreateView binds the views, sizes the grid from the
 * display rotation and registers observers on the view model, the user location and the network,
 * and each of them re-renders through update. update reads the building and game from the shared
 * MapViewModel, refreshes the action list there and has the adapter rebind.
 */
package eu.obdalia.basebuilder.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.LocationSingleton;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.BuildingAction;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.basebuilder.ui.BuildingActionsAdapter;

/**
 * The dialog for showing information about a specific building
 */
public class BuildingDialog extends BBDialog implements BuildingActionsAdapter.BuildingActionClickListener {
    MapViewModel mapViewModel;

    TextView titleView;
    TextView textView;
    TextView closeButton;
    RecyclerView actionsView;

    NavController navController;

    BuildingActionsAdapter actionsAdapter;

    public BuildingDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoping the view model to the activity gives this dialog the same MapViewModel instance
        // as the other fragments of that activity, so a building action or connection set here is
        // what the map sees.
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);

        final BBApplication app = BBApplication.getInstance();

        View view = inflater.inflate(R.layout.dialog_building, container, false);

        titleView = view.findViewById(R.id.buildingTitle);
        textView = view.findViewById(R.id.buildingText);
        actionsView = view.findViewById(R.id.buildingActions);
        closeButton = view.findViewById(R.id.buildingClose);

        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // Handle rotation
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Quarter-turn rotations get a wider grid: Surface.ROTATION_90 or ROTATION_270 gives 4
        // columns, and ROTATION_0 or ROTATION_180 gives 2.
        int columns;
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            columns = 4;
        } else {
            columns = 2;
        }

        actionsView.setLayoutManager(new GridLayoutManager(getContext(), columns));

        // The adapter is built over the view model's action list, and update refreshes that list
        // through updateBuildingActions before calling notifyDataSetChanged, so the grid rebinds
        // against the refreshed actions.
        actionsAdapter = new BuildingActionsAdapter(getContext(), mapViewModel.getBuildingActions());
        actionsAdapter.setClickListener(this);
        actionsView.setAdapter(actionsAdapter);

        // There is no direct first call to update here. LiveData hands an already-set value to a
        // new observer once the view lifecycle is started, and that delivery renders the dialog.
        // getViewLifecycleOwner detaches these observers when the view is destroyed, so update is
        // not called on a destroyed layout.
        mapViewModel.getSelectedBuildingId().observe(getViewLifecycleOwner(), action -> update());
        mapViewModel.getSmallUpdate().observe(getViewLifecycleOwner(), action -> update());
        mapViewModel.getFullUpdate().observe(getViewLifecycleOwner(), action -> update());
        mapViewModel.getStartConnectionUpdated().observe(getViewLifecycleOwner(), action -> update());

        closeButton.setOnClickListener(v -> navController.popBackStack());

        LocationSingleton.getInstance().getUserLocation().observe(getViewLifecycleOwner(), action -> locationUpdate());
        BBNetwork.getInstance(getContext()).getQueueUpdated().observe(getViewLifecycleOwner(), action -> update());
        BBNetwork.getInstance(getContext()).getAwaitingSignInUpdated().observe(getViewLifecycleOwner(), action -> update());

        return view;
    }

    void locationUpdate() {
        update();
    }

    /**
     * A null selected building shows the generic unknown title and empty text, but the action list
     * is still refreshed and rebound in both cases.
     */
    void update() {
        Building building = mapViewModel.getSelectedBuilding();
        if (building == null) {
            titleView.setText(R.string.generalUnknown);
            textView.setText("");
        } else {
            Game game = mapViewModel.getGame();
            titleView.setText(building.getTitle());
            textView.setText(building.getDescription(getContext(), game));
        }

        mapViewModel.updateBuildingActions(getContext());
        actionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBuildingActionClick(View view, BuildingAction buildingAction) {
        // Only actions whose getAction() is zero or below reach the switch, so the special
        // constants must lie in that range to be handled there.
        if (buildingAction.getAction() > 0) {
            // Positive values are building actions to select
            mapViewModel.setBuildingAction(buildingAction.getAction());
            navController.popBackStack();
        } else {
            switch (buildingAction.getAction()) {
                case BuildingAction.CANCEL_ACTION:
                    // Cancel the selected action
                    mapViewModel.cancelAction();
                    break;
                case BuildingAction.COLLECT:
                    // Collect resources
                    mapViewModel.collectResources();
                    break;
                // Stores the selected building as the start of a connection and closes the dialog,
                // as ATTACK also does. CANCEL_ACTION, COLLECT, CONNECT_FINISH, CONNECT_CANCEL and
                // STEAL leave it open.
                case BuildingAction.CONNECT_START:
                    mapViewModel.setStartConnectionFrom(mapViewModel.getSelectedBuilding());
                    navController.popBackStack();
                    break;
                case BuildingAction.CONNECT_FINISH:
                    mapViewModel.finishConnection(mapViewModel.getSelectedBuilding());
                    break;
                case BuildingAction.CONNECT_CANCEL:
                    mapViewModel.cancelConnection();
                    break;
                case BuildingAction.STEAL:
                    mapViewModel.stealFromBuilding();
                    break;
                case BuildingAction.ATTACK:
                    mapViewModel.attackBuilding();
                    navController.popBackStack();
                    break;
                // Any other zero or negative value throws a RuntimeException that includes the
                // action's string form.
                default:
                    throw new RuntimeException("Invalid building action:" + buildingAction);
            }
        }
    }

    /**
     * Returns 0 rather than a style resource, unlike the events and game dialogs, which return
     * their own animation styles.
     */
    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }
}
