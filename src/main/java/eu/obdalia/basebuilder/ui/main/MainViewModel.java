/*
 * Holds the state shared by the main screen and its dialogs for the lifetime of the activity. Most
 * methods pass straight through to the DataManager singleton for game lists and their timestamp
 * LiveData; the model keeps only the selected game id, as LiveData, and the new-game type, as a
 * plain int. refreshGameListsIfNeeded reloads the lists from disk and then queues three network
 * loads, and MainFragment redraws when the timestamps change.
 */
package eu.obdalia.basebuilder.ui.main;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.GameLite;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.LoadActiveGamesAction;
import eu.obdalia.basebuilder.network.LoadFinishedGamesAction;
import eu.obdalia.basebuilder.network.LoadPendingGamesAction;

import java.util.ArrayList;

public class MainViewModel extends AndroidViewModel {

    // Singleton
    DataManager dataManager;

    // ViewModel
    MutableLiveData<Integer> selectedGameLiteId = new MutableLiveData<>();
    /**
     * Plain int, not LiveData: MainFragment sets -1 or -2 just before navigating, so the value is
     * in place when the next screen asks for it; it stays 0 until the first tap.
     */
    int createNewGameType = 0;

    public MainViewModel(Application application) {
        super(application);
        // Held as a field so MainFragment.GamesGroup can also reach it directly to look up the
        // current user.
        dataManager = DataManager.getInstance();
    }

    /**
     * Load data for the given game
     */
    void loadGame(final GameLite game) {
        dataManager.loadGame(getApplication(), game);
    }

    /**
     * Get the list of active games
     */
    public ArrayList<GameLite> getActiveGames() {
        return dataManager.getActiveGames();
    }

    /**
     * Observe updates in active-games list
     */
    public LiveData<Long> getActiveGamesUpdated() {
        return dataManager.getActiveGamesUpdated();
    }

    /**
     * Get the list of local games
     */
    public ArrayList<GameLite> getLocalGames() {
        return dataManager.getLocalGames();
    }

    /**
     * Observe updates in local-games list
     */
    public LiveData<Long> getLocalGamesUpdated() {
        return dataManager.getLocalGamesUpdated();
    }

    /**
     * Get the list of archived games
     */
    public ArrayList<GameLite> getArchivedGames() {
        return dataManager.getArchivedGames();
    }

    /**
     * Observe updates in archived-games list
     */
    public LiveData<Long> getArchivedGamesUpdated() {
        return dataManager.getArchivedGamesUpdated();
    }

    /**
     * Get the list of pending games
     */
    public ArrayList<GameLite> getPendingGames() {
        return dataManager.getPendingGames();
    }

    /**
     * Observe updates in pending-games list
     */
    public LiveData<Long> getPendingGamesUpdated() {
        return dataManager.getPendingGamesUpdated();
    }

    /**
     * Runs on every call: re-reads the lists from disk, passing whether a Google account is signed
     * in, then queues one action each for active, finished and pending games.
     */
    public void refreshGameListsIfNeeded() {
        // Update game lists from local disc
        dataManager.updateGameLitesFromDisc(getApplication().getApplicationContext(), hasSelectedAccount());
        // Initiate loading from network
        BBNetwork.getInstance(getApplication()).addAction(new LoadActiveGamesAction());
        BBNetwork.getInstance(getApplication()).addAction(new LoadFinishedGamesAction());
        BBNetwork.getInstance(getApplication()).addAction(new LoadPendingGamesAction());
    }

    boolean hasSelectedAccount() {
        // Google Sign-In returns null for the last account when nobody has signed in.
        return GoogleSignIn.getLastSignedInAccount(getApplication()) != null;
    }

    LiveData<Long> getOnWantedGameLoaded() {
        return dataManager.getOnWantedGameLoaded();
    }

    LiveData<Long> getUsersUpdated() {
        return dataManager.getUsersUpdated();
    }

    @MainThread
    LiveData<Integer> getSelectedGameLiteId() {
        return selectedGameLiteId;
    }

    public void setSelectedGameLiteId(Integer gameId) {
        // setValue must run on the main thread; it is called from an item click, which does.
        selectedGameLiteId.setValue(gameId);
    }

    GameLite getSelectedGameLite() {
        // Reads the id at each call, so it follows the latest selection; before any selection the
        // stored value is null.
        return dataManager.getGameLite(selectedGameLiteId.getValue());
    }

    public int getCreateNewGameType() {
        return createNewGameType;
    }

    public void setCreateNewGameType(int type) {
        this.createNewGameType = type;
    }
}
