/*
 * Shows the main-screen introduction as a dialog with one close control. Closing pops the back
 * stack; if the do-not-show box was ticked first, INTRO_MAIN is saved as true under PREF_UI, and
 * MainFragment.onResume then stops opening this dialog.
 */
package eu.obdalia.basebuilder.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.lib.preferences.Preferences;

public class MainIntroDialog extends BBDialog {

    NavController navController;
    MainViewModel mainViewModel;

    public MainIntroDialog() {
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        navController = NavHostFragment.findNavController(this);

        View rootView = inflater.inflate(R.layout.dialog_main_intro, container, false);

        final CheckBox checkBox = rootView.findViewById(R.id.mainIntroDoNotShow);

        TextView closeButton = rootView.findViewById(R.id.mainIntroClose);
        closeButton.setOnClickListener(v -> {
            // Written only when ticked: closing with the box clear leaves any earlier stored value
            // untouched, so it never turns the intro back on.
            if (checkBox.isChecked())
                Preferences.setBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.INTRO_MAIN, true);
            navController.popBackStack();
        });

        return rootView;
    }
}
