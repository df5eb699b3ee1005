/*
 * Gives the missions dialog typed navigation actions by delegating each one to the matching global
 * action of the maps navigation graph. Through these the dialog can open the fail, supporter, hall
 * of fame, settings, account, info and chat screens. Each method returns the MapsGraphDirections
 * result unchanged.
 */
package eu.obdalia.basebuilder.ui.map;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.MapsGraphDirections;

public class MissionsDialogDirections {
  /**
   * Holds only static methods, so the private constructor prevents any instances from being
   * created.
   */
  private MissionsDialogDirections() {
  }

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
