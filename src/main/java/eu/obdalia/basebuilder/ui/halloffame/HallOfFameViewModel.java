/*
 * Exposes DataManager's hall-of-fame list and its update timestamps to HallOfFameDialog, and
 * queues a LoadHofAction on the BBNetwork singleton when the list is stale.
 */
package eu.obdalia.basebuilder.ui.halloffame;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.HofItem;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.LoadHofAction;

import java.util.ArrayList;

public class HallOfFameViewModel extends AndroidViewModel {
    DataManager dataManager;

    public HallOfFameViewModel(Application application) {
        super(application);

        dataManager = DataManager.getInstance();
    }

    public ArrayList<HofItem> getHofList() {
        return dataManager.getHofList();
    }

    public LiveData<Long> getHofListUpdated() {
        return dataManager.getHofListUpdated();
    }

    public LiveData<Long> getUsersUpdated() {
        return dataManager.getUsersUpdated();
    }

    void updateIfNeeded(){
        // Update list if not updated for last 5 minutes
        Long updated = dataManager.getHofListUpdated().getValue();
        // Null means no load time has been recorded yet, so a load is queued. Example: with a last
        // update at 1,000,000 ms and now at 1,200,000 ms, the cutoff is 900,000; 1,000,000 is not
        // below it, so no load is queued.
        if (updated == null || updated < System.currentTimeMillis() - 300000L) {
            BBNetwork.getInstance(getApplication()).addAction(new LoadHofAction());
        }
    }
}
