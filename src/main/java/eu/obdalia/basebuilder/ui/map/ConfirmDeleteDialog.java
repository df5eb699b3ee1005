/*
 * Asks for confirmation before the local game is deleted. The title, text and both button labels
 * come from the application's localized strings. The delete button calls deleteLocalGame on the
 * activity-scoped MapViewModel and then pops three back-stack entries, while the cancel button
 * pops only this dialog.
 */
package eu.obdalia.basebuilder.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.ui.BBDialog;

public class ConfirmDeleteDialog extends BBDialog {
    MapViewModel mapViewModel;
    NavController navController;

    public ConfirmDeleteDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);

        final BBApplication app = BBApplication.getInstance();

        View view = inflater.inflate(R.layout.dialog_confirm_delete, container, false);

        TextView doButton = view.findViewById(R.id.confirm_delete_do);
        TextView cancelButton = view.findViewById(R.id.confirm_delete_cancel);

        TextView titleView = view.findViewById(R.id.confirm_delete_title);
        TextView textView = view.findViewById(R.id.confirm_delete_desc);

        titleView.setText(app.getLocalizedString(R.string.confirmDeleteTitle));
        textView.setText(app.getLocalizedString(R.string.confirmDeleteText));
        doButton.setText(app.getLocalizedString(R.string.dialogDelete));
        cancelButton.setText(app.getLocalizedString(R.string.dialogClose));

        // Deletion runs before any navigation. The three pops remove this dialog, then the game
        // menu that opens it through action_gameDialog_to_confirmDeleteDialog, then the
        // destination beneath that menu, which is the same entry the menu's back-to-main row
        // leaves by popping twice.
        doButton.setOnClickListener(v -> {
            mapViewModel.deleteLocalGame();
            navController.popBackStack();
            navController.popBackStack();
            navController.popBackStack();
        });
        cancelButton.setOnClickListener(v -> navController.popBackStack());

        return view;
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }
}
