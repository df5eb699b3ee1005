/*
 * The dialog inflates its layout and sets every label from the application's localized strings.
 * The enable button asks the host activity for fine location permission and then closes the
 * dialog. The decline button only closes it. Both buttons close it by popping the back stack of
 * the NavController found when the view is created.
 */
package eu.obdalia.basebuilder.ui.map;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.ui.BBDialog;

// A dialog to ask for the permission to use location services
public class LocationPermissionDialog extends BBDialog {

    /**
     * Set in onCreateView before any click listener is attached, so both button handlers can rely
     * on it being non-null.
     */
    NavController navController;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        navController = NavHostFragment.findNavController(this);

        // attachToRoot is false because the dialog framework adds the returned view to its window
        // itself.
        View view = inflater.inflate(R.layout.dialog_location_permission, container, false);

        // The label texts are set here in code, so any text in the layout XML is replaced by the
        // localized string.
        BBApplication application = BBApplication.getInstance();

        ((TextView)view.findViewById(R.id.locPermTitle)).setText(application.getLocalizedString(R.string.locPermTitle));
        ((TextView)view.findViewById(R.id.locPermInfo)).setText(application.getLocalizedString(R.string.locPermInfo));
        ((TextView)view.findViewById(R.id.locPermInfo2)).setText(application.getLocalizedString(R.string.locPermInfo2));
        ((TextView)view.findViewById(R.id.locPermEnable)).setText(application.getLocalizedString(R.string.locPermEnable));
        ((TextView)view.findViewById(R.id.locPermNo)).setText(application.getLocalizedString(R.string.locPermNo));

        view.findViewById(R.id.locPermEnable).setOnClickListener(v -> {
            // The request goes out on the activity under Constants.INTENT_ENABLE_POSITIONING, so
            // MainActivity.onRequestPermissionsResult gets the answer with that code.
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.INTENT_ENABLE_POSITIONING);
            // The pop runs as soon as the request is sent, not when the answer comes back, so the
            // dialog is already gone whether the user grants or denies.
            navController.popBackStack();
        });

        view.findViewById(R.id.locPermNo).setOnClickListener(v -> {
            navController.popBackStack();
        });

        return view;
    }

    @Override
    protected int getWindowAnimationStyle() {
        // Zero is Android's null resource id, so no animation style resource is named for this
        // dialog.
        return 0;
    }
}
