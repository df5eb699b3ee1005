/*
 * Shows the game selected in the activity-scoped MainViewModel and offers the actions that fit it:
 * remove, leave or join for pending games, and load or visit for others. update() rebuilds all
 * visible state from the selected GameLite and the current user. It runs once when the view is
 * created, again whenever the selected id, the pending games or the users LiveData change, and on
 * every edit of the join password. Remove, leave and join queue a network action through BBNetwork
 * and close the dialog, while load hands the game to MainViewModel and keeps the dialog open in a
 * loading state.
 */
package eu.obdalia.basebuilder.ui.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.GameLite;
import eu.obdalia.basebuilder.data.User;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PendingGameJoinAction;
import eu.obdalia.basebuilder.network.PendingGameLeaveAction;
import eu.obdalia.basebuilder.network.PendingGameRemoveAction;
import eu.obdalia.basebuilder.ui.BBDialog;

public class GameDetailsDialog extends BBDialog {

    MainViewModel mainViewModel;

    NavController navController;

    /**
     * View references assigned in onCreateView and read by update(), so update() may only run
     * after they are bound.
     */
    TextView titleView;
    ImageView titleImageView;
    TextView infoView;
    TextView playersView;
    TextView closeButton;
    TextView loadButton;
    TextView warningView;

    TextView removeView;
    TextView leaveView;
    EditText joinPasswordView;
    TextView joinView;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Scoped to the activity rather than to this fragment, so the selection and the update
        // signals are shared with other fragments of the same activity.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        navController = NavHostFragment.findNavController(this);

        BBApplication application = BBApplication.getInstance();

        View root = inflater.inflate(R.layout.dialog_game_details, container, false);

        titleView = root.findViewById(R.id.gameDetailsTitle);
        titleImageView = root.findViewById(R.id.gameDetailsImage);
        infoView = root.findViewById(R.id.gameDetailsInfo);
        playersView = root.findViewById(R.id.gameDetailsPlayers);
        closeButton = root.findViewById(R.id.gameDetailsClose);
        loadButton = root.findViewById(R.id.gameDetailsLoad);
        warningView = root.findViewById(R.id.gameDetailsWarning);

        removeView = root.findViewById(R.id.gameDetailsRemove);
        leaveView = root.findViewById(R.id.gameDetailsLeave);
        joinPasswordView = root.findViewById(R.id.gameDetailsJoinPassword);
        joinView = root.findViewById(R.id.gameDetailsJoin);
        closeButton.setText(application.getLocalizedString(R.string.dialogClose));

        closeButton.setOnClickListener(v -> navController.popBackStack());

        // Each observer ignores the emitted value and reruns update(). Tying them to the view
        // lifecycle stops the callbacks once the view is destroyed.
        mainViewModel.getSelectedGameLiteId().observe(getViewLifecycleOwner(), obs -> update());
        mainViewModel.getPendingGamesUpdated().observe(getViewLifecycleOwner(), obs -> update());
        mainViewModel.getUsersUpdated().observe(getViewLifecycleOwner(), obs-> update());

        // The id is read at click time. When it is null no action is queued, but the dialog still
        // closes.
        removeView.setOnClickListener(v-> {
            Integer pendingGameId = mainViewModel.getSelectedGameLiteId().getValue();
            if (pendingGameId != null) {
                BBNetwork.getInstance(getContext()).addAction(new PendingGameRemoveAction(pendingGameId));
            }
            navController.popBackStack();
        });
        leaveView.setOnClickListener(v-> {
            Integer pendingGameId = mainViewModel.getSelectedGameLiteId().getValue();
            if (pendingGameId != null) {
                BBNetwork.getInstance(getContext()).addAction(new PendingGameLeaveAction(pendingGameId));
            }
            navController.popBackStack();
        });
        joinView.setOnClickListener(v-> {
            Integer pendingGameId = mainViewModel.getSelectedGameLiteId().getValue();
            // Blank input counts as no password: "  " trims to an empty string and is sent as
            // null.
            String password = joinPasswordView.getText().toString().trim();
            if (password.length() == 0) {
                password = null;
            }
            if (pendingGameId != null) {
                BBNetwork.getInstance(getContext()).addAction(new PendingGameJoinAction(pendingGameId, password));
            }
            navController.popBackStack();
        });
        loadButton.setOnClickListener(v-> {
            // The dialog stays open while loading. Close is relabelled cancel, and the load button
            // is dimmed to 0.2 alpha and disabled so it cannot be pressed twice. A later update()
            // resets its label to load or visit but does not re-enable it.
            mainViewModel.loadGame(mainViewModel.getSelectedGameLite());
            closeButton.setText(application.getLocalizedString(R.string.dialogCancel));
            loadButton.setText(application.getLocalizedString(R.string.generalLoading));
            loadButton.setAlpha(0.2F);
            loadButton.setEnabled(false);
        });

        joinPasswordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only onTextChanged does anything: rerunning update() keeps the join button's
                // enabled state in step with whether a password has been typed.
                GameDetailsDialog.this.update();
            }
        });
        // Fills the views at once instead of waiting for a LiveData emission.
        update();

        return root;
    }

    /**
     * Decisions run in this order: no selection, then pending versus started game, then the
     * sign-in warning, which applies to both game branches.
     */
    void update() {
        BBApplication application = BBApplication.getInstance();
        DataManager dataManager = DataManager.getInstance();

        GameLite selected = mainViewModel.getSelectedGameLite();
        // With no selection, info and players are cleared and every action is hidden. The title
        // and image keep whatever they last showed, and the early return skips the sign-in check.
        if (selected == null) {
            infoView.setText("");
            playersView.setText("");
            warningView.setText(application.getLocalizedString(R.string.gameNoSuchGame));
            warningView.setVisibility(View.VISIBLE);
            removeView.setVisibility(View.GONE);
            leaveView.setVisibility(View.GONE);
            joinView.setVisibility(View.GONE);
            joinPasswordView.setVisibility(View.GONE);
            loadButton.setVisibility(View.GONE);
            return;
        }
        titleImageView.setImageResource(selected.getImage());
        titleView.setText(selected.getName());
        infoView.setText(selected.getLongDescription());
        SpannableStringBuilder playersString = new SpannableStringBuilder(application.getLocalizedString(R.string.gamePlayersListTitle));
        playersString.append(": ");
        // GameLite appends the player list after the localized label and ": ".
        selected.appendPlayersList(getContext(), playersString);
        playersView.setText(playersString);

        User me = dataManager.getMe(getContext());

        // For a pending game, the creator sees only remove, a player who has joined sees only
        // leave, and anyone else sees join.
        if (selected.isPending()) {
            if (selected.isCreatedBy(me)) {
                removeView.setVisibility(View.VISIBLE);
                leaveView.setVisibility(View.GONE);
                joinView.setVisibility(View.GONE);
                joinPasswordView.setVisibility(View.GONE);
            } else {
                removeView.setVisibility(View.GONE);
                if (selected.hasJoined(me)) {
                    leaveView.setVisibility(View.VISIBLE);
                    joinView.setVisibility(View.GONE);
                    joinPasswordView.setVisibility(View.GONE);
                } else {
                    leaveView.setVisibility(View.GONE);
                    joinView.setVisibility(View.VISIBLE);
                    boolean mayJoin = selected.mayJoin(me);
                    // Join needs mayJoin and, for a protected game, a non-blank password. With
                    // mayJoin true and a protected game, "  " leaves the button disabled at 0.2
                    // alpha, while "abc" enables it. The password field appears only when joining
                    // is allowed and the game is protected.
                    boolean enableJoin = mayJoin && (
                            !selected.isPasswordProtected() || joinPasswordView.getText().toString().trim().length() > 0);
                    joinView.setEnabled(enableJoin);
                    joinView.setAlpha(enableJoin ? 1F : 0.2F);
                    joinPasswordView.setVisibility(mayJoin && selected.isPasswordProtected() ? View.VISIBLE : View.GONE);
                }
            }
            loadButton.setVisibility(View.GONE);
        } else {
            removeView.setVisibility(View.GONE);
            leaveView.setVisibility(View.GONE);
            joinPasswordView.setVisibility(View.GONE);
            joinView.setVisibility(View.GONE);

            // A started game shows load when it is local or the user is a member, and visit
            // otherwise.
            loadButton.setText(selected.isLocalGame() || selected.isMember(me) ? application.getLocalizedString(R.string.gameLoad) : application.getLocalizedString(R.string.gameVisit));
            loadButton.setVisibility(View.VISIBLE);
        }

        // A signed-out user, meaning getMe returned null, gets a warning unless the game is local,
        // whichever branch ran above.
        if (me == null && !selected.isLocalGame()) {
            warningView.setText(application.getLocalizedString(R.string.gameSignInNeeded));
            warningView.setVisibility(View.VISIBLE);
        } else {
            warningView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }

}
