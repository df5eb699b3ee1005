/*
 * Shows the network actions that failed, one at a time, and lets the user drop or retry each one.
 * The dialog reads the head of the failed-action queue through FailDialogViewModel. Each button
 * acts on that head, then either redraws for the next failure or closes the dialog once none are
 * left. update() must run after the views are bound, and onCreateView calls it before wiring the
 * buttons.
 */
package eu.obdalia.basebuilder.ui.fail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.networkbase.BaseAction;
import eu.obdalia.basebuilder.ui.BBDialog;

public class FailDialog extends BBDialog {
    private FailDialogViewModel failDialogViewModel;

    NavController navController;

    ImageView failImage;
    TextView titleView;
    TextView subTitleView;
    TextView descView;
    TextView dismissButton;
    TextView retryButton;

    public static FailDialog newInstance() {
        return new FailDialog();
    }

    @Override
    protected int getWindowAnimationStyle() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        failDialogViewModel = new ViewModelProvider(this).get(FailDialogViewModel.class);
        navController = NavHostFragment.findNavController(this);

        View root = inflater.inflate(R.layout.dialog_fail, container, false);

        failImage = root.findViewById(R.id.failImage);
        titleView = root.findViewById(R.id.failTitle);
        subTitleView = root.findViewById(R.id.failSubTitle);
        descView = root.findViewById(R.id.failDesc);
        dismissButton = root.findViewById(R.id.failDismiss);
        retryButton = root.findViewById(R.id.failRetry);

        // Fills the description before any click, so an empty queue shows the no-failures text
        // with retry dimmed and disabled.
        update();



        dismissButton.setOnClickListener(view -> {
            failDialogViewModel.removeFirst();

            // Update or close
            if (failDialogViewModel.hasMore())
                update();
            else
                navController.popBackStack();
        });

        retryButton.setOnClickListener(view -> {
            // Unlike dismiss, the removed action is handed back to the network queue instead of
            // being dropped.
            failDialogViewModel.retryFirst();

            // Update or close
            if (failDialogViewModel.hasMore())
                update();
            else
                navController.popBackStack();
        });

        return root;
    }

    void update(){
        // Returns early when called before onCreateView has bound the views.
        if (retryButton == null) return;

        BaseAction first = failDialogViewModel.getFirst();
        if (first == null) {
            descView.setText(BBApplication.getInstance().getLocalizedString(R.string.failNone));

            // Alpha 0.2 only dims the button; setEnabled(false) is what blocks clicks while the
            // queue is empty.
            retryButton.setAlpha(0.2f);
            retryButton.setEnabled(false);
        }
        else {
            descView.setText(first.getText());

            retryButton.setAlpha(1f);
            retryButton.setEnabled(true);
        }
    }
}
