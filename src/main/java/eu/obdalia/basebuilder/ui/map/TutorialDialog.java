/*
 * Shows the tutorial mission selected in the activity-scoped MapViewModel. An observer on the
 * selected tutorial id calls update, so the prev and next buttons only change the selection in the
 * view model and the redraw follows from the observer. Closing marks the selected tutorial read
 * before leaving, and the permission link replaces this dialog with the location permission
 * dialog.
 */
package eu.obdalia.basebuilder.ui.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.TutorialMission;
import eu.obdalia.basebuilder.ui.BBDialog;

public class TutorialDialog extends BBDialog {
    TextView titleView;
    TextView textView;
    TextView locationPermissionView;

    TextView closeButton;
    TextView prevView;
    TextView nextView;

    MapViewModel mapViewModel;
    NavController navController;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Scoped to the activity, so the selection is shared with other fragments of the same
        // activity.
        mapViewModel =
                new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);
        View view = inflater.inflate(R.layout.dialog_tutorial, container,
                false);
        titleView = view.findViewById(R.id.tutorialTitle);
        textView = view.findViewById(R.id.tutorialText);
        locationPermissionView = view.findViewById(R.id.tutorialLocationPermission);
        closeButton = view.findViewById(R.id.tutorialClose);
        prevView = view.findViewById(R.id.tutorialPrev);
        nextView = view.findViewById(R.id.tutorialNext);


        final BBApplication app = BBApplication.getInstance();

        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // The id value is ignored because update reads the selection from the view model. The
        // observer is bound to the view lifecycle.
        mapViewModel.getSelectedTutorialId().observe(getViewLifecycleOwner(),
                tutorialId -> {
                    update();
                });


        locationPermissionView.setOnClickListener(v -> {
            // Popping first removes this dialog, so the permission dialog does not open on top of
            // it.
            navController.popBackStack();
            navController.navigate(R.id.action_mapsFragment_to_locationPermissionDialog);
        });

        closeButton.setOnClickListener(v -> {
            // Only closing marks the tutorial read; prev and next do not.
            mapViewModel.markSelectedTutorialRead();
            navController.popBackStack();
        });

        prevView.setOnClickListener((v) -> {
            mapViewModel.prevTutorial();
        });
        nextView.setOnClickListener((v) -> {
            mapViewModel.nextTutorial();
        });

        return view;
    }

    void update() {
        Game game = mapViewModel.getGame();
        // With no game nothing is changed, and the previous texts stay.
        if (game == null) {
            return;
        }
        TutorialMission tutorialMission = mapViewModel.getSelectedTutorial();

        // With no selection, both texts are cleared.
        if (tutorialMission == null) {
            titleView.setText("");
            textView.setText("");
            return;
        }


        titleView.setText(tutorialMission.getTitle(getContext(), game, 24));
        textView.setText(tutorialMission.getText(getContext(), game));

        // Reset on every update so the link from an earlier mission does not linger. It is shown
        // only when the mission asks for the check and fine location is not granted.
        locationPermissionView.setVisibility(View.GONE);
        if (tutorialMission.checkLocationPermission()) {
            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPermissionView.setVisibility(View.VISIBLE);
            }
        }


    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }
}
