/*
 * Collects the navigation actions usable from the game menu. One leads from the menu to the delete
 * confirmation, and the map graph's global actions are forwarded unchanged from
 * MapsGraphDirections.
 */
package eu.obdalia.basebuilder.ui.map;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.MapsGraphDirections;
import eu.obdalia.basebuilder.R;

public class GameDialogDirections {
  /**
   * Private so that this holder of static methods cannot be instantiated.
   */
  private GameDialogDirections() {
  }

  public static NavDirections actionGameDialogToConfirmDeleteDialog() {
    // ActionOnlyNavDirections carries only the action id with no arguments. This is the same id
    // that GameDialog navigates with directly for its delete row.
    return new ActionOnlyNavDirections(R.id.action_gameDialog_to_confirmDeleteDialog);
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
