/*
 * Shows the settings screen as a dialog with five notification checkboxes, a language spinner, a
 * screen-orientation spinner and a map-type spinner. Each control is loaded from stored
 * preferences and written back as soon as the user changes it. onCreateView inflates the layout,
 * fills the checkbox array, labels everything through translateViews and sets the initial values.
 * Only then does it attach listeners, so the initial setChecked calls do not write preferences.
 * Language changes go to the application object and relabel the dialog in place, map-type changes
 * also reach the activity-scoped MapViewModel, and orientation changes are applied to the hosting
 * activity immediately.
 */
package eu.obdalia.basebuilder.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.basebuilder.ui.map.MapViewModel;
import eu.obdalia.lib.preferences.Preferences;

/**
 * Settings dialog
 */
public class SettingsDialog extends BBDialog {

    private SettingsViewModel settingsViewModel;
    View rootView;
    NavController navController;
    /**
     * Index-aligned with notifCheckBoxStringIds, notifCheckboxes and notifSettings: entry i of
     * each describes the same checkbox, so adding a notification option means appending to all of
     * these literal arrays at the same position.
     */
    int[] notifCheckBoxViewIds = {R.id.settingsNotifPending, R.id.settingsNotifPendingNew, R.id.settingsNotifInGame, R.id.settingsNotifProdReady, R.id.settingsNotifChat};
    int[] notifCheckBoxStringIds = {R.string.notificationsMyPending, R.string.notificationsPendingNew, R.string.notificationsMyGames, R.string.notificationsProdReady, R.string.notificationsPublicChat};
    /**
     * Sized from the view-id array and filled in onCreateView; translateViews reads it, so it must
     * be filled before the first translation.
     */
    CheckBox[] notifCheckboxes = new CheckBox[notifCheckBoxViewIds.length];
    /**
     * Preference keys under PREF_SETTINGS, one per checkbox, in the same order as the view ids.
     */
    String[] notifSettings = {Constants.NOTIF_PENDING_GAMES, Constants.NOTIF_PENDING_NEW, Constants.NOTIF_IN_GAME, Constants.NOTIF_PROD_READY, Constants.NOTIF_CHAT};

    public SettingsDialog() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        settingsViewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        navController = NavHostFragment.findNavController(this);

        rootView = inflater.inflate(R.layout.dialog_settings, container, false);

        for (int i = 0; i < notifCheckboxes.length; i++) {
            notifCheckboxes[i] = rootView.findViewById(notifCheckBoxViewIds[i]);
        }
        Spinner langSpinner = rootView.findViewById(R.id.settingsLangSpinner);
        Spinner screenSpinner = rootView.findViewById(R.id.settingsScreenSpinner);
        Spinner mapSpinner = rootView.findViewById(R.id.settingsMapSpinner);

        // Translate views, including Close button
        translateViews();

        // Update settings from preferences
        for (int i = 0; i < notifCheckboxes.length; i++) {
            // A key that was never written reads as true, so every notification type counts as
            // enabled until the user unchecks it.
            notifCheckboxes[i].setChecked(Preferences.getBooleanUserPreference(getContext(), Constants.PREF_SETTINGS, notifSettings[i], true));
        }

