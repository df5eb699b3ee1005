/*
 * Exposes the global navigation actions of the maps graph by delegating each method to
 * NavGraphDirections, so both graphs produce the same action IDs and argument-free directions.
 * Callers inside either graph can navigate the same way.
 */
package eu.obdalia.basebuilder;

import androidx.navigation.NavDirections;

public class MapsGraphDirections {
    /**
     * Private so the class is used only through its static methods.
     */
    private MapsGraphDirections() {}

    public static NavDirections actionGlobalFailDialog() {
        return NavGraphDirections.actionGlobalFailDialog();
    }

    public static NavDirections actionGlobalSupporterSettingsDialog() {
        return NavGraphDirections.actionGlobalSupporterSettingsDialog();
    }

    public static NavDirections actionGlobalHallOfFameFragment() {
        return NavGraphDirections.actionGlobalHallOfFameFragment();
    }

    public static NavDirections actionGlobalSupporterDialog() {
        return NavGraphDirections.actionGlobalSupporterDialog();
    }

    public static NavDirections actionGlobalSettingsDialog() {
        return NavGraphDirections.actionGlobalSettingsDialog();
    }

    public static NavDirections actionGlobalAccountDialog() {
        return NavGraphDirections.actionGlobalAccountDialog();
    }

    public static NavDirections actionGlobalInfoDialog() {
        return NavGraphDirections.actionGlobalInfoDialog();
    }

    public static NavDirections actionGlobalChatDialog() {
        return NavGraphDirections.actionGlobalChatDialog();
    }
}
