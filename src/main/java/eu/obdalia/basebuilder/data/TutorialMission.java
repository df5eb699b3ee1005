/*
 * Defines a fixed set of tutorial missions, tracks which ones the player in a game has finished,
 * and builds the title and help text shown for each. A static list holds every mission with the
 * ids it depends on. A mission becomes active once all of those ids are in the game's done list
 * and it is not done itself. Callers report progress through setDoneIfActive or
 * updateDoneMissions, which move missions from the game's active list to its list of done ids and
 * then scan again, so newly unlocked missions that are already satisfied finish in the same call.
 * The list order also drives navigation through getFirst, getNext and getPrev.
 */
package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.lib.image.ImageUtil;

import java.util.ArrayList;

/**
 * Each instance is one tutorial step. Instances exist only in allMissions and equals is not
 * overridden, so list lookups such as remove and indexOf match by identity.
 */
public class TutorialMission {

    /**
     * Info pages use ids 60 to 64, apart from the action missions numbered 1 to 12; these ids are
     * what game.doneTutorials stores.
     */
    public static final int INFO_GAME = 60;
    public static final int INFO_VP = 61;
    public static final int INFO_RESOURCES = 62;
    public static final int INFO_BUILDINGS = 63;
    public static final int INFO_ROADS = 64;
    /**
     * Action missions, whose completion isDone checks against the game state.
     */
    public static final int CENTER_MAP = 1;
    public static final int BUILD_BUILDING = 2;
    public static final int BUILD_ROAD = 3;
    public static final int ORDER_BUILDING = 4;
    public static final int TIME_SKIP = 5;
    public static final int COLLECT_RESOURCE = 6;
    public static final int RESEARCH = 7;
    public static final int STEAL = 8;
    public static final int ATTACK = 9;
    public static final int CLAIM_MISSION = 10;
    public static final int FINISH_GAME = 11;
    public static final int COLLECT_VP = 12;

    /**
     * One of the id constants above; get() finds missions by it.
     */
    int id;
    /**
     * Ids that must all be in game.doneTutorials before this mission can show. Null means it has
     * no prerequisite, so it is visible from the first check.
     */
    int[] dependsOn;

    /**
     * Declaration order matters: getActive returns missions in this order, getNext and getPrev
     * step through it, and getFirst is its first entry, INFO_GAME.
     */
    private static final ArrayList<TutorialMission> allMissions = new ArrayList<TutorialMission>();
    static {
        // The five info pages and CENTER_MAP have no prerequisites and are the only missions
        // active before anything is done.
        allMissions.add(new TutorialMission(INFO_GAME, null));
        allMissions.add(new TutorialMission(INFO_VP, null));
        allMissions.add(new TutorialMission(INFO_RESOURCES, null));
        allMissions.add(new TutorialMission(INFO_BUILDINGS, null));
        allMissions.add(new TutorialMission(INFO_ROADS, null));
        allMissions.add(new TutorialMission(CENTER_MAP, null));
        // The action missions form a single chain up to COLLECT_RESOURCE, which then unlocks four
        // branches: RESEARCH, STEAL, ATTACK and COLLECT_VP.
        allMissions.add(new TutorialMission(BUILD_BUILDING, new int[]{CENTER_MAP}));
        allMissions.add(new TutorialMission(BUILD_ROAD, new int[]{BUILD_BUILDING}));
        allMissions.add(new TutorialMission(ORDER_BUILDING, new int[]{BUILD_ROAD}));
        allMissions.add(new TutorialMission(TIME_SKIP, new int[]{ORDER_BUILDING}));
        allMissions.add(new TutorialMission(COLLECT_RESOURCE, new int[]{TIME_SKIP}));
        allMissions.add(new TutorialMission(RESEARCH, new int[]{COLLECT_RESOURCE}));
        allMissions.add(new TutorialMission(STEAL, new int[]{COLLECT_RESOURCE}));
        allMissions.add(new TutorialMission(ATTACK, new int[]{COLLECT_RESOURCE}));
        allMissions.add(new TutorialMission(COLLECT_VP, new int[]{COLLECT_RESOURCE}));
        // CLAIM_MISSION needs all three of RESEARCH, STEAL and ATTACK. FINISH_GAME then needs both
        // COLLECT_VP and CLAIM_MISSION.
        allMissions.add(new TutorialMission(CLAIM_MISSION, new int[]{RESEARCH, STEAL, ATTACK}));
        allMissions.add(new TutorialMission(FINISH_GAME, new int[]{COLLECT_VP, CLAIM_MISSION}));
    }

