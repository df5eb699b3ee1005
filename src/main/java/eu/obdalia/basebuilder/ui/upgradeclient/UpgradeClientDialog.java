/*
 * Builds the view of the dialog shown when the app is too old for the server. It inflates the
 * layout, fills the info text and the close button's label from the app's localized strings, and
 * makes a tap on close pop the dialog off the navigation back stack.
 */
package eu.obdalia.basebuilder.ui.upgradeclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.ui.BBDialog;

/**
 * Dialog telling that this version of the app is too old for the server. Close pops it off the
 * navigation back stack.
 */
public class UpgradeClientDialog extends BBDialog {

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The controller is fetched before the view is built, and the click listener below
        // captures it.
        NavController navController = NavHostFragment.findNavController(this);
        BBApplication application = BBApplication.getInstance();

        View root = inflater.inflate(R.layout.dialog_upgradeclient, container, false);
        ((TextView) root.findViewById(R.id.upgradeClientText)).setText(application.getLocalizedString(R.string.upgradeClientInfo));
        ((TextView) root.findViewById(R.id.upgradeClientClose)).setText(application.getLocalizedString(R.string.dialogClose));
        root.findViewById(R.id.upgradeClientClose).setOnClickListener(v -> navController.popBackStack());
        return root;
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }
}
