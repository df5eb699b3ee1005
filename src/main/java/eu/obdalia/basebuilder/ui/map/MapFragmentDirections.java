/*
 * Builds the navigation directions available from the map fragment. Nine local actions wrap an
 * action id from R in an ActionOnlyNavDirections, so they pass no arguments to their targets. The
 * remaining methods forward to the global actions in MapsGraphDirections, matching the ones the
 * location permission dialog exposes. Callers pass the result to NavController.navigate.
 */
package eu.obdalia.basebuilder.ui.map;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import eu.obdalia.basebuilder.MapsGraphDirections;
import eu.obdalia.basebuilder.R;

public class MapFragmentDirections {
  /**
   * The private constructor keeps this a holder of static factories only.
   */
  private MapFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMapFragmentToBuildingDialog() {
    // ActionOnlyNavDirections carries just the action id and an empty argument bundle, so the
    // destination receives no values through this call.
    return new ActionOnlyNavDirections(R.id.action_mapFragment_to_buildingDialog);
  }

  @NonNull
  public static NavDirections actionMapFragmentToUserPosDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapFragment_to_userPosDialog);
  }

  @NonNull
  public static NavDirections actionMapsFragmentToGameDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapsFragment_to_gameDialog);
  }

  @NonNull
  public static NavDirections actionMapsFragmentToEventsDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapsFragment_to_eventsDialog);
  }

  @NonNull
  public static NavDirections actionMapsFragmentToTutorialDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapsFragment_to_tutorialDialog);
  }

  @NonNull
  public static NavDirections actionMapsFragmentToResourcesDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapsFragment_to_resourcesDialog);
  }

  @NonNull
  public static NavDirections actionMapsFragmentToScoreDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapsFragment_to_scoreDialog);
  }

  @NonNull
  public static NavDirections actionMapsFragmentToLocationPermissionDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapsFragment_to_locationPermissionDialog);
  }

  @NonNull
  public static NavDirections actionMapsFragmentToMissionsDialog() {
    return new ActionOnlyNavDirections(R.id.action_mapsFragment_to_missionsDialog);
  }

  /**
   * From here to the end, every method returns what MapsGraphDirections builds for the same global
   * action, identical to the LocationPermissionDialogDirections counterparts.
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
