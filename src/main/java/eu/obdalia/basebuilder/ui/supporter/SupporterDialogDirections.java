/*
 * Static factories for the navigation graph's global actions, reachable from the supporter dialog;
 * each method only delegates to the same-named NavGraphDirections method and returns its
 * NavDirections for NavController.navigate.
 */
package eu.obdalia.basebuilder.ui.supporter;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.NavGraphDirections;

public class SupporterDialogDirections {
  /**
   * Private constructor: the class holds only static methods and is not meant to be instantiated.
   */
  private SupporterDialogDirections() {
  }

  @NonNull
  public static NavDirections actionGlobalFailDialog() {
    return NavGraphDirections.actionGlobalFailDialog();
  }

  @NonNull
  public static NavDirections actionGlobalSupporterSettingsDialog() {
    return NavGraphDirections.actionGlobalSupporterSettingsDialog();
  }

  @NonNull
  public static NavDirections actionGlobalHallOfFameFragment() {
    return NavGraphDirections.actionGlobalHallOfFameFragment();
  }

  @NonNull
  public static NavDirections actionGlobalSupporterDialog() {
    return NavGraphDirections.actionGlobalSupporterDialog();
  }

  @NonNull
  public static NavDirections actionGlobalSettingsDialog() {
    return NavGraphDirections.actionGlobalSettingsDialog();
  }

  @NonNull
  public static NavDirections actionGlobalAccountDialog() {
    return NavGraphDirections.actionGlobalAccountDialog();
  }

  @NonNull
  public static NavDirections actionGlobalInfoDialog() {
    return NavGraphDirections.actionGlobalInfoDialog();
  }

  @NonNull
  public static NavDirections actionGlobalChatDialog() {
    return NavGraphDirections.actionGlobalChatDialog();
  }
}
