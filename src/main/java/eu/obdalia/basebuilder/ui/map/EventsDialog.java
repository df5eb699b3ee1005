/*
 * Lists the game's events and lets the player send chat messages. If the shared MapViewModel holds
 * a game when the view is created, an EventAdapter is attached over its events, and the small and
 * full update observers call update, which rebinds and scrolls the list. Without a game neither is
 * set up, and update does nothing. A text watcher keeps the submit button's state in step with the
 * typed text, and submitting passes the trimmed message to the view model.
 */
package eu.obdalia.basebuilder.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.ui.BBDialog;
import eu.obdalia.basebuilder.ui.EventAdapter;

public class EventsDialog extends BBDialog implements EventAdapter.EventClickListener {
    MapViewModel mapViewModel;

    TextView titleView;
    RecyclerView eventRecyclerView;
    TextView closeButton;
    EditText chatText;
    TextView chatSubmitButton;
    EventAdapter eventAdapter;
    NavController navController;

    public EventsDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);

        final BBApplication app = BBApplication.getInstance();

        View view = inflater.inflate(R.layout.dialog_events, container, false);

        titleView = view.findViewById(R.id.eventTitle);
        eventRecyclerView = view.findViewById(R.id.eventList);
        closeButton = view.findViewById(R.id.eventClose);
        chatText = view.findViewById(R.id.eventChatText);
        chatSubmitButton = view.findViewById(R.id.eventChatSubmit);

        titleView.setText(app.getLocalizedString(R.string.eventTitle));
        chatText.setHint(app.getLocalizedString(R.string.chatPlaceholder));
        chatSubmitButton.setText(app.getLocalizedString(R.string.dialogSubmit));
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // reverseLayout puts position 0 at the bottom of the list, with later positions laid out
        // above it.
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        eventRecyclerView.setLayoutManager(llm);

        if (mapViewModel.getGame() != null) {
            eventAdapter = new EventAdapter(getContext(), mapViewModel.getEvents(), mapViewModel.getGame());
            eventAdapter.setClickListener(this);
            eventRecyclerView.setAdapter(eventAdapter);
        }

        if (mapViewModel.getGame() != null) {
            mapViewModel.getSmallUpdate().observe(getViewLifecycleOwner(), action -> update());
            mapViewModel.getFullUpdate().observe(getViewLifecycleOwner(), action -> update());
        }

        chatSubmitButton.setOnClickListener(this::submitChatMessage);

        closeButton.setOnClickListener(v -> navController.popBackStack());

        chatText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateChatButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignore
            }
        });

        updateChatButtons();

        return view;
    }

    void update() {
        // The null check covers a view created without a game, which has no adapter. After
        // rebinding, the list scrolls to the highest position, which the reversed layout places
        // topmost. With no events that position is -1, the value of RecyclerView.NO_POSITION.
        if (eventAdapter != null) {
            eventAdapter.notifyDataSetChanged();
            eventRecyclerView.scrollToPosition(eventAdapter.getItemCount() - 1);
        }
    }

    /**
     * The text is trimmed first, so "  hi " is sent as "hi" and "   " sends nothing. The keyboard
     * is hidden with the clicked button's window token when the input method service is available.
     * Clearing the field afterwards fires the text watcher, which disables the submit button
     * again.
     */
    void submitChatMessage(View view) {
        String text = chatText.getText().toString().trim();
        if (text.length() > 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            mapViewModel.submitChatMessage(text);
            chatText.setText("");
        }
    }

    /**
     * The button is enabled only when the trimmed text is non-empty and both the game and its
     * getMe() result are non-null. When disabled it is drawn at 0.2 alpha instead of 1.0. It is
     * called from the text watcher and once at the end of onCreateView.
     */
    void updateChatButtons() {
        boolean enabled = false;
        String text = chatText.getText().toString().trim();
        if (text.length() > 0 && mapViewModel.getGame() != null && mapViewModel.getGame().getMe() != null) {
            enabled = true;
        }

        chatSubmitButton.setEnabled(enabled);
        chatSubmitButton.setAlpha(enabled ? 1.0f : 0.2f);
    }

    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromGameEventsAnimation;
    }

    @Override
    public void onEventClick(View view, BBEvent bbEvent) {
        // Do nothing
    }
}
