/*
 * Shows the account dialog. It switches between a sign-in prompt and a signed-in view with a
 * username editor. The choice depends on the Google account held by the activity-scoped
 * MainViewModel and on whether DataManager has loaded the current user. onCreateView sets
 * localized texts and listeners, then registers two LiveData observers; both call update(true),
 * which picks the visible views. Submitting a username queues a SetUsernameAction on BBNetwork. A
 * text watcher keeps the submit button disabled while the field matches the stored name.
 */
package eu.obdalia.basebuilder.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.MainViewModel;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.User;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.SetUsernameAction;
import eu.obdalia.basebuilder.ui.BBDialog;

/**
 * This dialog shows sign in information and other account related data and configurations
 */
public class AccountDialog extends BBDialog {

    /**
     * Obtained from the activity in onCreateView, so the signed-in account it holds is the one the
     * rest of the activity sees.
     */
    MainViewModel mainViewModel;
    View rootView;
    /**
     * Assigned in onCreateView before any observer is registered, because update() reads every one
     * of these without null checks.
     */
    TextView signInText, signIn, signOut, signedInAs, loading, usernameTitle, usernameEdit, usernameSubmit;

    public AccountDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured by the close lambda below, which pops this dialog off the back stack.
        NavController navController = NavHostFragment.findNavController(this);
        BBApplication app = BBApplication.getInstance();

        rootView = inflater.inflate(R.layout.dialog_account, container, false);

        // Setup text views
        signIn = rootView.findViewById(R.id.accountSignIn);
        signInText = rootView.findViewById(R.id.accountSignInInfo);
        signedInAs = rootView.findViewById(R.id.accountSignedIn);
        signOut = rootView.findViewById(R.id.accountSignOut);
        loading = rootView.findViewById(R.id.accountLoading);
        usernameTitle = rootView.findViewById(R.id.accountUsernameTitle);
        usernameEdit = rootView.findViewById(R.id.accountUsername);
        usernameSubmit = rootView.findViewById(R.id.accountUsernameSet);
        TextView closeButton = rootView.findViewById(R.id.accountClose);

        // Set text
        TextView title = rootView.findViewById(R.id.accountTitle);
        // Texts come from the application's localization lookup, so any text set in the layout
        // file is replaced.
        title.setText(app.getLocalizedString(R.string.accountTitle));
        signIn.setText(app.getLocalizedString(R.string.generalSignIn));
        signInText.setText(app.getLocalizedString(R.string.signInInfo));
        signOut.setText(app.getLocalizedString(R.string.generalSignOut));
        usernameTitle.setText(app.getLocalizedString(R.string.accountUsername));
        usernameSubmit.setText(app.getLocalizedString(R.string.dialogSet));
        closeButton.setText(app.getLocalizedString(R.string.dialogClose));

        // Set button listeners
        signIn.setOnClickListener(view -> signIn());
        signOut.setOnClickListener(view -> signOut());
        closeButton.setOnClickListener(view -> navController.popBackStack());

        // Observe live data for updates
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        // Both observers are bound to the view lifecycle and call update(true), which rewrites the
        // username field from stored data; an unsent edit is replaced whenever the account or user
        // data changes.
        mainViewModel.getUserAccount().observe(getViewLifecycleOwner(), googleSignInAccount -> update(true));
        DataManager.getInstance().getUsersUpdated().observe(getViewLifecycleOwner(), aLong -> update(true));

        // Example: the stored name is "Ann" and the user types "Bob" and submits; the button dims
        // to 0.2 and is disabled. When the users update arrives, update(true) sets the field to
        // "Bob", the watcher sees it equal the stored name, and the button stays disabled.
        usernameSubmit.setOnClickListener(view -> {
            // Disable the button to indicate to the user that the username is being set
            usernameSubmit.setEnabled(false);
            usernameSubmit.setAlpha(0.2f);

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getSystemService can return null, so the keyboard is hidden only when the manager
            // exists.
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Send the new username to the server
            BBNetwork.getInstance(getContext()).addAction(new SetUsernameAction(usernameEdit.getText().toString().trim()));
        });

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the trimmed text with the stored name. Example: stored "Ann", field
                // "Ann " trims to "Ann", so the button stays dimmed and disabled. This also fires
                // when update() calls setText.
                boolean same = usernameEdit.getText().toString().trim().equals(DataManager.getInstance().getMe(getContext()).getName());
                usernameSubmit.setAlpha(same ? 0.2f : 1.f);
                usernameSubmit.setEnabled(!same);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }

    private void signIn() {
        mainViewModel.signIn(getActivity());
    }

    private void signOut() {
        mainViewModel.signOut();
    }

    /**
     * Resolves three states: no account shows only the sign-in prompt; an account without loaded
     * user data shows the signed-in info plus loading; an account with user data shows the
     * username editor.
     */
    private void update(boolean updateUsername) {
        GoogleSignInAccount account = mainViewModel.getUserAccount().getValue();
        if (account == null) {
            signIn.setVisibility(View.VISIBLE);
            signInText.setVisibility(View.VISIBLE);
            signedInAs.setVisibility(View.GONE);
            signOut.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            usernameTitle.setVisibility(View.GONE);
            usernameEdit.setVisibility(View.GONE);
            usernameSubmit.setVisibility(View.GONE);
        }
        else {
            // The localized string is formatted with an empty argument and followed by ": ".
            // Display name and email are then appended on two further lines.
            String signedInAsTxt = BBApplication.getInstance().getLocalizedString(R.string.signedInAsX, "") + ": \n" + account.getDisplayName() + "\n" + account.getEmail();
            signedInAs.setText(signedInAsTxt);
            signIn.setVisibility(View.GONE);
            signInText.setVisibility(View.GONE);
            signedInAs.setVisibility(View.VISIBLE);
            signOut.setVisibility(View.VISIBLE);

            // Show the username editor once the user data is loaded, otherwise show loading
            User me = DataManager.getInstance().getMe(getContext());
            if (me != null) {
                loading.setVisibility(View.GONE);
                usernameTitle.setVisibility(View.VISIBLE);
                // Only callers passing true overwrite the field; setText here triggers the text
                // watcher, which re-evaluates the submit button against the same name.
                if (updateUsername)
                    usernameEdit.setText(me.getName());
                usernameEdit.setVisibility(View.VISIBLE);
                usernameSubmit.setVisibility(View.VISIBLE);
            }
            else {
                loading.setVisibility(View.VISIBLE);
                usernameTitle.setVisibility(View.GONE);
                usernameEdit.setVisibility(View.GONE);
                usernameSubmit.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getWindowAnimationStyle() {
        // Supplies the window animation that BBDialog applies when showing this dialog.
        return R.style.DialogFromAccountButtonAnimation;
    }

}