    /**
     * Builds a new list of the missions visible for this game, in allMissions order. It does not
     * write to game, so callers assign the result to game.activeTutorials themselves.
     */
    public static ArrayList<TutorialMission> getActive(Game game) {
        Log.d("TUT", "getActive");
        ArrayList<TutorialMission> active = new ArrayList<TutorialMission>();
        for (TutorialMission m : allMissions) {
            if (m.isVisible(game)) {
                active.add(m);
            }
        }
        Log.d("TUT", "getActive, size:" + active.size());
        return active;
    }

    /**
     * Completes every active mission whose isDone check passes, then repeats with the rebuilt
     * active list until a pass finds nothing new. Example: after CENTER_MAP is done, a pass sees
     * BUILD_BUILDING active; if the player already owns a mine it is completed, BUILD_ROAD becomes
     * active and is checked on the next pass. Each repeat adds at least one id to doneTutorials,
     * and done missions never become visible again, so the number of passes is bounded by the
     * number of missions.
     */
    public static void updateDoneMissions(Game game) {
        ArrayList<TutorialMission> newDones = null;
        do {
            // Skipped on the first pass, which only scans the current active list.
            if (newDones != null) {
                for (TutorialMission m : newDones) {
                    setDone(game, m.id);
                }
                // Rebuilding after the removals brings in missions whose prerequisites were just
                // completed.
                game.activeTutorials = getActive(game);
            }
            // Reset so that the loop continues only if this pass finds something new.
            newDones = null;
            // A null active list means none has been computed yet; the scan is skipped and the
            // method returns without changing anything.
            if (game.activeTutorials != null) {
                for (TutorialMission m : game.activeTutorials) {
                    if (m.isDone(game)) {
                        if (newDones == null) {
                            newDones = new ArrayList<TutorialMission>();
                        }
                        newDones.add(m);
                    }
                }
            }
        } while (newDones != null);
    }

    /**
     * Linear search over allMissions; returns null for an id not defined above.
     */
    public static TutorialMission get(int tutId) {
        for (TutorialMission tut : allMissions) {
            if (tut.id == tutId) {
                return tut;
            }
        }
        return null;
    }

    /**
     * Marks tutId done only if it is currently in game.activeTutorials; an inactive, already done
     * or unknown id changes nothing. On success the active list is rebuilt and updateDoneMissions
     * goes on through newly unlocked missions that are already satisfied. This is the only way
     * CENTER_MAP gets completed, because its isDone never returns true.
     */
    public static void setDoneIfActive(Game game, int tutId) {
        if (setDone(game, tutId)) {
            game.activeTutorials = getActive(game);
            updateDoneMissions(game);
        }
    }

    /**
     * Returns true only when the mission was actually removed from the active list. The done list
     * is created on first use. The active list is not rebuilt here, so callers must call getActive
     * afterwards.
     */
    private static boolean setDone(Game game, int tutId) {
        TutorialMission tut = get(tutId);
        if (game.activeTutorials != null && tut != null) {
            // Removal works by identity: get and getActive both hand out the same instances from
            // allMissions.
            if (game.activeTutorials.remove(tut)) {
                if (game.doneTutorials == null) {
                    game.doneTutorials = new ArrayList<Integer>();
                }
                game.doneTutorials.add(tutId);
                return true;
            }
        }
        return false;
    }

