/*
 * Shows the public chat as a list of events and lets the user submit a message. onCreateView asks
 * ChatViewModel to load messages, then binds an EventAdapter to the view model's message list. It
 * observes chat and user updates, each of which refreshes the whole list and scrolls. Submitting
 * trims the text, hides the keyboard, passes the text to the view model and clears the field. A
 * text watcher plus one initial call keep the submit button enabled only for non-blank text.
 */
package eu.obdalia.basebuilder.ui.chat;

import android.app.Activity;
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

public class ChatDialog extends BBDialog implements EventAdapter.EventClickListener {

    private ChatViewModel chatViewModel;
    private NavController navController;

    private TextView titleView, submitButton, closeButton;
    private EditText chatText;
    private EventAdapter eventAdapter;
    private RecyclerView eventRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this dialog, so each dialog instance gets its own view model while the data
        // itself stays in DataManager.
        chatViewModel = new ViewModelProvider(this).get(ChatViewModel.class);
        navController = NavHostFragment.findNavController(this);
        BBApplication app = BBApplication.getInstance();

        // Only queues a network load; new messages reach the list later through the chat-updated
        // LiveData.
        chatViewModel.loadChatMessages();

        View rootView = inflater.inflate(R.layout.dialog_chat, container, false);

        // Setup views
        titleView = rootView.findViewById(R.id.chatTitle);
        eventRecyclerView = rootView.findViewById(R.id.chatList);
        closeButton = rootView.findViewById(R.id.chatClose);
        chatText = rootView.findViewById(R.id.chatChatText);
        submitButton = rootView.findViewById(R.id.chatSubmit);

        // Set text
        titleView.setText(app.getLocalizedString(R.string.chatPublicTitle));
        chatText.setHint(app.getLocalizedString(R.string.chatPlaceholder));
        submitButton.setText(app.getLocalizedString(R.string.dialogSubmit));
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // Set the adapter for the recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // With reverse layout, position 0 is drawn at the bottom of the list.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        eventRecyclerView.setLayoutManager(layoutManager);
        // The adapter receives the list reference once; update() never hands it a new list, it
        // only notifies the adapter of changes.
        eventAdapter = new EventAdapter(getContext(), chatViewModel.getEvents(), null);
        eventAdapter.setClickListener(this);
        eventRecyclerView.setAdapter(eventAdapter);

        // Observe live data for updates
        chatViewModel.getChatUpdated().observe(getViewLifecycleOwner(), aLong -> update());

        // Observe live data for updates
        chatViewModel.getUsersUpdated().observe(getViewLifecycleOwner(), aLong -> update());

        // Set button listeners
        submitButton.setOnClickListener(this::submitChatMessage);
        closeButton.setOnClickListener(view -> navController.popBackStack());

        chatText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateChatButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The watcher fires only on edits, so this call sets the button for the initially empty
        // field.
        updateChatButtons();

        return rootView;
    }

    /**
     * Redraws every row rather than individual changes, then scrolls to the last adapter position.
     */
    void update() {
        if (eventAdapter != null) {
            eventAdapter.notifyDataSetChanged();
            eventRecyclerView.scrollToPosition(eventAdapter.getItemCount() -1);
        }
    }

    void submitChatMessage(View view) {
        String text = chatText.getText().toString().trim();
        // Blank input is ignored: "   " trims to length 0, so nothing is sent and the field is
        // left as it was.
        if (text.length() > 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            chatViewModel.submitChatMessage(text);
            // Clearing the field fires the text watcher, which disables the submit button again.
            chatText.setText("");
        }
    }

    void updateChatButtons() {
        // Example: "  hi " trims to "hi", length 2, so the button is enabled at full opacity; "
        // " gives length 0 and alpha 0.2.
        boolean okEnabled = (chatText.getText().toString().trim().length() > 0);
        submitButton.setEnabled(okEnabled);
        submitButton.setAlpha(okEnabled ? 1.f : 0.2f);
    }

    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromChatButtonAnimation;
    }

    @Override
    public void onEventClick(View view, BBEvent event) {
    }
}
