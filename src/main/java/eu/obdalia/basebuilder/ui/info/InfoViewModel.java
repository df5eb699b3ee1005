/*
 * Empty ViewModel with no state; InfoDialog obtains it through ViewModelProvider.
 */
package eu.obdalia.basebuilder.ui.info;

import androidx.lifecycle.ViewModel;

public class InfoViewModel extends ViewModel {
}