    /**
     * Steps forward in declaration order, not id order: getNext on INFO_ROADS gives CENTER_MAP.
     * Returns null for null input, for the last mission FINISH_GAME, and for an object not in the
     * list.
     */
    public static TutorialMission getNext(TutorialMission curStart) {
        if (curStart == null) {
            return null;
        }
        int i = allMissions.indexOf(curStart);
        // size() - 1 leaves out the last index, which has no successor; an index of -1 also fails
        // the first test.
        if (i >= 0 && i < allMissions.size() - 1) {
            return allMissions.get(i+1);
        }
        return null;
    }
    /**
     * Mirror of getNext. The check i >= 1 returns null both for the first mission INFO_GAME (index
     * 0) and for an object not in the list (index -1).
     */
    public static TutorialMission getPrev(TutorialMission curStart) {
        if (curStart == null) {
            return null;
        }
        int i = allMissions.indexOf(curStart);
        if (i >= 1) {
            return allMissions.get(i-1);
        }
        return null;
    }
    /**
     * Always INFO_GAME, the first entry added in the static block, so the list is never empty
     * here.
     */
    public static TutorialMission getFirst() {
        return allMissions.get(0);
    }

    /**
     * Private, so no instances exist beyond those created in the static block.
     */
    private TutorialMission(int id, int[] dependsOn) {
        this.id = id;
        this.dependsOn = dependsOn;
    }

    /**
     * Visible means not done and every id in dependsOn is in game.doneTutorials. Example: with
     * doneTutorials = [1] (CENTER_MAP), BUILD_BUILDING (depends on 1) is visible, CENTER_MAP is
     * not, and BUILD_ROAD (depends on 2) is not.
     */
    private boolean isVisible(Game game) {
        // With nothing done yet, only missions without prerequisites can show.
        if (game.doneTutorials == null || game.doneTutorials.size() == 0) {
            return dependsOn == null;
        }
        if (game.doneTutorials.contains(id)) {
            return false;
        }
        if (dependsOn == null) {
            return true;
        }
        for (int doneId : dependsOn) {
            if (!game.doneTutorials.contains(doneId)) {
                return false;
            }
        }
        return true;
    }

    public int getId() {
        return id;
    }

    /**
     * Places the mission's icon at imageSize before its title and returns the builder; INFO_GAME
     * and FINISH_GAME get no icon. COLLECT_RESOURCE, STEAL and ATTACK reuse the action titles from
     * BuildingAction for this game. The others use localized strings from the application
     * singleton. An id with no case falls back to a plain string that is not localized.
     */
    public CharSequence getTitle(Context context, Game game, int imageSize) {
        BBApplication app = BBApplication.getInstance();
        SpannableStringBuilder title = new SpannableStringBuilder();
        switch (id) {
            case INFO_GAME:
                return title.append(app.getLocalizedString(R.string.tutGameTitle));
            case INFO_VP:
                ImageUtil.addImage(context, title, ResourceType.getImage(ResourceType.VICTORY_POINT), imageSize);
                return title.append(app.getLocalizedString(R.string.tutVPTitle));
            case INFO_RESOURCES:
                ImageUtil.addImage(context, title, ResourceType.getImage(ResourceType.MATERIAL), imageSize);
                return title.append(app.getLocalizedString(R.string.tutResourcesTitle));
            case INFO_BUILDINGS:
                ImageUtil.addImage(context, title, R.drawable.add_building, imageSize);
                return title.append(app.getLocalizedString(R.string.tutBuildingsTitle));
            case INFO_ROADS:
                ImageUtil.addImage(context, title, BuildingAction.getImage(null, BuildingAction.CONNECT_FINISH), imageSize);
                return title.append(app.getLocalizedString(R.string.tutRoadsTitle));
            case CENTER_MAP:
                ImageUtil.addImage(context, title, R.drawable.center_map, imageSize);
                return title.append(app.getLocalizedString(R.string.tutCenterTitle));
            case BUILD_BUILDING:
                ImageUtil.addImage(context, title, BuildingType.getImage(BuildingType.MINE), imageSize);
                return title.append(app.getLocalizedString(R.string.tutBuildTitle));
            case BUILD_ROAD:
                ImageUtil.addImage(context, title, BuildingAction.getImage(null, BuildingAction.CONNECT_FINISH), imageSize);
                return title.append(app.getLocalizedString(R.string.tutConnectTitle));
            case ORDER_BUILDING:
                ImageUtil.addImage(context, title, R.drawable.action_work, imageSize);
                return title.append(app.getLocalizedString(R.string.tutOrderTitle));
            case TIME_SKIP:
                ImageUtil.addImage(context, title, R.drawable.time_skip, imageSize);
                return title.append(app.getLocalizedString(R.string.tutTimeSkipTitle));
            case COLLECT_RESOURCE:
                ImageUtil.addImage(context, title, BuildingAction.getImage(null, BuildingAction.COLLECT), imageSize);
                return title.append(BuildingAction.getTitle(game, BuildingAction.COLLECT));
            case RESEARCH:
                ImageUtil.addImage(context, title, ResourceType.getImage(ResourceType.KNOWLEDGE), imageSize);
                return title.append(app.getLocalizedString(R.string.tutResearchTitle));
            case STEAL:
                ImageUtil.addImage(context, title, BuildingAction.getImage(null, BuildingAction.STEAL), imageSize);
                return title.append(BuildingAction.getTitle(game, BuildingAction.STEAL));
            case ATTACK:
                ImageUtil.addImage(context, title, BuildingAction.getImage(null, BuildingAction.ATTACK), imageSize);
                return title.append(BuildingAction.getTitle(game, BuildingAction.ATTACK));
            case CLAIM_MISSION:
                ImageUtil.addImage(context, title, ResourceType.getImage(ResourceType.VICTORY_POINT), imageSize);
                return title.append(app.getLocalizedString(R.string.tutClaimMission));
            case COLLECT_VP:
                ImageUtil.addImage(context, title, ResourceType.getImage(ResourceType.VICTORY_POINT), imageSize);
                return title.append(app.getLocalizedString(R.string.tutCollectVPsTitle));
            case FINISH_GAME:
                return title.append(app.getLocalizedString(R.string.tutFinishTitle));

        }
        return "(Unknown tutorial title "+id + ")";
    }

