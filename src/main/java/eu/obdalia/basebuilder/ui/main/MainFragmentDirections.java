/*
 * Static factories that wrap main-screen navigation action ids in NavDirections objects for
 * NavController.navigate. The five actions that start from the main fragment (map, client upgrade,
 * intro, game details, new game) are built here from their ids, while the eight graph-wide actions
 * are passed on to NavGraphDirections so those ids are defined once. No instance is ever made.
 */
package eu.obdalia.basebuilder.ui.main;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.NavGraphDirections;
import eu.obdalia.basebuilder.R;

public class MainFragmentDirections {
  /**
   * Private so the class holds only static factories.
   */
  private MainFragmentDirections() {
  }

  public static NavDirections actionMainFragmentToMapsFragment() {
    // ActionOnlyNavDirections holds just the action id and an empty argument bundle, so these
    // actions pass no data; screens that need data read it from the shared view model.
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_mapsFragment);
  }

  public static NavDirections actionMainFragmentToUpgradeClientDialog() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_upgradeClientDialog);
  }

  public static NavDirections actionMainFragmentToMainIntroDialog() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_mainIntroDialog);
  }

  public static NavDirections actionMainFragmentToGameDetailsDialog() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_gameDetailsDialog);
  }

  public static NavDirections actionMainFragmentToNewGameDialog() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_newGameDialog);
  }

  /**
   * Global actions are valid from any destination, so these simply return the graph-wide factory's
   * directions.
   */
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
