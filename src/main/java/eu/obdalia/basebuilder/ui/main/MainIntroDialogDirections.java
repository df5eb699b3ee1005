/*
 * Offers only the eight graph-wide actions, each passed on to NavGraphDirections; there is no
 * factory for an action that starts from the intro dialog.
 */
package eu.obdalia.basebuilder.ui.main;

import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.NavGraphDirections;

public class MainIntroDialogDirections {
  /**
   * Private so the class holds only static factories.
   */
  private MainIntroDialogDirections() {
  }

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
