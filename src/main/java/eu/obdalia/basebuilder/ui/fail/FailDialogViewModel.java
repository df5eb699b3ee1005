/*
 * Wraps the failed-action queue held by the BBNetwork singleton for FailDialog: reading its head,
 * dropping it, or moving it back onto the action queue for another attempt.
 */
package eu.obdalia.basebuilder.ui.fail;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.networkbase.BaseAction;

public class FailDialogViewModel extends AndroidViewModel {
    BBNetwork bbNetwork;

    public FailDialogViewModel(Application application) {
        super(application);

        bbNetwork = BBNetwork.getInstance(application);
    }

    boolean hasMore(){
        return getFirst() != null;
    }

    BaseAction getFirst(){
        return bbNetwork.getFirstFailed();
    }

    void retryFirst(){
        // Null when the failed queue is already empty, so nothing is re-added.
        BaseAction action = bbNetwork.removeFirstFailed();
        if (action != null)
            bbNetwork.addAction(action);
    }

    void removeFirst(){
        bbNetwork.removeFirstFailed();
    }
}
