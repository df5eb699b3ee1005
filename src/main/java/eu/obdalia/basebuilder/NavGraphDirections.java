/*
 * Creates the app's global navigation actions: each method wraps one action ID in
 * ActionOnlyNavDirections, which carries no arguments, ready to pass to NavController.navigate. A
 * new object is returned on every call.
 */
package eu.obdalia.basebuilder;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class NavGraphDirections {
    /**
     * Private so the class serves only as a holder of static factories.
     */
    private NavGraphDirections() {}

    public static NavDirections actionGlobalFailDialog() {
        // The same action MainActivity navigates to by raw ID when BBNetwork reports a failure.
        return new ActionOnlyNavDirections(R.id.action_global_failDialog);
    }

    public static NavDirections actionGlobalSupporterSettingsDialog() {
        return new ActionOnlyNavDirections(R.id.action_global_supporterSettingsDialog);
    }

    public static NavDirections actionGlobalHallOfFameFragment() {
        return new ActionOnlyNavDirections(R.id.action_global_hallOfFameFragment);
    }

    public static NavDirections actionGlobalSupporterDialog() {
        return new ActionOnlyNavDirections(R.id.action_global_supporterDialog);
    }

    public static NavDirections actionGlobalSettingsDialog() {
        return new ActionOnlyNavDirections(R.id.action_global_settingsDialog);
    }

    public static NavDirections actionGlobalAccountDialog() {
        return new ActionOnlyNavDirections(R.id.action_global_accountDialog);
    }

    public static NavDirections actionGlobalInfoDialog() {
        return new ActionOnlyNavDirections(R.id.action_global_infoDialog);
    }

    public static NavDirections actionGlobalChatDialog() {
        return new ActionOnlyNavDirections(R.id.action_global_chatDialog);
    }
}
