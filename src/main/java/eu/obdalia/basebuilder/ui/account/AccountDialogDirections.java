/*
 * Static factories for the navigation actions available from the account dialog. Each method only
 * forwards to the same-named method on NavGraphDirections, so these are the graph's global actions
 * and behave identically from any screen. The private constructor keeps the class from being
 * instantiated.
 */
package eu.obdalia.basebuilder.ui.account;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.NavGraphDirections;

public class AccountDialogDirections {
  private AccountDialogDirections() {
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
