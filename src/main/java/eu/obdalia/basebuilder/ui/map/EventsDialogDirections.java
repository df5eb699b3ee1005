/*
 * Gathers the map graph's global navigation actions for use from the events dialog. Each method
 * returns what MapsGraphDirections builds for the same action and adds nothing of its own.
 */
package eu.obdalia.basebuilder.ui.map;

import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.MapsGraphDirections;

public class EventsDialogDirections {
  /**
   * The private constructor keeps this holder of static methods from being instantiated.
   */
  private EventsDialogDirections() {
  }

  /**
   * Like every method here, this only forwards to MapsGraphDirections, so any change to the
   * graph's action is reflected here without edits.
   */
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
