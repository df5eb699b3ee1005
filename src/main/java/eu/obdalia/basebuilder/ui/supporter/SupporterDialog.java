/*
 * Shows the supporter subscription dialog: localized description text, month and year buy buttons,
 * and the signed-in account's supporter status. onCreateView wires the views and listeners. After
 * that, update() redraws the buttons and status from SupporterViewModel whenever user data or SKU
 * details change. Buy buttons stay disabled until an account is signed in and the matching SKU's
 * details have loaded.
 */
package eu.obdalia.basebuilder.ui.supporter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.android.billingclient.api.SkuDetails;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.ui.BBDialog;

import java.util.Date;

/**
 * The dialog that describes the benefits of being a supporter and lets the user buy a supporter subscription.
 */
public class SupporterDialog extends BBDialog {

    private SupporterViewModel supporterViewModel;
    private NavController navController;

    /**
     * Kept as fields because update() rewrites them after creation, whenever an observed LiveData
     * changes.
     */
    TextView statusLegend;
    TextView statusView;
    TextView buyMonthButton;
    TextView buyYearButton;

    public SupporterDialog() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        supporterViewModel = new ViewModelProvider(this).get(SupporterViewModel.class);
        navController = NavHostFragment.findNavController(this);

        BBApplication app = BBApplication.getInstance();

        View root = inflater.inflate(R.layout.dialog_supporter, container, false);


        statusLegend = root.findViewById(R.id.supporterStatusLegend);
        statusView = root.findViewById(R.id.supporterStatusText);
        buyMonthButton = root.findViewById(R.id.supporterBuyMonthButton);
        buyYearButton = root.findViewById(R.id.supporterBuyYearButton);
        TextView close = root.findViewById(R.id.supporterClose);

        ((TextView)root.findViewById(R.id.supporterTitle)).setText(app.getLocalizedString(R.string.supporterTitle));
        ((TextView)root.findViewById(R.id.supporterText)).setText(app.getLocalizedString(R.string.supporterText));
        ((TextView)root.findViewById(R.id.supporterBuyInfo)).setText(app.getLocalizedString(R.string.supporterBuyInfo));
        ((TextView)root.findViewById(R.id.supporterBuyInfoBenefits)).setText(app.getLocalizedString(R.string.supporterBuyInfoBenefits));
        ((TextView)root.findViewById(R.id.supporterBuyInfoCollector)).setText(app.getLocalizedString(R.string.supporterBuyInfoCollector));
        ((TextView)root.findViewById(R.id.supporterBuyInfoMarker)).setText(app.getLocalizedString(R.string.supporterBuyInfoMarker));

        // Common translations
        close.setText(app.getLocalizedString(R.string.dialogClose));

        // Listeners
        close.setOnClickListener(v -> navController.popBackStack());
        // These SKU ids must match the ones update() looks up, since update() enables each button
        // only when details for its id exist.
        buyMonthButton.setOnClickListener(v -> supporterViewModel.launchBillingFlow(getActivity(), "supporter_month"));
        buyYearButton.setOnClickListener(v -> supporterViewModel.launchBillingFlow(getActivity(), "supporter_year"));

        // Update when users or SkuDetails change
        supporterViewModel.getUsersUpdated().observe(getViewLifecycleOwner(), (dataVersion) -> {
            update();
        });
        supporterViewModel.getInAppSkuDetails().observe(getViewLifecycleOwner(), (inAppSkuDetails) -> {
            update();
        });

        // Draws the initial state even if neither LiveData has a value yet, since an observer
        // fires only once a value is set.
        update();

        return root;
    }

    void update() {
        BBApplication app = BBApplication.getInstance();

        // Buy buttons
        SkuDetails skuDetailsMonth = supporterViewModel.getInAppSkuDetails("supporter_month");
        SkuDetails skuDetailsYear = supporterViewModel.getInAppSkuDetails("supporter_year");

        // Each button shows its label over the price, or over the loading text until the SKU
        // details list has arrived and contains that id.
        buyMonthButton.setText(
                app.getLocalizedString(R.string.supporterBuyMonth) + "\n"
                + (skuDetailsMonth == null ? app.getLocalizedString(R.string.generalLoading) : skuDetailsMonth.getPrice())
        );
        buyYearButton.setText(
                app.getLocalizedString(R.string.supporterBuyYear) + "\n"
                + (skuDetailsYear == null ? app.getLocalizedString(R.string.generalLoading) : skuDetailsYear.getPrice())
        );
        // Enabling needs both a signed-in account and loaded details; otherwise the button is
        // dimmed to 0.2 alpha and ignores taps.
        if (supporterViewModel.hasSelectedAccount() && skuDetailsMonth != null) {
            buyMonthButton.setAlpha(1.0f);
            buyMonthButton.setEnabled(true);
        }
        else {
            buyMonthButton.setAlpha(0.2f);
            buyMonthButton.setEnabled(false);
        }
        if (supporterViewModel.hasSelectedAccount() && skuDetailsYear != null) {
            buyYearButton.setAlpha(1.0f);
            buyYearButton.setEnabled(true);
        }
        else {
            buyYearButton.setAlpha(0.2f);
            buyYearButton.setEnabled(false);
        }

        // Status legend
        statusLegend.setText(app.getLocalizedString(R.string.supporterStatusLegend, supporterViewModel.getSignedInAsEmail()));
        // Status
        long supporterUntil = supporterViewModel.getSupporterUntil();
        // 0 covers both never a supporter and unknown (signed out or no user record). A nonzero
        // value earlier than now, such as an end time one day in the past, shows the expired text
        // with its date, and a later one shows the active text.
        if (supporterUntil == 0) {
            statusView.setText(app.getLocalizedString(R.string.supporterStateNo));
        }
        else if (supporterUntil < System.currentTimeMillis()) {
            statusView.setText(app.getLocalizedString(R.string.supporterStatePast, new Date(supporterUntil)));
        }
        else {
            statusView.setText(app.getLocalizedString(R.string.supporterStateYes, new Date(supporterUntil)));
        }
    }

    @Override
    protected int getWindowAnimationStyle() {
        // Chooses the window animation style for this dialog through the BBDialog hook.
        return R.style.DialogFromSupporterButtonAnimation;
    }
}
