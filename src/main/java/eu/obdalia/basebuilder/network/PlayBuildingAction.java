package eu.obdalia.basebuilder.network;

import eu.obdalia.basebuilder.data.Building;

/**
 * Implemented by actions that can tell whether they affect a given building.
 */
public interface PlayBuildingAction {
    /**
     * True when this action concerns the building. Implementations compare either ids or
     * Building.equals.
     */
    boolean affectsBuilding(Building building);
}
