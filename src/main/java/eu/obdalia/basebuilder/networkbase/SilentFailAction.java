package eu.obdalia.basebuilder.networkbase;

// Marker interface for actions that have no use in reporting any failures to the user.
public interface SilentFailAction {
}
