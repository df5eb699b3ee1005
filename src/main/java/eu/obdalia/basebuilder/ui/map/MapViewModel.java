/*
 * Holds the map screen's UI state and sends player commands to the active game kept by the shared
 * DataManager. Selection, tutorial, scroll and map-type state live in LiveData fields that screens
 * observe. Most commands look up the active game and the selected building when they are called,
 * then forward to the game with the application context. updateBuildingActions rebuilds the
 * actions offered for the selected building, each with a warning derived from resources, range and
 * still-queued network actions, and autoCollect picks buildings to collect greedily. While the
 * view model lives, a forever-observer queues a network update whenever the active game signals it
 * needs one.
 */
package eu.obdalia.basebuilder.ui.map;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.basebuilder.AlarmReceiver;
import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.Constants;
import eu.obdalia.basebuilder.LocationSingleton;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.Util;
import eu.obdalia.basebuilder.data.BBEvent;
import eu.obdalia.basebuilder.data.BBMission;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.BuildingAction;
import eu.obdalia.basebuilder.data.BuildingType;
import eu.obdalia.basebuilder.data.BuildingWithDistance;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.basebuilder.data.GameUser;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.basebuilder.data.TutorialMission;
import eu.obdalia.basebuilder.data.User;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PlayAttackAction;
import eu.obdalia.basebuilder.network.PlayBuildingAction;
import eu.obdalia.basebuilder.network.PlayCollectAction;
import eu.obdalia.basebuilder.network.PlayConnectAction;
import eu.obdalia.basebuilder.network.PlayResetActionAction;
import eu.obdalia.basebuilder.network.PlaySetActionAction;
import eu.obdalia.basebuilder.network.PlayStealAction;
import eu.obdalia.basebuilder.network.PlayUpdateAction;
import eu.obdalia.basebuilder.networkbase.BaseAction;
import eu.obdalia.lib.preferences.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapViewModel extends AndroidViewModel {
    /**
     * Process-wide data holder; getGame reads the active game from it on every call instead of
     * caching it, so a switch of game is picked up at once.
     */
    DataManager dataManager;

    /**
     * Id of the building chosen on the map, or null when none; it is kept as an id so
     * getSelectedBuilding resolves it against whichever game is active at that moment.
     */
    MutableLiveData<Integer> selectedBuildingId = new MutableLiveData<>();
    /**
     * Id of the tutorial being shown, resolved through TutorialMission.get; null means no tutorial
     * is selected.
     */
    MutableLiveData<Integer> selectedTutorialId = new MutableLiveData<>();
    /**
     * Position the map should move to; screens read it through getScrollMapTo.
     */
    MutableLiveData<LatLng> scrollMapTo = new MutableLiveData<>();
    MutableLiveData<Integer> mapType = new MutableLiveData<>();
    /**
     * A single list reused by updateBuildingActions; getBuildingActions returns this same
     * instance, so its contents change on every rebuild.
     */
    ArrayList<BuildingAction> buildingActions = new ArrayList<>();
    /**
     * Kept in a field so onCleared can detach the same instance it registered.
     */
    Observer<Long> activeGameNeedsUpdateObserver;


    public MapViewModel(@NonNull Application application) {
        super(application);
        dataManager = DataManager.getInstance();

        // Only non-local games queue a network update when the active game signals it needs one.
        // Local games are advanced in place by onResume instead.
        // Removed in onCleared, so a left map screen queues no more updates.
        activeGameNeedsUpdateObserver = time -> {
            Game game = getGame();
            if (game == null) return;
            if (game.isLocalGame()) return;
            BBNetwork network = BBNetwork.getInstance(getApplication());
            network.addAction(new PlayUpdateAction(game));
        };
        dataManager.getActiveGameNeedsUpdate().observeForever(activeGameNeedsUpdateObserver);

        // Falls back to 0 when the preference was never set; postValue delivers the value later on
        // the main thread.
        int mapTypeInt = Preferences.getIntUserPreference(application, Constants.PREF_UI, Constants.MAP_TYPE, 0);
        mapType.postValue(mapTypeInt);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // A forever-observer is bound to no lifecycle, so this removal is the only thing that
        // detaches it; without it DataManager's LiveData would also keep this view model
        // reachable.
        dataManager.getActiveGameNeedsUpdate().removeObserver(activeGameNeedsUpdateObserver);
    }

    public void setSelectedBuildingId(int id) {
        // setValue has to run on the main thread and notifies observers before it returns.
        selectedBuildingId.setValue(id);
    }

    public void setSelectedBuilding(Building b) {
        // Null clears the selection, so observers see that no building is chosen.
        if (b == null) {
            selectedBuildingId.setValue(null);
        } else {
            selectedBuildingId.setValue(b.getId());
        }
    }

    public LiveData<Integer> getSelectedBuildingId() {
        return selectedBuildingId;
    }


    /**
     * Returns null when there is no active game or no selection; otherwise it looks the stored id
     * up in the current game.
     */
    Building getSelectedBuilding() {
        Game g = getGame();
        if (g == null) return null;
        Integer id = selectedBuildingId.getValue();
        if (id == null) return null;
        return g.getBuilding(id);
    }

    void addBuilding(BuildingType type, LatLng pos) {
        getGame().buildBuilding(getApplication(), pos, type);
    }

    /**
     * Returns null without an active game, so callers must check before they observe it.
     */
    public LiveData<Long> getSmallUpdate() {
        Game g = getGame();
        if (g != null) {
            return g.getSmallUpdate();
        }
        return null;
    }

    public LiveData<Long> getUsersUpdated() {
        return dataManager.getUsersUpdated();
    }

    public LiveData<Long> getFullUpdate() {
        return getGame().getFullUpdate();
    }




    void setGameCenter(LatLng pos) {
        getGame().setCenter(getApplication(), pos);
    }



    GameUser getInGameMe() {
        Game g = getGame();
        if (g == null) return null;
        return g.getMe();
    }


    /**
     * This and the following building commands resolve the selected building at call time and hand
     * it to the game.
     */
    void collectResources() {
        Game game = getGame();
        Building b = getSelectedBuilding();
        game.collect(getApplication(), b);
    }


    void setBuildingAction(int action) {
        Game game = getGame();
        Building b = getSelectedBuilding();
        game.setBuildingAction(getApplication(), b, action);
    }


    void cancelAction() {
        Game game = getGame();
        Building b = getSelectedBuilding();
        game.cancelAction(getApplication(), b);
    }


    void attackBuilding() {
        Game game = getGame();
        Building b = getSelectedBuilding();
        game.attack(getApplication(), b);
    }

    void stealFromBuilding() {
        Game game = getGame();
        Building b = getSelectedBuilding();
        game.steal(getApplication(), b);
    }


    float[] getScorePercent() {
        return getGame().getScorePercent();
    }

    Game getGame() {
        return dataManager.getActiveGame();
    }

    void skipTime(long ms) {
        getGame().skipTime(getApplication(), ms);
    }

    /**
     * Walks the event list from its last entry to its first, so events appear in reverse list
     * order with one per line. Example: events [A, B, C] give "C\nB\nA\n". A null list gives an
     * empty buffer.
     */
    SpannableStringBuilder getLastEventsText() {
        Game game = getGame();

        List<BBEvent> lastEvents = game.getLastEvents();
        SpannableStringBuilder buffer = new SpannableStringBuilder();

        if (lastEvents != null) {
            for (int i = lastEvents.size() - 1; i >= 0; i--) {
                BBEvent event = lastEvents.get(i);
                event.appendSummaryText(getApplication(), buffer, game);
                buffer.append("\n");
            }
        }
        return buffer;
    }

    /**
     * Null when no game is active.
     */
    ArrayList<BBEvent> getEvents() {
        Game game = getGame();
        if (game == null) return null;
        return game.getEvents();
    }

    void submitChatMessage(String text) {
        getGame().submitChatMessage(getApplication(), text);
    }


    ArrayList<TutorialMission> getActiveTutorials() {
        return getGame().getActiveTutorials();
    }

    void setSelectedTutorial(TutorialMission mission) {
        selectedTutorialId.setValue(mission.getId());
    }

    /**
     * Stays on the current tutorial when none comes before it.
     */
    void prevTutorial() {
        TutorialMission currMission = getSelectedTutorial();
        TutorialMission prevMission = TutorialMission.getPrev(currMission);
        if (prevMission == null) return;
        setSelectedTutorial(prevMission);
    }

    /**
     * Stays on the current tutorial when none follows it.
     */
    void nextTutorial() {
        TutorialMission currMission = getSelectedTutorial();
        TutorialMission nextMission = TutorialMission.getNext(currMission);
        if (nextMission == null) return;
        setSelectedTutorial(nextMission);
    }



    public LiveData<Integer> getSelectedTutorialId() {
        return selectedTutorialId;
    }

    public TutorialMission getSelectedTutorial() {
        Integer id = selectedTutorialId.getValue();
        if (id == null) return null;
        return TutorialMission.get(id);
    }

    /**
     * Does nothing while no tutorial is selected.
     */
    public void markSelectedTutorialRead() {
        Integer id = selectedTutorialId.getValue();
        if (id == null) return;
        getGame().markTutorialRead(id);
    }

    void deleteLocalGame() {
        Application a = getApplication();
        // The game is fetched before the active slot is cleared, since getGame reads that slot.
        Game game = getGame();
        dataManager.deleteGame(a.getApplicationContext(), game);
        dataManager.setActiveGame(null);
    }


    /**
     * Null when no game is active or no road origin is set.
     */
    Building getStartConnectionFrom() {
        Game game = getGame();
        if (game == null) return null;
        return game.getStartConnectionFrom();
    }

    LiveData<Long> getStartConnectionUpdated() {
        return getGame().getStartConnectionUpdated();
    }

    void setStartConnectionFrom(Building b) {
        getGame().setStartConnectionFrom(getApplication(), b);
    }

    /**
     * Completes a road from the building stored through setStartConnectionFrom to the given
     * building.
     */
    void finishConnection(Building to) {
        getGame().connectBuildings(getApplication(), to);
    }

    void cancelConnection() {
        getGame().cancelConnection(getApplication());
    }

    void research(ResourceType resourceType) {
        Game game = getGame();
        game.research(getApplication(), resourceType, game.getMe());
    }


    /**
     * Brings a local game's state up to the current wall-clock time; non-local games are not
     * changed here.
     */
    void onResume() {
        Game game = getGame();
        if (game != null && game.isLocalGame()) {
            game.updateTo(System.currentTimeMillis());
        }
    }

    public ArrayList<BuildingAction> getBuildingActions() {
        return buildingActions;
    }


    /**
     * Owned buildings get one connection entry (start, cancel or finish, depending on the stored
     * road origin), followed by collect, cancel-order, or one entry per production option. Enemy
     * buildings get steal when they hold resources, and they always get attack. Each warning is
     * worked out once and passed into its BuildingAction.
     */
    void updateBuildingActions(Context context) {
        // Cleared first, so an early return leaves no actions from an earlier selection.
        buildingActions.clear();
        Building b = getSelectedBuilding();
        if (b == null) return;
        Game game = getGame();
        if (game == null || !game.isActive()) return;

        BBApplication ba = BBApplication.getInstance();

        GameUser me = game.getMe();
        CharSequence inRangeWarn = LocationSingleton.getInstance().getInRangeWarning(b.getPosition());
        BBNetwork network = BBNetwork.getInstance(getApplication());
        // Snapshot of queued network actions; the checks below compare against it so that an
        // action already sent is shown as in progress.
        ArrayList<BaseAction> pendingActions = network.getPending();

        if (b.isOwner(me)) {
            Building startConnectionFrom = getStartConnectionFrom();
            if (startConnectionFrom == null) {
                CharSequence warn = null;
                // A building not linked to the castle cannot start a road; a queued connect on it
                // replaces that message with a not-yet message.
                if (!game.isConnectedWithCastle(b)) {
                    warn = ba.getLocalizedString(R.string.actionConnectNeedCastle,
                            BuildingType.getTitle(BuildingType.CASTLE));
                    if (hasPendingAction(pendingActions, PlayConnectAction.class, b)) {
                        warn = ba.getLocalizedString(R.string.actionConnectNotYet);
                    }
                } else {
                    warn = inRangeWarn;
                }
                // -2: set connection origin
                buildingActions.add(new BuildingAction(game, b,
                        BuildingAction.CONNECT_START, warn));
            } else if (startConnectionFrom == b) {
                // -4: cancel connection
                buildingActions.add(new BuildingAction(game, b,
                        BuildingAction.CONNECT_CANCEL));
            } else {
                // Later checks overwrite earlier ones, so the warning shown follows the priority
                // pending, then already connected, then too long, then not enough resources; the
                // range warning appears only when none of these applies. Example: a road longer
                // than roadMaxLength that the player also cannot afford shows the too-long text.
                double distance = Util.distance(startConnectionFrom, b);
                int[] cost = game.getConnectCost(startConnectionFrom, b);
                CharSequence warn = null;

                if (!me.hasResources(cost)) {
                    warn = ba.getLocalizedString(R.string.generalNotEnoughResources);
                }
                if (distance > GameRules.getInstance().roadMaxLength) {
                    warn = ba.getLocalizedString(R.string.actionConnectToLong);
                }
                if (game.hasConnection(startConnectionFrom, b)) {
                    warn = ba.getLocalizedString(R.string.actionConnectAlready);
                }
                if (hasPendingAction(pendingActions, PlayConnectAction.class, b)) {
                    warn = ba.getLocalizedString(R.string.actionConnecting);
                }
                if (warn == null) warn = inRangeWarn;
                // -3: set connection target
                buildingActions.add(new BuildingAction(game, b,
                        BuildingAction.CONNECT_FINISH, cost, warn));
            }

            if (b.hasResources(game)) {
                CharSequence warn = inRangeWarn;
                if (warn != null) {
                    // Collecting is allowed when any connected building is in range
                    for (Building b2 : game.getConnectedBuildings(b)) {
                        if (LocationSingleton.getInstance().getInRangeWarning(b2.getPosition()) == null) {
                            warn = null;
                            break;
                        }
                    }
                }
                if (hasPendingAction(pendingActions, PlayCollectAction.class, b)) {
                    warn = ba.getLocalizedString(R.string.actionCollecting);
                }

                // Index of the resource this building type yields, used below to read the player's
                // current stock.
                int resIndex = b.getType().getResourceType().getType();

                int mineCap = getInGameMe().getResourceAmount(resIndex);
                int userCap = GameRules.getInstance().userCapacity;
                int collectMaxCap = arrayMax(b.getResources(game));
                String leftover = null;

                // For limited resources the player's stock is capped at userCapacity. Example: a
                // cap of 100, a stock of 80 and a largest pile of 30 in the building give a loss
                // note of 110 - 100 = 10. A stock of 100 or more shows the full warning instead.
                if (ResourceType.isLimited(resIndex)) {
                    if (mineCap >= userCap)
                        warn = ba.getLocalizedString(R.string.actionCollectFull);
                    else if (mineCap + collectMaxCap > userCap)
                        leftover = ba.getLocalizedString(R.string.actionCollectLoss, (mineCap + collectMaxCap) - userCap);
                }

                // -1: collect
                buildingActions.add(new BuildingAction(game, b, BuildingAction.COLLECT, warn, leftover));
            } else if (b.hasActualAction()) {
                // A building with a running order only offers cancelling it, flagged while a reset
                // is still queued.
                String warn = null;
                if (hasPendingAction(pendingActions, PlayResetActionAction.class, b)) {
                    warn = ba.getLocalizedString(R.string.actionOrderCancelling);
                }
                buildingActions.add(new BuildingAction(game, b, BuildingAction.CANCEL_ACTION, warn));
            } else if (b.mayHaveAction()) {
                // Idle buildings that can take an order get one entry per production option, and
                // all entries share the setting-in-progress warning.
                String warn = null;
                if (hasPendingAction(pendingActions, PlaySetActionAction.class, b)) {
                    warn = ba.getLocalizedString(R.string.actionOrderSetting);
                }

                List<Integer> options = game.getProdOptions();
                // The subList below needs at least two entries from getProdOptions, otherwise it
                // throws.
                if (b.getType().getTypeId() == BuildingType.VASSAL) {
                    // Building type 3 only offers the last two production options
                    options = options.subList(options.size() - 2, options.size());
                }
                for (int opt : options) {
                    buildingActions.add(new BuildingAction(game, b, opt, warn));
                }
            }
        } else if (me != null) {
            // This is enemy building, I'm attacking/stealing
            if (b.hasResources(game)) {
                // Warning priority is pending steal, then missing resources, then range.
                int[] cost = game.getStealCost(b);
                CharSequence text = null;
                if (!me.hasResources(cost)) {
                    text = ba.getLocalizedString(R.string.generalNotEnoughResources);
                }
                if (hasPendingAction(pendingActions, PlayStealAction.class, b)) {
                    text = ba.getLocalizedString(R.string.actionStealing);
                }
                if (text == null) text = inRangeWarn;

                // -5: steal
                buildingActions.add(new BuildingAction(game, b,
                        BuildingAction.STEAL, cost, text));
            }

            // Every enemy building gets an attack entry, using the same warning priority as steal.
            int[] cost = game.getAttackCost(b);
            CharSequence text = null;
            if (!me.hasResources(cost)) {
                text = ba.getLocalizedString(R.string.generalNotEnoughResources);
            }
            if (hasPendingAction(pendingActions, PlayAttackAction.class, b)) {
                text = ba.getLocalizedString(R.string.actionAttacking);
            }
            if (text == null) text = inRangeWarn;

            // -6: attack
            buildingActions.add(new BuildingAction(game, b,
                    BuildingAction.ATTACK, cost, text));

        }
    }

    /**
     * Starts from 0, so an empty array or one with only negative entries gives 0. Example: {3, 7,
     * 2} gives 7.
     */
    int arrayMax(int[] ar) {
        int ret = 0;
        for (int a : ar) {
            ret = Math.max(ret, a);
        }
        return ret;
    }


    /**
     * True only when a queued action is a PlayBuildingAction, is an instance of c, and reports
     * that it affects b. Example: a queued PlayCollectAction for b matches PlayCollectAction.class
     * but not PlayAttackAction.class.
     */
    boolean hasPendingAction(ArrayList<BaseAction> pendingActions, Class c, Building b) {
        if (pendingActions.isEmpty()) return false;
        for (BaseAction action : pendingActions) {
            if (action instanceof PlayBuildingAction && c.isInstance(action)) {
                if (((PlayBuildingAction) action).affectsBuilding(b)) return true;
            }
        }
        return false;
    }

    void saveActiveGameToDisc() {
        dataManager.saveActiveGameToDisc(getApplication(), getGame());
    }

    /**
     * Stores the game's upcoming notification events under the game's id, and then schedules one
     * alarm at the time AlarmReceiver reports as the first event time.
     */
    void saveComingNotificationEvents() {
        Game game = getGame();
        if (game == null) return;
        ArrayList<BBEvent> events = game.getComingNotifications();
        try {
            Preferences.setStringUserPreference(getApplication(),
                    Constants.PREF_UPCOMING_NOTIFICATIONS,
                    Integer.toString(game.getId()),
                    AlarmReceiver.eventListToString(events),
                    true);
        } catch (IOException e) {
            // A storage failure is rethrown unchecked, which ends the calling flow.
            throw new RuntimeException("While setting notifications for a game:" + game, e);
        }

        // The list is written even when null, but no alarm is scheduled in that case.
        if (events == null) return;

        long nextTime = AlarmReceiver.getFirstEventTime(getApplication());

        Intent intent = new Intent(getApplication(), AlarmReceiver.class);
        AlarmReceiver.triggerNotificationAlarm(getApplication(), nextTime, intent);
    }

    ArrayList<Building> getAllBuildings() {
        Game game = getGame();
        if (game == null) return null;
        return game.getBuildingsAsArray();
    }

    public LiveData<LatLng> getScrollMapTo() {
        return scrollMapTo;
    }

    public void setScrollMapTo(LatLng value) {
        scrollMapTo.setValue(value);
    }


    /**
     * A user counts as a supporter only while supporterUntil is later than the current time; with
     * no user this returns false.
     */
    boolean isSupporter() {
        User me = dataManager.getMe(getApplication());
        if (me == null) return false;
        return me.getSupporterUntil() > System.currentTimeMillis();
    }

    /**
     * Collects from the player's buildings that can be reached through a connection from a nearby
     * building in range. Both settings default to on. Buildings with a collect still queued are
     * skipped, and their amounts are added into every fit check, so queued and new collections
     * together must still fit.
     */
    void autoCollect() {
        boolean automodeEnabled = Preferences.getBooleanUserPreference(getApplication(),
                Constants.PREF_SETTINGS, Constants.AUTOMODE_ENABLE, true);
        if (!automodeEnabled) return;

        boolean collectCastle = Preferences.getBooleanUserPreference(getApplication(),
                Constants.PREF_SETTINGS, Constants.AUTOMODE_COLLECT_FROM_CASTLE, true);
        Game g = getGame();
        if (g == null) return;
        GameUser me = g.getMe();
        if (me == null) return;
        int[] researchLevels = me.getResearchBonusLevels();
        ArrayList<Building> excludeBuildings = null;
        for (BaseAction pend : BBNetwork.getInstance(getApplication()).getPending()) {
            if (pend instanceof PlayCollectAction) {
                if (excludeBuildings == null) excludeBuildings = new ArrayList<>();
                excludeBuildings.add(((PlayCollectAction) pend).getBuilding());
            }
        }

        int[] excludeAmount = null;
        if (excludeBuildings != null) {
            // Starts from the base array and adds the resources of each building with a queued
            // collect.
            excludeAmount = ResourceType.getBaseCost();
            for (Building b : excludeBuildings) {
                ResourceType.addToBase(excludeAmount, b.getResources(g, researchLevels));
            }
        }


        // Candidate entry points are buildings within userRange of the player's position, queried
        // for me.
        ArrayList<BuildingWithDistance> collectable = g.getCloseBuildings(
                LocationSingleton.getInstance().getUserLatLng(),
                GameRules.getInstance().userRange,
                me
        );

        ArrayList<Building> actual = null;
        if (collectable != null && collectable.size() > 0) {
            for (BuildingWithDistance b : collectable) {
                // Only candidates without a range warning act as entry points; the buildings
                // connected to them are examined next.
                if (LocationSingleton.getInstance().getInRangeWarning(b.b.getPosition()) == null) {

                    ArrayList<Building> connected = g.getConnectedBuildings(b.b);
                    for (Building b2 : connected) {
                        if (!collectCastle && b2.getType().getTypeId() == BuildingType.CASTLE)
                            continue;
                        if (b2.hasResources(g)) {
                            if (excludeBuildings != null && excludeBuildings.contains(b2)) continue;
                            // A building reached from several entry points is taken once.
                            if (actual != null && actual.contains(b2)) continue;
                            int[] buildingRes = b2.getResources(g, researchLevels);
                            if (excludeAmount != null)
                                ResourceType.addToBase(buildingRes, excludeAmount);
                            // Here each building is tested alone against the pending amounts; the
                            // combined check comes after sorting.
                            if (me.resourcesFit(buildingRes)) {
                                if (actual == null) actual = new ArrayList<>();
                                actual.add(b2);
                            }
                        }
                    }
                }
            }
        }

        if (actual != null) {
            int[] collectableThisRound = (excludeAmount != null) ? excludeAmount : ResourceType.getBaseCost();
            // The comparator b2 - b1 sorts in descending order, so the largest resource total
            // comes first.
            actual.sort((b1, b2) -> b2.getResourcesSum(g) - b1.getResourcesSum(g));
            // Greedy pass: a building is collected only if its resources added to what this round
            // has already taken still fit. Example: if 50 more of one resource fit and the
            // candidates hold 30, 25 and 15, then 30 is taken, 25 is skipped because 55 would not
            // fit, and 15 brings the round to 45.
            for (Building b : actual) {
                int[] newRes = ResourceType.add(b.getResources(g, researchLevels), collectableThisRound);
                if (me.resourcesFit(newRes)) {
                    g.collect(getApplication(), b);
                    collectableThisRound = newRes;
                }
            }
        }
    }

    ArrayList<BBMission> getMyMissions() {
        return getGame().getMyMissions();
    }

    void updateMissions() {
        getGame().updateMissions();
    }

    public MutableLiveData<Integer> getMapType() {
        return mapType;
    }

    /**
     * postValue allows any thread to set the type; observers get it later on the main thread, and
     * only the last of several quick posts reaches them.
     */
    public void setMapType(int value) {
        Log.d("MAPTYPE", "Setting mld mapType to:" + value);
        mapType.postValue(value);
    }

}
