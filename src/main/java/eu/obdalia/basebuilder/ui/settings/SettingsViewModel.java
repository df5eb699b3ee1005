/*
 * Empty ViewModel obtained per settings dialog; it holds no state.
 */
package eu.obdalia.basebuilder.ui.settings;

import androidx.lifecycle.ViewModel;

public class SettingsViewModel extends ViewModel {
}
