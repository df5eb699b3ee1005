/*
 * Lets the player set up a new game, then either queues a network game request or builds a local
 * game and opens the map. onCreateView binds the views, fills the players, time and size spinners
 * from the static tables, sets a default start time and wires the listeners. update() and
 * updateStartButton() choose the visible controls and whether Start works, based on the view
 * model's create-new-game type. The start time lives in one MutableLiveData that the two picker
 * fragments edit in place and post back, so its observer refreshes the date and time labels.
 */
package eu.obdalia.basebuilder.ui.main;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.Util;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.GameLite;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PendingGameCreateAction;
import eu.obdalia.basebuilder.ui.BBDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NewGameDialog extends BBDialog {

    TextView warningView, cancelButton;
    EditText passwordView;
    TextView startButton;
    View sizeView;
    Spinner playersSpinner;
    Spinner timeSpinner;
    Spinner sizeSpinner;
    CheckBox tutorialCheckbox;
    CheckBox speedUpCheckbox;
    CheckBox rankedCheckbox;
    TextView passwordTitle;
    TextView titleView;
    View startOptionsViewGroup;
    RadioButton startASAPRadioButton;
    RadioButton startAtTimeRadioButton;
    /**
     * Shared by reference with the time and date pickers; they change the same Calendar object and
     * call setValue so the observer below reruns updateStartTime().
     */
    MutableLiveData<Calendar> startTime = new MutableLiveData<>();
    TextView startDayView;
    TextView startTimeView;

    /**
     * Spinner positions are used directly as indexes into these three tables, so adapter items are
     * built in table order; the default selections (4 for time, 2 for size) must stay in range if
     * a table shrinks.
     */
    static final int[] GAME_SIZE = {500, 700, 1000, 1400};
    static final int[] GAME_MAX_PLAYERS = {2, 3, 4};
    /**
     * Values are minutes, e.g. index 4 is 7*24*60 = 10080 (one week) and the last is 30*24*60 =
     * 43200.
     */
    static final int[] GAME_TIME_MINUTES = {60, 120, 6 * 60, 24 * 60, 7 * 24 * 60, 2 * 7 * 24 * 60, 30 * 24 * 60};

    MainViewModel mainViewModel;
    NavController navController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the create-new-game type set by other screens of that
        // activity is read here.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        navController = NavHostFragment.findNavController(this);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_new_game, container, false);

        titleView = v.findViewById(R.id.newGameTitle);
        rankedCheckbox = v.findViewById(R.id.newGameRanked);
        startASAPRadioButton = v.findViewById(R.id.newGameStartOptionASAP);
        startAtTimeRadioButton = v.findViewById(R.id.newGameStartOptionAtTime);

        playersSpinner = v.findViewById(R.id.newGamePlayersSpinner);
        timeSpinner = v.findViewById(R.id.newGameTimeSpinner);
        tutorialCheckbox = v.findViewById(R.id.newGameTutorial);
        speedUpCheckbox = v.findViewById(R.id.newGameSpeedUp);
        warningView = v.findViewById(R.id.newGameWarning);
        cancelButton = v.findViewById(R.id.newGameCancel);
        startButton = v.findViewById(R.id.newGameStart);
        passwordTitle = v.findViewById(R.id.newGamePasswordTitle);
        passwordView = v.findViewById(R.id.newGameCode);
        sizeView = v.findViewById(R.id.newGameSize);
        sizeSpinner = v.findViewById(R.id.newGameSizeSpinner);

        // Default start time is 24 hours from now, on the full hour
        Calendar defaultStart = Calendar.getInstance();
        // Example: opened at 14:37:20, the default becomes tomorrow 14:00:00, since minutes and
        // seconds are zeroed after adding the hours.
        defaultStart.add(Calendar.HOUR, 24);
        defaultStart.set(Calendar.MINUTE, 0);
        defaultStart.set(Calendar.SECOND, 0);
        // Set before the observer is registered; LiveData hands the current value to the observer
        // once the view lifecycle is active, so the labels get filled without an explicit call.
        startTime.setValue(defaultStart);

        startDayView = v.findViewById(R.id.newGameStartDay);
        startTimeView = v.findViewById(R.id.newGameStartTime);

        startOptionsViewGroup = v.findViewById(R.id.newGameStartOptionsViewGroup);

        // Language dependent strings
        BBApplication app = BBApplication.getInstance();
        TextView textView = v.findViewById(R.id.newGamePlayersTitle);
        textView.setText(app.getLocalizedString(R.string.gameMaxPlayers));
        textView = v.findViewById(R.id.newGameTimeTitle);
        textView.setText(app.getLocalizedString(R.string.gamePlayTime));
        textView = v.findViewById(R.id.newGameSizeTitle);
        textView.setText(app.getLocalizedString(R.string.gameBoardSize));

        tutorialCheckbox.setText(app.getLocalizedString(R.string.newGameHints));
        speedUpCheckbox.setText(app.getLocalizedString(R.string.newGameSpeedUp));
        rankedCheckbox.setText(app.getLocalizedString(R.string.newGameRanked));
        startASAPRadioButton.setText(app.getLocalizedString(R.string.newGameStartASAP));
        startAtTimeRadioButton.setText(app.getLocalizedString(R.string.newGameStartAtTime));
        passwordTitle.setText(app.getLocalizedString(R.string.newGamePrivate));
        passwordView.setHint(app.getLocalizedString(R.string.newGamePassword));

        cancelButton.setText(app.getLocalizedString(R.string.dialogCancel));

        // Set up players spinner
        CharSequence[] items = new CharSequence[GAME_MAX_PLAYERS.length];
        // Label i is built from GAME_MAX_PLAYERS[i], so position 0 means 2 players.
        for (int i = 0; i < GAME_MAX_PLAYERS.length; i++)
            items[i] = app.getLocalizedString(R.string.gameNPlayers, GAME_MAX_PLAYERS[i]);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        playersSpinner.setAdapter(adapter);

        // Set up time spinner
        CharSequence[] itemsTime = new CharSequence[GAME_TIME_MINUTES.length];
        for (int i = 0; i < GAME_TIME_MINUTES.length; i++)
            itemsTime[i] = Util.formatMinutes(GAME_TIME_MINUTES[i]);
        adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.simple_spinner_item, itemsTime);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(adapter);

        // Default play time of one week
        timeSpinner.setSelection(4);

        // Set up size spinner
        CharSequence[] itemsSize = new CharSequence[GAME_SIZE.length];
        for (int i = 0; i < GAME_SIZE.length; i++)
            itemsSize[i] = GameLite.formatSize(GAME_SIZE[i], GAME_SIZE[i]);
        adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, itemsSize);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Position 2 is selected below, giving a 1000 by 1000 board.
        sizeSpinner.setAdapter(adapter);

        // Default size
        sizeSpinner.setSelection(2);

        // Pickers go on the child fragment manager so that, when the framework rebuilds one,
        // requireParentFragment() resolves back to this dialog.
        startTimeView.setOnClickListener(t -> {
            DialogFragment newFragment = new TimePickerFragment(startTime);
            newFragment.show(getChildFragmentManager(), TimePickerFragment.class.getName());
        });
        startDayView.setOnClickListener(t -> {
            DialogFragment newFragment = new DatePickerFragment(startTime);
            newFragment.show(getChildFragmentManager(), DatePickerFragment.class.getName());
        });

        cancelButton.setOnClickListener(t -> {
            navController.popBackStack();
        });

        startButton.setOnClickListener(t -> {
            createdSelected();
        });

        // In network mode Start stays disabled until one start option is checked, so each radio
        // click reruns the check.
        startASAPRadioButton.setOnClickListener(t -> {
            updateStartButton();
        });

        startAtTimeRadioButton.setOnClickListener(t -> {
            updateStartButton();
        });

        // Bound to the view lifecycle, so the observer stops with the view and never touches
        // released views.
        startTime.observe(getViewLifecycleOwner(), t -> {
            updateStartTime();
        });

        // Called once here; neither the create type nor the visible controls change afterwards in
        // this class.
        update();

        return v;
    }

    /**
     * Type -2 shows the network controls (password, start options, ranked) and hides hints and
     * speed-up; any other value shows the inverse set.
     */
    void update() {
        BBApplication app = BBApplication.getInstance();
        if (mainViewModel.getCreateNewGameType() == -2) {
            titleView.setText(app.getLocalizedString(R.string.newGameTitleOnLine));
            tutorialCheckbox.setVisibility(View.GONE);
            speedUpCheckbox.setVisibility(View.GONE);
            passwordTitle.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
            startOptionsViewGroup.setVisibility(View.VISIBLE);
            rankedCheckbox.setVisibility(View.VISIBLE);
            startButton.setText(app.getLocalizedString(R.string.dialogCreate));
        } else {
            titleView.setText(app.getLocalizedString(R.string.newGameTitleOffLine));
            tutorialCheckbox.setVisibility(View.VISIBLE);
            speedUpCheckbox.setVisibility(View.VISIBLE);
            passwordTitle.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
            startOptionsViewGroup.setVisibility(View.GONE);
            rankedCheckbox.setVisibility(View.GONE);
            startButton.setText(app.getLocalizedString(R.string.dialogStart));
        }
        updateStartButton();
    }

    /**
     * ok starts true, so for any type other than -2 Start is always enabled and no warning shows.
     */
    void updateStartButton() {
        BBApplication app = BBApplication.getInstance();
        boolean ok = true;
        String warningMsg = null;
        if (mainViewModel.getCreateNewGameType() == -2) {
            if (mainViewModel.hasSelectedAccount()) {
                // With an account, Start is enabled only once a start option is checked; without
                // one, a sign-in warning is shown instead.
                ok = startASAPRadioButton.isChecked() || startAtTimeRadioButton.isChecked();
            } else {
                ok = false;
                warningMsg = app.getLocalizedString(R.string.newGameSignInNeeded);
            }
        }
        // The text is only replaced when there is a message; otherwise the view is just hidden.
        if (warningMsg != null) {
            warningView.setText(warningMsg);
        }
        warningView.setVisibility(warningMsg != null ? View.VISIBLE : View.GONE);
        // A disabled button is dimmed to 0.2 alpha and also made unclickable.
        startButton.setAlpha(ok ? 1.0f : 0.2f);
        startButton.setEnabled(ok);
    }

    /**
     * Use info and start game creation.
     */
    void createdSelected() {
        int maxPlayers;
        int time;
        int gameSize;

        // Read selected values
        maxPlayers = GAME_MAX_PLAYERS[playersSpinner.getSelectedItemPosition()];
        // Spinner positions map straight to table values, e.g. time position 4 gives 10080
        // minutes.
        time = GAME_TIME_MINUTES[timeSpinner.getSelectedItemPosition()];
        gameSize = GAME_SIZE[sizeSpinner.getSelectedItemPosition()];

        if (mainViewModel.getCreateNewGameType() == -2) {
            // Default network game
            int type = rankedCheckbox.isChecked() ? 2 : 1;

            // 1 means as soon as possible, 2 means at the chosen time, 0 means neither; the
            // at-time check comes second, so it wins if both were checked.
            int startOption = startASAPRadioButton.isChecked() ? 1 : 0;
            if (startAtTimeRadioButton.isChecked()) {
                startOption = 2;
            }
            // Repeats the button gating: with no option the request is not sent and the dialog
            // stays open.
            if (startOption == 0) {
                // An option must be selected
                DataManager.getInstance().addMessage(new DataManager.Message("No start option selected", -1));
                return;
            }

            // Epoch milliseconds of the chosen start, sent even when the option is as soon as
            // possible.
            long startTimeValue = this.startTime.getValue().getTime().getTime();

            String tmpPassword = passwordView.getText().toString().trim();
            // An empty or whitespace-only entry becomes null; any other entry is sent trimmed.
            String password = tmpPassword.length() == 0 ? null: tmpPassword;

            // The action is only queued on the network layer and the dialog closes at once,
            // without waiting for a reply.
            PendingGameCreateAction action = new PendingGameCreateAction(type, maxPlayers, time, password, startOption, startTimeValue);
            action.setSize(gameSize);
            BBNetwork.getInstance(getContext()).addAction(action);
            navController.popBackStack();
        } else {
            // Create local game
            DataManager dataManager = DataManager.getInstance();
            // Local games are placed at LatLng(0, 0) with a square board of the chosen size.
            dataManager.setupNewLocalGame(new LatLng(0, 0), maxPlayers, time, gameSize, gameSize);
            // Save settings
            dataManager.saveActiveGameToDisc(getContext(), dataManager.getActiveGame());
            // Switch to map
            navController.popBackStack();
            // The dialog is popped first so it is not left on the back stack under the map.
            navController.navigate(R.id.action_mainFragment_to_mapsFragment);
        }
    }

    void updateStartTime() {
        // Guards against a call before onCreateView has bound these views.
        if (startTimeView == null || startDayView == null)
            return;

        // Both formats follow the device's default locale; the time uses the short style.
        java.text.DateFormat dateInstance = SimpleDateFormat.getDateInstance();
        startDayView.setText(dateInstance.format(startTime.getValue().getTime()));
        java.text.DateFormat timeInstance = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        startTimeView.setText(timeInstance.format(startTime.getValue().getTime()));
    }

    /**
     * Edits only hour and minute of the shared start Calendar, leaving the date part untouched.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Null when the fragment was rebuilt through the no-argument constructor; onCreateDialog
         * then fills it in.
         */
        MutableLiveData<Calendar> calendar;

        public TimePickerFragment(MutableLiveData<Calendar> calendar) {
            this.calendar = calendar;
        }

        /**
         * For the framework, which rebuilds a shown picker without arguments; it then edits the new
         * game dialog's Calendar again.
         */
        public TimePickerFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Needs a NewGameDialog as parent, which holds when shown from onCreateView's listener
            // through the child fragment manager.
            if (calendar == null)
                calendar = ((NewGameDialog) requireParentFragment()).startTime;
            // Use the selected time as the default values for the picker
            final int hour = calendar.getValue().get(Calendar.HOUR_OF_DAY);
            // The picker opens on the current start time, not on the present moment.
            final int minute = calendar.getValue().get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The Calendar is changed in place; setValue with the same object still notifies
            // observers, which refreshes the labels.
            Calendar c = calendar.getValue();
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            calendar.setValue(c);
        }
    }

    /**
     * Edits only year, month and day of the shared start Calendar, keeping the chosen hour and
     * minute.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        MutableLiveData<Calendar> calendar;

        public DatePickerFragment(MutableLiveData<Calendar> calendar) {
            this.calendar = calendar;
        }

        /** For the framework, as TimePickerFragment's. */
        public DatePickerFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Same recovery as in TimePickerFragment when rebuilt without arguments.
            if (calendar == null)
                calendar = ((NewGameDialog) requireParentFragment()).startTime;
            // Use the selected date as the default date in the picker
            final int year = calendar.getValue().get(Calendar.YEAR);
            // Both Calendar and DatePickerDialog count months from zero, so the value passes
            // through unchanged.
            final int month = calendar.getValue().get(Calendar.MONTH);
            final int day = calendar.getValue().get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Mutated in place and then posted back through setValue to trigger the observer.
            Calendar c = calendar.getValue();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            calendar.setValue(c);
        }
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }
}