        // Set the language alternatives
        String[] languages = BBApplication.getInstance().getLocalizedStringArray(R.array.settingsLanguageList);
        ArrayAdapter<String> langAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, android.R.id.text1, languages);
        langAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        langSpinner.setAdapter(langAdapter);
        // Mark selected language
        String selectedLanguage = BBApplication.getInstance().getSelectedLang();
        // With no stored language the spinner keeps the adapter's first position, and the same
        // happens if the code matches no entry of LANGUAGE_CODES. The spinner position doubles as
        // an index into LANGUAGE_CODES, so the localized list must be in that order.
        if (selectedLanguage != null) {
            for (int i = 0; i < Constants.LANGUAGE_CODES.length; i++) {
                if (selectedLanguage.equals(Constants.LANGUAGE_CODES[i])) {
                    langSpinner.setSelection(i);
                }
            }
        }

        // Set the screen-orientation alternatives
        String[] screenOrientation = BBApplication.getInstance().getLocalizedStringArray(R.array.settingsScreenOrientationOptions);
        ArrayAdapter<String> screenAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, android.R.id.text1, screenOrientation);
        screenAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        screenSpinner.setAdapter(screenAdapter);
        // Mark selected screen orientation
        int selectedScreenOrientation = Preferences.getIntUserPreference(getContext(), Constants.PREF_UI, Constants.SCREEN_ORIENTATION, Constants.ROTATION_VALUES[0]);
        for (int i = 0; i < Constants.ROTATION_VALUES.length; i++) {
            if (selectedScreenOrientation == Constants.ROTATION_VALUES[i]) {
                screenSpinner.setSelection(i);
            }
        }

        // Set the map type alternatives
        String[] mapType = BBApplication.getInstance().getLocalizedStringArray(R.array.settingsMapTypeList);
        ArrayAdapter<String> mapAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, android.R.id.text1, mapType);
        mapAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mapSpinner.setAdapter(mapAdapter);
        // Unlike orientation, the map type is stored as the spinner position, so it goes straight
        // to setSelection.
        mapSpinner.setSelection(Preferences.getIntUserPreference(getContext(), Constants.PREF_UI, Constants.MAP_TYPE, 0));

        // Listeners
        rootView.findViewById(R.id.settingsClose).setOnClickListener(v -> navController.popBackStack());
        for (int i = 0; i < notifCheckboxes.length; i++) {
            // Copied into a local because the lambda can capture only effectively final variables,
            // not the loop counter.
            final String setting = notifSettings[i];
            notifCheckboxes[i].setOnCheckedChangeListener((buttonView, isChecked) -> {
                Preferences.setBooleanUserPreference(getContext(), Constants.PREF_SETTINGS, setting, isChecked);
            });
        }
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i picks the code at the same index; if the spinner reports its initial
                // selection, this rewrites the current language and relabels with no visible
                // change.
                String newLang = Constants.LANGUAGE_CODES[i];
                BBApplication.getInstance().setSelectedLang(newLang);
                // Translate views, including Close button
                translateViews();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Persists the position and also pushes it to the MapViewModel scoped to the
                // activity, so anything holding that activity-scoped instance sees the new type
                // without rereading preferences.
                Preferences.setIntUserPreference(getContext(), Constants.PREF_UI, Constants.MAP_TYPE, i);
                // Update map screen
                new ViewModelProvider(requireActivity()).get(MapViewModel.class).setMapType(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        screenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The preference is written before the rotation is applied, so the choice stays
                // stored even if applying it fails.
                Preferences.setIntUserPreference(getContext(), Constants.PREF_UI, Constants.SCREEN_ORIENTATION, Constants.ROTATION_VALUES[i]);
                try {
                    // getActivity() returns null once the dialog is detached, and the resulting
                    // exception is caught below instead of escaping the listener.
                    getActivity().setRequestedOrientation(Constants.ROTATION_VALUES[i]);
                } catch (Exception e) {
                    // Log to Crashlytics...
                    try {
                        // The inner try keeps a failure inside Crashlytics from escaping the
                        // handler; the user still gets a long-duration message queued through
                        // DataManager.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception e2) {
                        // .. but if it fails, nothing to do about it
                    }
                    DataManager.getInstance().addMessage(new DataManager.Message("Setting creen rotation failed:" + e.getMessage(), Toast.LENGTH_LONG));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return rootView;
    }

    /**
     * Sets every visible label from the application's localized strings. It runs once at creation
     * and again on every language change, so any new text view in the layout needs a line here to
     * follow a language switch. It requires rootView and notifCheckboxes to be set.
     */
    void translateViews() {
        BBApplication app = BBApplication.getInstance();
        ((TextView) rootView.findViewById(R.id.settingsTitle)).setText(app.getLocalizedString(R.string.settingsTitle));
        ((TextView) rootView.findViewById(R.id.settingsNotifTitle)).setText(app.getLocalizedString(R.string.notificationsTitle));
        ((TextView) rootView.findViewById(R.id.settingsNotifPendingTitle)).setText(app.getLocalizedString(R.string.notificationsPendingTitle));
        ((TextView) rootView.findViewById(R.id.settingsNotifActiveTitle)).setText(app.getLocalizedString(R.string.notificationsActiveTitle));
        ((TextView) rootView.findViewById(R.id.settingsNotifOtherTitle)).setText(app.getLocalizedString(R.string.notificationsOtherTitle));
        for (int i = 0; i < notifCheckboxes.length; i++) {
            notifCheckboxes[i].setText(app.getLocalizedString(notifCheckBoxStringIds[i]));
        }
        ((TextView) rootView.findViewById(R.id.settingsLang)).setText(app.getLocalizedString(R.string.settingsLanguage));
        ((TextView) rootView.findViewById(R.id.settingsMap)).setText(app.getLocalizedString(R.string.settingsMapType));
        ((TextView) rootView.findViewById(R.id.settingsScreen)).setText(app.getLocalizedString(R.string.settingsScreenOrientation));
        ((TextView) rootView.findViewById(R.id.settingsClose)).setText(app.getLocalizedString(R.string.dialogClose));
    }

    @Override
    protected int getWindowAnimationStyle() {
        // Chooses the window animation style for this dialog through the BBDialog hook.
        return R.style.DialogFromSettingsButtonAnimation;
    }
}
