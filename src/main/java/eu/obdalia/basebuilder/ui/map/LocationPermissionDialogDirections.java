/*
 * Builds the navigation directions available from the location permission dialog. It has no
 * actions of its own: each static method forwards to the global action of the same name in
 * MapsGraphDirections. The result can be passed to NavController.navigate.
 */
package eu.obdalia.basebuilder.ui.map;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.MapsGraphDirections;

public class LocationPermissionDialogDirections {
  /**
   * The private constructor stops instantiation, because the class only holds static factories.
   */
  private LocationPermissionDialogDirections() {
  }

  /**
   * Each factory delegates, so changing a global action's target or arguments is done in
   * MapsGraphDirections, not here.
   */
  @NonNull
  public static NavDirections actionGlobalFailDialog() {
    return MapsGraphDirections.actionGlobalFailDialog();
  }

  @NonNull
  public static NavDirections actionGlobalSupporterSettingsDialog() {
    return MapsGraphDirections.actionGlobalSupporterSettingsDialog();
  }

  @NonNull
  public static NavDirections actionGlobalHallOfFameFragment() {
    return MapsGraphDirections.actionGlobalHallOfFameFragment();
  }

  @NonNull
  public static NavDirections actionGlobalSupporterDialog() {
    return MapsGraphDirections.actionGlobalSupporterDialog();
  }

  @NonNull
  public static NavDirections actionGlobalSettingsDialog() {
    return MapsGraphDirections.actionGlobalSettingsDialog();
  }

  @NonNull
  public static NavDirections actionGlobalAccountDialog() {
    return MapsGraphDirections.actionGlobalAccountDialog();
  }

  @NonNull
  public static NavDirections actionGlobalInfoDialog() {
    return MapsGraphDirections.actionGlobalInfoDialog();
  }

  @NonNull
  public static NavDirections actionGlobalChatDialog() {
    return MapsGraphDirections.actionGlobalChatDialog();
  }
}
