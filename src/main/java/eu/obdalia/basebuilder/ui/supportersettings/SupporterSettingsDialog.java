/*
 * Shows a dialog whose checkboxes mirror boolean user preferences in the PREF_SETTINGS group. Each
 * box is first loaded from its stored value (default true), then writes its new state back on
 * every toggle, and the close label pops the navigation back stack. The arrays checkboxes,
 * checkBoxViewIds, settings and settingDefault are matched by index, so they must stay in the same
 * order.
 */
package eu.obdalia.basebuilder.ui.supportersettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.lib.preferences.Preferences;

public class SupporterSettingsDialog extends BBDialog {
    NavController navController;
    TextView closeButton;
    /**
     * Every loop runs to checkboxes.length, so each of the other parallel arrays needs at least
     * this many entries.
     */
    CheckBox[] checkboxes = new CheckBox[2];
    int[] checkBoxViewIds = {
            R.id.automodeEnable,
            R.id.automodeCollectFromCastle
    };
    String[] settings = {
            Constants.AUTOMODE_ENABLE,
            Constants.AUTOMODE_COLLECT_FROM_CASTLE
    };

    boolean[] settingDefault = {
            true,
            true
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navController = NavHostFragment.findNavController(this);
        View view = inflater.inflate(R.layout.dialog_supportersettings, container, false);

        closeButton = view.findViewById(R.id.supportersettingsClose);
        for (int i = 0; i < checkboxes.length; i++) {
            checkboxes[i] = view.findViewById(checkBoxViewIds[i]);
        }

        // Stored states are applied before any listener is attached, so loading them does not
        // write them straight back.
        for (int i = 0; i < checkboxes.length; i++) {
            checkboxes[i].setChecked(Preferences.getBooleanUserPreference(getContext(),
                    Constants.PREF_SETTINGS, settings[i], settingDefault[i]));
        }

        closeButton.setOnClickListener(v -> navController.popBackStack());

        for (int i = 0; i < checkboxes.length; i++) {
            // Copied into a local so each lambda captures the key for its own box, since the loop
            // index is not effectively final.
            String prefName = settings[i];
            checkboxes[i].setOnCheckedChangeListener((buttonView, isChecked) -> {
                Preferences.setBooleanUserPreference(getContext(), Constants.PREF_SETTINGS,
                        prefName, isChecked);
            });
        }

        return view;
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }
}
