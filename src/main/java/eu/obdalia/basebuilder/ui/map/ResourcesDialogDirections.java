/*
 * Static navigation helpers for ResourcesDialog. Each of the eight methods forwards to
 * MapsGraphDirections and returns the matching global action of the maps graph, so code can
 * navigate from this dialog to the fail, supporter settings, hall of fame, supporter, settings,
 * account, info or chat destinations.
 */
package eu.obdalia.basebuilder.ui.map;

import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.MapsGraphDirections;

public class ResourcesDialogDirections {
  /**
   * Private, so the class is never instantiated and only its static methods are used.
   */
  private ResourcesDialogDirections() {
  }

  public static NavDirections actionGlobalFailDialog() {
    return MapsGraphDirections.actionGlobalFailDialog();
  }

  public static NavDirections actionGlobalSupporterSettingsDialog() {
    return MapsGraphDirections.actionGlobalSupporterSettingsDialog();
  }

  public static NavDirections actionGlobalHallOfFameFragment() {
    return MapsGraphDirections.actionGlobalHallOfFameFragment();
  }

  public static NavDirections actionGlobalSupporterDialog() {
    return MapsGraphDirections.actionGlobalSupporterDialog();
  }

  public static NavDirections actionGlobalSettingsDialog() {
    return MapsGraphDirections.actionGlobalSettingsDialog();
  }

  public static NavDirections actionGlobalAccountDialog() {
    return MapsGraphDirections.actionGlobalAccountDialog();
  }

  public static NavDirections actionGlobalInfoDialog() {
    return MapsGraphDirections.actionGlobalInfoDialog();
  }

  public static NavDirections actionGlobalChatDialog() {
    return MapsGraphDirections.actionGlobalChatDialog();
  }
}