    /**
     * Builds the help body as a spannable, with icons inline next to the text they illustrate.
     * Icons are always size 20, whatever size getTitle is given. Unlike the titles, these texts
     * are fixed English, with only resource, building and action names filled in from the game
     * data. An id with no case returns a plain fallback string.
     */
    public CharSequence getText(Context context, Game game) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        int imageSize = 20;
        switch (id) {
            case INFO_GAME:
                text.append("During a game you compete with one or a few other players during a limited time and on a limited area, an island. ").append("\n\n");
                text.append("You can, at any time, relocate your starting point on the island to your real location. As you move for real you move on the island too.").append("\n\n");
                text.append("You start with a castle and expand by building other buildings. You connect them with roads, produce resources and develop improved production. You can also steal from and attack your opponent's buildings.").append("\n\n");
                text.append("The winner at the end of the game is the one with most Victory Points (VP)");
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.VICTORY_POINT), imageSize);
                break;

            case INFO_VP:
                text.append("You can gain VPs in some ways:").append("\n\n");
                ImageUtil.addImage(context, text, BuildingType.getImage(BuildingType.VASSAL), imageSize);
                text.append("Vassals").append("\n").append("Build vassal buildings and produce VPs collect during the game.").append("\n\n");
                text.append("Missions").append("\n").append("You get some missions at the start of the game. They differ from game to game and also from user to user. You must claim them when they are fulfilled to get the VPs. ").append("\n\n");
                text.append("Territory").append("\n").append("The territory your buildings control at the end of the game will give you VPs. The amount of VPs handed out in a game is based on the total activity by all players in the game. ").append("\n\n");
                break;

            case INFO_RESOURCES:
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.MATERIAL), imageSize);
                text.append(ResourceType.getTitle(ResourceType.MATERIAL)).append("\n").append("Used when building things. You start some to be able to build your first buildings. ").append("\n\n");
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.KNIGHTS), imageSize);
                text.append(ResourceType.getTitle(ResourceType.KNIGHTS)).append("\n").append("Used for attacking and stealing.").append("\n\n");
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.KNOWLEDGE), imageSize);
                text.append(ResourceType.getTitle(ResourceType.KNOWLEDGE)).append("\n").append("Used for researching improved production of resources.").append("\n\n");
                text.append("You gain resources from some buildings (Castle, Mine, Stable, Library)").append("\n\n");
                text.append("You can only hold up to a certain amount. Overflow when collecting is lost.").append("\n\n");
                break;

            case INFO_BUILDINGS:
                // Parallel to descriptions: the description at index b belongs to the building id at
                // index b. Both arrays must keep the same length and order.
                int[] buildingIds = {BuildingType.CASTLE, BuildingType.MINE, BuildingType.STABLE, BuildingType.LIBRARY, BuildingType.VASSAL, BuildingType.FORTIFICATION};
                String[] descriptions = new String[]{
                        "Produce material that can not be stolen. Excellent defence. Great influence. Starting building and can not be built.",
                        String.format("Produce %s. Medium influence and defence", ResourceType.getTitle(ResourceType.MATERIAL)),
                        String.format("Produce %s. Medium influence and defence", ResourceType.getTitle(ResourceType.KNIGHTS)),
                        String.format("Produce %s. Medium influence and defence", ResourceType.getTitle(ResourceType.KNOWLEDGE)),
                        "Produce nothing. Great influence. Low defence.",
                        "Produce nothing. Low influence. Great defence."
                };
                for (int b = 0; b < buildingIds.length; b++) {
                    // Fetches each BuildingType from GameRules so its own image and title are
                    // used.
                    BuildingType bt = GameRules.getInstance().getBuildingType(buildingIds[b]);
                    ImageUtil.addImage(context, text, bt.getImage(), imageSize);
                    text.append(bt.getTitle()).append("\n").append(descriptions[b]).append("\n\n");
                }
                text.append("Extra markers on the map:").append("\n");
                ImageUtil.addImage(context, text, R.drawable.building_idle, imageSize);
                text.append("Idle").append("\n");
                ImageUtil.addImage(context, text, R.drawable.building_hasmaterial, imageSize);
                text.append("Has resources to pickup/steal").append("\n");
                ImageUtil.addImage(context, text, R.drawable.building_busy50, imageSize);
                // Two busy icons are shown together to illustrate the progress marker at different
                // stages.
                ImageUtil.addImage(context, text, R.drawable.building_busy75, imageSize);
                text.append("Working, approximate progress is shown").append("\n");
                break;

            case INFO_ROADS:
                text.append("Roads may be built between nearby buildings, displayed as lines, and cost some material. Roads may only be built from buildings connected with the castle, so the first road must start from the castle. Effects:").append("\n\n");
                ImageUtil.addImage(context, text, BuildingAction.getImage(null, BuildingAction.COLLECT), imageSize);
                text.append("Simplify collection").append("\n").append("If you have a building in range you can collect from all connected buildings too. ").append("\n\n");
                text.append("Defence sharing").append("\n").append("Defense on a building is increased by a part of the directly connected buildings' defenses. Tips: Connect buildings with low defense to other buildings to get better defense.").append("\n\n");
                text.append("When building buildings and roads, flashing lines will be displayed for possible new road locations.");
                break;

            case CENTER_MAP:
                text.append("\u2022 ").append("Scroll to your real position on the map. You can also do that by selecting that option in the game menu (click the game name)");
                text.append("\n\u2022 ").append("Click on location marker.");
                ImageUtil.addImage(context, text, R.drawable.user_marker, imageSize);
                text.append("\n\u2022 ").append("Select \"Center my game board start pos here\".");
                ImageUtil.addImage(context, text, R.drawable.center_map, imageSize);
                text.append("\n\n");
                text.append("If you don't see a location marker you may need to enable location permissions or wait until your device finds enough satellites.");
                break;

            case BUILD_BUILDING:
                text.append("Click on build.");
                ImageUtil.addImage(context, text, R.drawable.add_building, imageSize);
                text.append("\n\n");
                text.append("Select building type. Mines are good in the beginning.").append("\n\n");
                text.append("Drag the map center to a suitable location, that is withing your reach, walk if needed. Flashing lines may appear between the position and existing buildings. They show where roads may be built if you build it there.").append("\n\n");
                text.append("Click \"Build\".").append("\n\n");
                text.append("Note: All buildings cost some material to build.");
                break;

            case BUILD_ROAD:
                text.append("Building roads cost some material but simplifies collecting resources and boosts defence.");
                // %1$s appears twice, so a single argument fills the castle name into both places.
                text.append("\n\n\u2022 ").append(String.format("Walk to have %1$s or building interconnected with %1$s in range. (You may instead %2$s)", BuildingType.getTitle(BuildingType.CASTLE), "Center my game board here"));
                text.append("\n\u2022 ").append("Click on building.");
                text.append("\n\u2022 ").append(String.format("Select \"%s\".", BuildingAction.getTitle(game, BuildingAction.CONNECT_START)));
                ImageUtil.addImage(context, text, BuildingAction.getImage(null, BuildingAction.CONNECT_START), imageSize);
                text.append("\n").append("Flashing lines will now appear with suitable targets. If you have no such lines you may need a build a building within road-reach from the Castle.");
                text.append("\n\n\u2022 ").append("Walk to have target building in range.");
                text.append("\n\u2022 ").append("Click on building.");
                text.append("\n\u2022 ").append(String.format("Select \"%s\".", BuildingAction.getTitle(game, BuildingAction.CONNECT_FINISH)));
                ImageUtil.addImage(context, text, BuildingAction.getImage(null, BuildingAction.CONNECT_FINISH), imageSize);
                break;

            case ORDER_BUILDING:
                text.append("Idle buildings will have an extra icon on the map.");
                ImageUtil.addImage(context, text, R.drawable.building_idle, imageSize);
                text.append("\n\n").append("Giving orders may be done from distance.");
                text.append("\n\n\u2022 ").append("Click on building");
                ImageUtil.addImage(context, text, BuildingType.getImage(BuildingType.MINE), imageSize);
                // Names the first production option of this game, so game.getProdOptions() must
                // hold at least one entry here.
                text.append("\n\u2022 ").append(
                        String.format("Select %s. (or some other time)",
                                BuildingAction.getTitle(game, game.getProdOptions().get(0))));
                ImageUtil.addImage(context, text, R.drawable.action_work, imageSize);
                text.append("\n\n").append("The building will now produce resources that mey be picked up when done.");
                break;

            case TIME_SKIP:
                text.append("This is a tutorial, an extra feature is available in tutorial games.");
                text.append("\n\n\u2022 ").append("Click on game time (at the top).");
                text.append("\n\u2022 ").append(String.format("Select %s.", "Skip 20 minutes"));
                ImageUtil.addImage(context, text, R.drawable.time_skip, imageSize);
                text.append("\n\n").append("... and magically some time has passed by.");
                break;

            case COLLECT_RESOURCE:
                text.append("Buildings with resources will have an extra icon on the map.");
                ImageUtil.addImage(context, text, R.drawable.building_hasmaterial, imageSize);
                text.append("\n\n").append("Walk to have building in range.");
                text.append("\n\u2022 ").append("Click on building.");
                ImageUtil.addImage(context, text, BuildingType.getImage(BuildingType.MINE), imageSize);
                text.append("\n\u2022 ").append(String.format("Select %s.", BuildingAction.getTitle(game, BuildingAction.COLLECT)));
                ImageUtil.addImage(context, text, BuildingAction.getImage(null, BuildingAction.COLLECT), imageSize);
                text.append("\n\u2022 ").append("Your resource counter increase but note that there is a limit on how much you may bring. Overflow will be discarded.");
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.MATERIAL), imageSize);
                text.append("\n\u2022 ").append("Tips: Keep producing all the time and select timing option suitable for you as resources may be stolen. Supporters can activate an auto-collect feature but they still need to be in range and online.");
                break;

            case RESEARCH:
                text.append("When you have produced knowledge you may use it for researching improved production.");
                text.append("\n\n\u2022 ").append("Click on the resources.");
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.MATERIAL), imageSize);
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.KNIGHTS), imageSize);
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.KNOWLEDGE), imageSize);
                text.append("\n\n\u2022 ").append("At the bottom there are one research option for each of the resources. If you click on one of them it will use resources up to the needed amount to the next level.");
                text.append("\n\n\u2022 ").append("Click on one of the \"Research %s\"-buttons");
                text.append("\n\n\u2022 ").append("If you increased it a level you will get more the nest time you produce and collect that resource.");
                break;

            case STEAL:
                text.append("You can steal some resources from enemy buildings with resources. It will cost you 1 knight");
                text.append("\n\n\u2022 ").append("Walk to have building in range.");
                text.append("\n\u2022 ").append("Click on building.");
                ImageUtil.addImage(context, text, BuildingType.getImage(BuildingType.MINE), imageSize);
                text.append("\n\u2022 ").append(String.format("Select %s.", BuildingAction.getTitle(game, BuildingAction.STEAL)));
                ImageUtil.addImage(context, text, BuildingAction.getImage(null, BuildingAction.STEAL), imageSize);
                text.append("\n\u2022 ").append("Your resource counter increase.");
                ImageUtil.addImage(context, text, ResourceType.getImage(ResourceType.MATERIAL), imageSize);
                text.append("\n\n").append("Note: that other people may steal resources from your buildings too.");
                break;

            case ATTACK:
                text.append("You can destroy enemy buildings by attacking them. It will cost you knights depending on the building type and it's road connections.");
                text.append("\n\n\u2022 ").append("Walk to have building in range.");
                text.append("\n\u2022 ").append("Click on building.");
                ImageUtil.addImage(context, text, BuildingType.getImage(BuildingType.MINE), imageSize);
                text.append("\n\u2022 ").append(String.format("Select %s.", BuildingAction.getTitle(game, BuildingAction.ATTACK)));
                ImageUtil.addImage(context, text, BuildingAction.getImage(null, BuildingAction.ATTACK), imageSize);
                text.append("\n\u2022 ").append("The building will disappear.");
                text.append("\n\n").append("Note: that other people may attack your buildings too.");
                break;

            case CLAIM_MISSION:
                text.append("Click on the missions button to read what missions you have. (IMG) The current progress is displayed both on the button and in the dialog. ");
                text.append("\n\n").append("Fulfill what needs to be done on at least one mission and then claim it with the Claim-button that becomes visible on the dialog when fulfilled. ");
                text.append("\n\n").append("VPs is what is needed to win the game. ");
                break;

            case FINISH_GAME:
                text.append("Play until the end of the game and make sure you get more VPs that the other player(s). ");
                text.append("\n\n").append("Expand and claim more territory as that will give you score in the end too. ");
                text.append("\n\n").append("If you just want to stop playing a tutorial you can use the Time Skip-function until it ends or just exit it.");
                break;

            case COLLECT_VP:
                text.append("Build a Vassal building, order it and collect VPs from it. VPs is what is needed to win the game. ");
                text.append("\n\n").append("Notes:");
                text.append("\n").append("They can not be built as close as other buildings.");
                text.append("\n").append("They have very low defense but it may be improved by building direct roads to buildings with better defense. ");
                break;

            default:
                return "Tutorial Text " + id;
        }
        return text;
    }

    /**
     * Checks the game state that counts as finishing this mission. Info pages always count as
     * done, so they are completed the first time updateDoneMissions sees them active. CENTER_MAP
     * breaks out to false and is completed only through setDoneIfActive; ids with no case also
     * return false.
     */
    boolean isDone(Game game) {
        switch (id) {
            case CENTER_MAP:
                break;

            case BUILD_BUILDING:
                // Only a mine counts, the building the help text for this step recommends.
                return game.meHasBuildingOfType(BuildingType.MINE);

            case BUILD_ROAD:
                return game.meHasEvent(BBEvent.CONNECT);

            case ORDER_BUILDING:
                return game.meHasBuildingWithAction();

            case TIME_SKIP:
                return game.meHasEvent(BBEvent.TIME_SKIP);

            case COLLECT_RESOURCE:
                return game.meHasEvent(BBEvent.COLLECT);

            case RESEARCH:
                return game.meHasEvent(BBEvent.DEVELOP_SKILL);

            case STEAL:
                return game.meHasEvent(BBEvent.STEAL);

            case ATTACK:
                return game.meHasEvent(BBEvent.ATTACK);

            case CLAIM_MISSION:
                return game.meHasEvent(BBEvent.MISSION_DONE);

            case COLLECT_VP:
                // Only a collect event for victory points counts, not any collect event.
                return game.meHasEventResourceType(BBEvent.COLLECT, ResourceType.VICTORY_POINT);

            case FINISH_GAME:
                return game.isEnded();

            case INFO_GAME:
            case INFO_VP:
            case INFO_RESOURCES:
            case INFO_BUILDINGS:
            case INFO_ROADS:
                return true;
        }
        return false;
    }

    /**
     * True only for CENTER_MAP, the one step whose instructions depend on the device location.
     */
    public boolean checkLocationPermission() {
        return id == CENTER_MAP;
    }
}
