/*
 * Dialog of actions for the user's position, built in code from item_action rows added to the
 * actions list. At present it holds only the center action, which moves the game center to the
 * user's location and then closes.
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
import eu.obdalia.basebuilder.ui.BBDialog;

public class UserPosDialog extends BBDialog {
    TextView titleView;
    LinearLayout listView;
    TextView closeButton;

    MapViewModel mapViewModel;
    NavController navController;



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Activity-scoped, so setGameCenter reaches the same view model that other fragments of
        // the activity use.
        mapViewModel =
                new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);

        final BBApplication app = BBApplication.getInstance();



        View view = inflater.inflate(R.layout.dialog_userpos, container,
                false);
        titleView = view.findViewById(R.id.userposTitle);
        listView = view.findViewById(R.id.userposActions);
        closeButton = view.findViewById(R.id.userposClose);

        titleView.setText(app.getLocalizedString(R.string.userposTitle));
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // Add actions

        // Center
        View actionView = inflater.inflate(R.layout.item_action, listView,
                false);
        ImageView actionImage = actionView.findViewById(R.id.actionImage);
        actionImage.setImageResource(R.drawable.center_map);

        TextView actionTitle = actionView.findViewById(R.id.actionTitle);
        actionTitle.setText(app.getLocalizedString(R.string.actionCenter));
        // The listener is on the title text only, so tapping the image does nothing.
        actionTitle.setOnClickListener(v -> {
            // Reads the user's location at click time, not when the dialog is built.
            mapViewModel.setGameCenter(LocationSingleton.getInstance().getUserLatLng());
            navController.popBackStack();
        });

        // Inflated with attachToRoot false so it takes listView's layout params, which means the
        // row must be added here.
        listView.addView(actionView);



        // Close only pops the dialog, without changing the map.
        closeButton.setOnClickListener(v -> navController.popBackStack());

        return view;
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }
}
