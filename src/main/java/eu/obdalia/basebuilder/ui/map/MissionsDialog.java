/*
 * Shows the active game's missions for the player in a list with claim buttons. It uses the
 * activity-scoped MapViewModel, so it reads the same game as the map, and it builds the adapter
 * only when a game is active. The list is redrawn whenever the game's small or full update signals
 * fire, a claim is forwarded to the game, and the close button pops the dialog off the navigation
 * stack.
 */
package eu.obdalia.basebuilder.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.BBMission;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.basebuilder.ui.MissionAdapter;

public class MissionsDialog extends BBDialog implements MissionAdapter.MissionClaimClickListener {

    TextView titleView;
    RecyclerView missionsRecyclerView;
    TextView closeButton;

    MissionAdapter missionAdapter;

    MapViewModel mapViewModel;
    NavController navController;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoped to the activity, so the map and this dialog share one instance.
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);
        BBApplication application = BBApplication.getInstance();


        View view = inflater.inflate(R.layout.dialog_missions, container, false);

        titleView = view.findViewById(R.id.missionsTitle);
        missionsRecyclerView = view.findViewById(R.id.missionsList);
        closeButton = view.findViewById(R.id.missionsClose);

        titleView.setText(application.getLocalizedString(R.string.missionsTitle));
        closeButton.setText(application.getLocalizedString(R.string.dialogClose));

        missionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (mapViewModel.getGame() != null) {
            missionAdapter = new MissionAdapter(getContext(), mapViewModel.getMyMissions());
            missionAdapter.setClaimClickListener(this);
            missionsRecyclerView.setAdapter(missionAdapter);
        }

        if (mapViewModel.getGame() != null) {
            // These observers follow the view lifecycle and stop when the dialog's view is
            // destroyed.
            mapViewModel.getSmallUpdate().observe(getViewLifecycleOwner(), l -> {
                update();
            });

            mapViewModel.getFullUpdate().observe(getViewLifecycleOwner(), l -> {
                update();
            });
        }

        closeButton.setOnClickListener(v -> {
            navController.popBackStack();
        });

        // Initial draw; without a game the adapter is null and this does nothing.
        update();
        return view;
    }

    void update() {
        if (missionAdapter != null) missionAdapter.notifyDataSetChanged();
    }


    @Override
    public void onMissionClaimClick(View v, BBMission mission) {
        // Claim clicks only arrive when the adapter was built, and that happened only while a game
        // was active.
        mapViewModel.getGame().claimMission(getContext(), mission);
    }

    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromMissionsAnimation;
    }
}
