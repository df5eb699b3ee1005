/*
 * Shows the active game on a Google Map and keeps the map's markers, lines and circles, the text
 * overlays and a step-by-step intro in sync with the shared MapViewModel. onCreate prepares the
 * location request, onCreateView binds views and registers LiveData observers, onViewCreated asks
 * for the map, and onMapReady draws the game once the map exists. Several drawing methods return
 * early while googleMap is null, so onMapReady redraws that work. onResume starts the 500 ms blink
 * loop and location updates, and onPause stops both and saves the game. In build mode the overlay
 * buttons and marker taps are ignored, and the camera target is the spot being built on.
 */
package eu.obdalia.basebuilder.ui.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.LocationSingleton;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.BBMission;
import eu.obdalia.basebuilder.data.Building;
import eu.obdalia.basebuilder.data.BuildingType;
import eu.obdalia.basebuilder.data.BuildingWithDistance;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.Game;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.basebuilder.data.GameUser;
import eu.obdalia.basebuilder.data.ResourceType;
import eu.obdalia.basebuilder.data.TutorialMission;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.PlayBuildAction;
import eu.obdalia.basebuilder.networkbase.BaseAction;
import eu.obdalia.basebuilder.ui.SSBAdapter;
import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;

import java.util.ArrayList;

/**
 * The marker-click, camera-idle and camera-move callbacks below only take effect once onMapReady
 * registers this fragment with the map.
 */
public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener {
    /**
     * Requested location interval: 1000 ms. The fastest interval of 500 ms caps how often accepted
     * fixes are delivered. Both are applied in setupLocationHandling.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
    /**
     * Tag for tutorial TextViews the game has not marked read. updateAnimations makes only views
     * with this tag blink.
     */
    static final String UNREAD = "unread";

    GoogleMap googleMap;
    NavController navController;
    View rootView;
    MapViewModel mapViewModel;

    TextView title;
    TextView timeRemaining;

    View scoreBox;
    TextView scoreTitleView;
    TextView scoreView;
    TextView eventsView;

    /**
     * Indexed by resource type constant. onCreateView binds only the MATERIAL, KNIGHTS and
     * KNOWLEDGE slots, so other slots stay null and smallUpdate skips them.
     */
    TextView[] resourceView = new TextView[ResourceType.getArraySize()];
    View missionsGroup;
    LinearLayout missionsSummaryView;

    View controlViews;
    ImageView buildModeButton;
    Spinner buildTypeSpinner;

    View buildDialogish;
    TextView buildBuild;
    TextView buildCancel;
    TextView buildInfo;
    TextView buildWarning;

    View introFade;
    View introBox;
    TextView introText;
    TextView introButton;
    ImageView introArrow;
    /**
     * Number of intro steps already shown. introNextStep shows step 0 through 7 and hides the
     * intro on the call after step 7.
     */
    int introShowing = 0;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    LinearLayout tutorialBox;

    /**
     * Map marker for the player, tagged "upos". It is created on the first non-null location and
     * removed when the location becomes null.
     */
    Marker userPos;
    /**
     * Range circle around the player, sized by GameRules.userRange. It moves with userPos.
     */
    Circle userRange;
    /**
     * Blinking marker on the building a connection starts from, tagged "connstart". onMarkerClick
     * reopens that building's dialog from it.
     */
    Marker connectingFrom;

    /**
     * Filled and updated by the game's updateBuildingMarkers and updateConnectionLines. This class
     * removes and clears them only when no game is active.
     */
    SparseArray<Marker> buildingMarkers = new SparseArray<>();
    SparseArray<Polyline> connectionLines = new SparseArray<>();
    /**
     * One marker per queued build action. updatePendingBuildings rebuilds the whole list on every
     * call.
     */
    ArrayList<Marker> buildingGrounds = new ArrayList<Marker>();
    /**
     * Grey circles drawn in build mode around each building, each tagged with the building id.
     * Cancel and Build remove them.
     */
    ArrayList<Circle> blockedAreas = new ArrayList<Circle>();
    /**
     * Preview lines from the camera target to nearby buildings in build mode. They are reused,
     * moved and trimmed by updatePossibleNewBuildingLines.
     */
    ArrayList<Polyline> possibleNewBuildingLines = new ArrayList<Polyline>();
    /**
     * Preview lines from the connection start building to buildings in reach that are not yet
     * connected. They are recreated on each updateConnectionFrom call.
     */
    ArrayList<Polyline> possibleNewConnectionLines = new ArrayList<Polyline>();

    static final int MODE_NORMAL = 0;
    static final int MODE_BUILD = 1;
    /**
     * Current interaction mode. The field starts at 0, which is MODE_NORMAL. MODE_BUILD is set by
     * the build button and cleared by Cancel or Build.
     */
    int mode;

    /**
     * Tick counter for updateAnimations. Only its parity matters: even ticks draw the dark or
     * normal state, odd ticks the light or alternate state.
     */
    int animationCounter = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * animation ticks run on that thread.
     */
    Handler animationHandler = new Handler();
    /**
     * The runnable reposts itself every 500 ms. onResume starts it and onPause removes it, so the
     * blinking runs only while the fragment is resumed.
     */
    final Runnable animationRunnable = new Runnable() {
        public void run() {
            updateAnimations(animationCounter++);

            animationHandler.postDelayed(this, 500);
        }
    };

    // cached marker images
    Bitmap cachedBuildingGroundImage;
    /**
     * Both bitmaps are converted from vector drawables on first use and then reused for every
     * marker that needs them.
     */
    Bitmap cachedConnectionMarkerImage;


    private OnMapReadyCallback callback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            MapFragment.this.googleMap = googleMap;

            // The camera is placed only when the game has a center. The user position is
            // preferred, and the game center is used while no location is known yet.
            Game activeGame = DataManager.getInstance().getActiveGame();
            if (activeGame != null && activeGame.getCurrentCenter() != null) {

                LatLng latLong = LocationSingleton.getInstance().getUserLatLng();
                if (latLong == null)
                    latLong = activeGame.getCurrentCenter();
                scrollMap(latLong);

            }

            // The map type follows the LiveData value: 0 normal, 1 terrain, 2 satellite, 3 none.
            // Any other value leaves the current type unchanged.
            mapViewModel.getMapType().observe(getViewLifecycleOwner(), mode -> {
                if (mode == 0)
                    MapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                if (mode == 1)
                    MapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                if (mode == 2)
                    MapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                if (mode == 3)
                    MapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            });
            // Loads a JSON map style from a raw resource before any overlays are drawn.
            MapFragment.this.googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            getActivity(), R.raw.map_style_hide_poi));

            MapFragment.this.googleMap.setIndoorEnabled(false);

            // A new tile overlay is added on each map-ready call. fullUpdate later clears its tile
            // cache so the tiles are fetched again after game changes.
            TileOverlayProvider tileProvider = new TileOverlayProvider();
            tileoverlay = MapFragment.this.googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
            tileoverlay.clearTileCache();

            // Earlier calls to these methods returned early without a map, so the buildings,
            // connections and pending-build markers are first drawn here.
            updateBuildingsAndConnections();
            updatePendingBuildings();

            // The listeners are registered last, so camera and marker callbacks only arrive after
            // the map is set up and populated.
            MapFragment.this.googleMap.setOnMarkerClickListener(MapFragment.this);
            MapFragment.this.googleMap.setOnCameraMoveListener(MapFragment.this);
            MapFragment.this.googleMap.setOnCameraIdleListener(MapFragment.this);
        }
    };

    /**
     * Null until onMapReady. fullUpdate checks it before clearing tiles.
     */
    TileOverlay tileoverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the location client, callback and request here so they exist before onResume
        // calls startLocationUpdates.
        setupLocationHandling();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the blink loop 500 ms after resuming. onPause removes it, so loops do not pile up
        // across pause and resume.
        animationHandler.postDelayed(animationRunnable, 500);
        mapViewModel.onResume();
        startLocationUpdates();
        checkLocationPermissions();

        // Without a game in the view model there is nothing to show, so the fragment leaves the
        // back stack.
        if (mapViewModel.getGame() == null) {
            navController.popBackStack();
        }
    }

    /**
     * Opens the location-permission dialog when fine location is not granted. navigateTo skips
     * this if another destination is already on top.
     */
    public void checkLocationPermissions() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            navigateTo(R.id.action_mapsFragment_to_locationPermissionDialog);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the blink loop and location updates before saving, so no tick or fix changes state
        // while the game is written to disk.
        animationHandler.removeCallbacks(animationRunnable);
        stopLocationUpdates();
        mapViewModel.saveComingNotificationEvents();
        mapViewModel.saveActiveGameToDisc();
    }

    /**
     * Moves the camera at once, with no animation, to a fixed view: tilt 60, zoom 16, bearing 0.
     * Zoom 16 is above 15, so detailLevel gives 1. A null position or missing map is ignored.
     */
    void scrollMap(LatLng pos) {
        if (pos != null && googleMap != null) {
            CameraPosition cameraPosition = CameraPosition.builder()
                    .target(pos)
                    .tilt(60)
                    .zoom(16)
                    .bearing(0)
                    .build();

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // The view model is scoped to the activity, so the dialogs opened from this screen share
        // the same selected building, tutorial and game state.
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        navController = NavHostFragment.findNavController(this);
        BBApplication app = BBApplication.getInstance();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        title = rootView.findViewById(R.id.mapTitle);
        timeRemaining = rootView.findViewById(R.id.mapTime);

        View inventoryBox = rootView.findViewById(R.id.mapInventory);
        this.resourceView[ResourceType.MATERIAL] = rootView.findViewById(R.id.mapRes0Text);
        this.resourceView[ResourceType.KNIGHTS] = rootView.findViewById(R.id.mapRes1Text);
        this.resourceView[ResourceType.KNOWLEDGE] = rootView.findViewById(R.id.mapRes2Text);

        missionsSummaryView = rootView.findViewById(R.id.mapMissions);
        missionsGroup = rootView.findViewById(R.id.mapMissionsGroup);

        scoreBox = rootView.findViewById(R.id.mapScore);
        scoreTitleView = rootView.findViewById(R.id.mapScoreTitle);
        scoreView = rootView.findViewById(R.id.mapScoreList);

        View titleBox = rootView.findViewById(R.id.mapTitleBox);
        eventsView = rootView.findViewById(R.id.mapEventBox);
        buildModeButton = rootView.findViewById(R.id.mapBuild);

        controlViews = rootView.findViewById(R.id.mapNormalControls);
        buildDialogish = rootView.findViewById(R.id.buildDialogish);
        buildBuild = rootView.findViewById(R.id.buildBuild);
        buildCancel = rootView.findViewById(R.id.buildCancel);
        buildTypeSpinner = rootView.findViewById(R.id.buildType);
        buildInfo = rootView.findViewById(R.id.buildText);
        buildWarning = rootView.findViewById(R.id.buildWarning);

        introFade = rootView.findViewById(R.id.mapIntroFade);
        introBox = rootView.findViewById(R.id.mapIntroBox);
        introText = rootView.findViewById(R.id.mapIntroText);
        introButton = rootView.findViewById(R.id.mapIntroButton);
        introArrow = rootView.findViewById(R.id.mapIntroArrow);

        tutorialBox = rootView.findViewById(R.id.mapTutorialBox);

        TextView buildTitle = rootView.findViewById(R.id.buildTitle);
        buildTitle.setText(app.getLocalizedString(R.string.buildTitle));
        buildBuild.setText(app.getLocalizedString(R.string.dialogBuild));
        buildCancel.setText(app.getLocalizedString(R.string.dialogCancel));

        Game game = mapViewModel.getGame();
        // The intro overlay is shown only for a game whose intro has not run. The first
        // introNextStep call shows step 0 at once, and each button press advances one step.
        if (game != null && !game.isIdentifyIntroRun()) {
            introFade.setVisibility(View.VISIBLE);
            introArrow.setVisibility(View.VISIBLE);
            introBox.setVisibility(View.VISIBLE);
            // swallow clicks so the map below can't be used during the intro
            introFade.setOnClickListener(v -> {

            });
            introButton.setOnClickListener(v -> {
                introNextStep();
            });

            introNextStep();
        }

        if (game != null) {
            // A full update adds a tile refresh and the score list to what smallUpdate does. A
            // user-list change only needs the small update.
            mapViewModel.getFullUpdate().observe(getViewLifecycleOwner(), time -> {
                fullUpdate();
            });

            mapViewModel.getSmallUpdate().observe(getViewLifecycleOwner(), time -> {
                smallUpdate();
            });

            mapViewModel.getUsersUpdated().observe(getViewLifecycleOwner(), time -> {
                smallUpdate();
            });

            // Redraws the connection start marker and its preview lines whenever the view model's
            // start building changes.
            mapViewModel.getStartConnectionUpdated().observe(getViewLifecycleOwner(), time -> {
                updateConnectionFrom(mapViewModel.getStartConnectionFrom());
            });

        }

        rootView.findViewById(R.id.mapBack).setOnClickListener(v -> {
            navController.popBackStack();
        });
        // The spectator check comes before the mode check, so a spectator gets the message even in
        // build mode.
        inventoryBox.setOnClickListener(v -> {
            if (mapViewModel.getGame().getMe() == null) {
                Snackbar.make(rootView, app.getLocalizedString(R.string.gameOnlySpectator), Snackbar.LENGTH_SHORT)
                        .setAction(app.getLocalizedString(R.string.dialogOk), null).show();
                return;
            }

            if (mode != MODE_NORMAL)
                return;

            navigateTo(R.id.action_mapsFragment_to_resourcesDialog);
        });

        missionsSummaryView.setOnClickListener(v -> {
            if (mode != MODE_NORMAL)
                return;

            navigateTo(R.id.action_mapsFragment_to_missionsDialog);
        });
        titleBox.setOnClickListener(v -> {
            if (mode != MODE_NORMAL)
                return;

            navigateTo(R.id.action_mapsFragment_to_gameDialog);
        });

        scoreBox.setOnClickListener(v -> {
            if (mode != MODE_NORMAL)
                return;

            navigateTo(R.id.action_mapsFragment_to_scoreDialog);
        });

        eventsView.setOnClickListener(v -> {
            if (mode != MODE_NORMAL)
                return;

            navigateTo(R.id.action_mapsFragment_to_eventsDialog);
        });

        // Build mode needs a running game and a player in it. Entering it swaps the normal
        // controls for the build panel, and updateBuild draws the warning, preview lines and
        // blocked circles.
        buildModeButton.setOnClickListener(v -> {
            if (!mapViewModel.getGame().isActive()) {
                Snackbar.make(rootView, app.getLocalizedString(R.string.gameAlreadyEnded), Snackbar.LENGTH_SHORT)
                        .setAction(app.getLocalizedString(R.string.dialogOk), null).show();
                return;
            }

            if (mapViewModel.getGame().getMe() == null) {
                Snackbar.make(rootView, app.getLocalizedString(R.string.gameOnlySpectator), Snackbar.LENGTH_SHORT)
                        .setAction(app.getLocalizedString(R.string.dialogOk), null).show();
                return;
            }

            mode = MODE_BUILD;
            controlViews.setVisibility(View.GONE);
            buildDialogish.setVisibility(View.VISIBLE);
            updateBuild();
        });

        // Leaving build mode removes the preview lines and blocked circles, but keeps the
        // connection preview, which updateConnectionFrom manages.
        buildCancel.setOnClickListener(v -> { // Cancel
            mode = MODE_NORMAL;
            updatePossibleNewBuildingLines(null);
            controlViews.setVisibility(View.VISIBLE);
            buildDialogish.setVisibility(View.GONE);

            for (Circle c : blockedAreas)
                c.remove();
            blockedAreas.clear();
        });

        // buildDo runs before the panel is hidden and uses the current camera target as the build
        // position.
        buildBuild.setOnClickListener(v -> { // Build
            mode = MODE_NORMAL;
            buildDo();
            controlViews.setVisibility(View.VISIBLE);
            buildDialogish.setVisibility(View.GONE);

            for (Circle c : blockedAreas)
                c.remove();
            blockedAreas.clear();
        });

        // Lets other screens, through the shared view model, move the map. Null values are
        // ignored.
        mapViewModel.getScrollMapTo().observe(getViewLifecycleOwner(), latLng -> {
            if (latLng != null)
                scrollMap(latLng);
        });

        // The spinner items are cast to BuildingType in updateBuild and buildDo, so the adapter
        // must hold BuildingType items.
        SSBAdapter adapter = new SSBAdapter(getContext(), R.layout.simple_spinner_item, GameRules.getInstance().getBuildSpinnerTypes());
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        buildTypeSpinner.setAdapter(adapter);
        // Changing the building type changes the warning and the circle radii, so both callbacks
        // recompute the build preview.
        buildTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateBuild();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateBuild();
            }
        });

        // LocationSingleton receives fixes from the location callback set up in
        // setupLocationHandling. This observer passes each one to onLocationChanged.
        LocationSingleton.getInstance().getUserLocation().observe(getViewLifecycleOwner(), params -> {
            onLocationChanged(params);
        });

        // Changes to the network queue or the sign-in wait alter which build actions are pending,
        // so the pending-build markers are redrawn.
        BBNetwork.getInstance(getContext()).getQueueUpdated().observe(getViewLifecycleOwner(), l -> {
            updatePendingBuildings();
        });
        BBNetwork.getInstance(getContext()).getAwaitingSignInUpdated().observe(getViewLifecycleOwner(), l -> {
            updatePendingBuildings();
        });

        // Fills the text overlays at once. Map overlays are drawn here only if a map already
        // exists.
        fullUpdate();
        updateConnectionFrom(mapViewModel.getSelectedBuilding());

        return rootView;
    }

    /**
     * A null location removes the player marker and range circle. Otherwise the marker and circle
     * are created on first use and moved afterwards. On the first fix in normal mode the camera
     * jumps to the player. In build mode the build preview is recomputed, because the warning can
     * depend on the player's position.
     */
    void onLocationChanged(Location location) {
        if (location == null) {
            if (userPos != null) {
                userPos.remove();
                userPos = null;
            }
            if (userRange != null) {
                userRange.remove();
                userRange = null;
            }

        } else {
            // Without a map nothing can be drawn. This return also skips autoCollect and the
            // build-mode refresh for this fix.
            if (googleMap == null)
                return;

            if (userPos == null) {
                userPos = googleMap.addMarker(
                        new MarkerOptions()
                                .icon(ImageUtil.vectorToBitmapDesc(getContext(), R.drawable.user_marker))
                                .position(LocationSingleton.getInstance().getUserLatLng()));
                userPos.setTag("upos");

                if (mode == MODE_NORMAL)
                    scrollMap(LocationSingleton.getInstance().getUserLatLng());
            } else {
                userPos.setPosition(LocationSingleton.getInstance().getUserLatLng());
            }

            if (userRange == null) {
                // The range circle needs a game. Without one, this returns before autoCollect and
                // updateBuild.
                if (mapViewModel.getGame() == null)
                    return;

                // The Google Maps circle radius is in metres, so GameRules.userRange is used as
                // metres here.
                userRange = googleMap.addCircle(
                        new CircleOptions()
                                .center(LocationSingleton.getInstance().getUserLatLng())
                                .strokeColor(0xff770077)
                                .strokeWidth(2f)
                                .radius(GameRules.getInstance().userRange));
            } else {
                userRange.setCenter(LocationSingleton.getInstance().getUserLatLng());
            }

            // Automatic collection runs only for supporters, on each accepted location fix after
            // the marker and circle have been updated.
            if (mapViewModel.isSupporter())
                mapViewModel.autoCollect();

        }

        if (mode == MODE_BUILD)
            updateBuild();
    }

    /**
     * The action ids used here start from the map destination. Navigating only while the map is
     * the current destination avoids using them from a dialog and avoids stacking a second dialog.
     */
    void navigateTo(int to) {
        if (navController.getCurrentDestination().getId() == R.id.mapsFragment) {
            navController.navigate(to);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is a child SupportMapFragment, so the child fragment manager is used.
        // getMapAsync calls the callback once the map is ready.
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(callback);
        }

    }

    /**
     * The old connection preview lines are always removed first. A null building also removes the
     * start marker. Otherwise a faint line is drawn to each building within roadMaxLength of the
     * start, skipping the start itself and buildings already connected to it. The start marker is
     * reused and moved if it already exists.
     */
    void updateConnectionFrom(Building building) {
        if (googleMap == null)
            return;

        for (Polyline l : possibleNewConnectionLines)
            l.remove();
        possibleNewConnectionLines.clear();

        if (building == null) {
            if (connectingFrom != null) {
                connectingFrom.remove();
                connectingFrom = null;
            }

            return;
        }
        // DataManager's active game is used here rather than the view model's game, because
        // getCloseBuildings and hasConnection are read from it.
        Game game = DataManager.getInstance().getActiveGame();
        if (game == null)
            return;

        ArrayList<BuildingWithDistance> buildings = game.getCloseBuildings(
                building.x, building.y, GameRules.getInstance().roadMaxLength,
                game.getMe());
        if (buildings != null) {
            for(BuildingWithDistance b : buildings) {
                if (b.b == building)
                    continue;

                if (game.hasConnection(building, b.b))
                    continue;

                possibleNewConnectionLines.add(googleMap.addPolyline(new PolylineOptions()
                        .add(building.getPosition(), b.b.getPosition())
                        .width(4f)
                        .color(0x33000000)));
            }
        }


        if (connectingFrom == null) {
            if (cachedConnectionMarkerImage == null)
                cachedConnectionMarkerImage = ImageUtil.vectorToBitmap(getContext(), R.drawable.building_connect);
            connectingFrom = googleMap.addMarker(
                    new MarkerOptions()
                            .position(building.getPosition())
                            .icon(BitmapDescriptorFactory.fromBitmap(cachedConnectionMarkerImage)));
            connectingFrom.setTag("connstart");
        } else {
            connectingFrom.setPosition(building.getPosition());
        }
    }

    void updateBuildingsAndConnections() {
        if (googleMap == null)
            return;

        // With no active game, every building marker and connection line this fragment holds is
        // removed. The two SparseArrays are then cleared so that stale markers are not reused
        // later.
        Game game = DataManager.getInstance().getActiveGame();
        if (game == null) {
            int i;
            for (i = 0; i < connectionLines.size(); i++) {
                connectionLines.valueAt(i).remove();
            }
            connectionLines.clear();
            for (i = 0; i < buildingMarkers.size(); i++) {
                buildingMarkers.valueAt(i).remove();
            }
            buildingMarkers.clear();

            return;
        }


        // The zoom-dependent detail level is passed to the game, which draws the markers and lines
        // for that level.
        int detailLevel = detailLevel(googleMap);

        game.updateBuildingMarkers(googleMap, buildingMarkers, getContext(), detailLevel);
        game.updateConnectionLines(googleMap, connectionLines, getContext(), detailLevel);

        // Redrawn after the buildings so the connection preview matches the current game state.
        updateConnectionFrom(mapViewModel.getStartConnectionFrom());

    }

    /**
     * The last detail level drawn. onCameraIdle compares against it so that the markers are
     * redrawn only when the level changes.
     */
    int detailLevel;
    /**
     * Maps zoom strictly above 15 to detail level 1, and everything else, including zoom exactly
     * 15 or no map, to 0. For example, zoom 16 gives 1 and zoom 15.0 gives 0.
     */
    int detailLevel(GoogleMap googleMap) {
        if (googleMap == null)
            return 0;

        if (googleMap.getCameraPosition().zoom > 15)
            return 1;
        else
            return 0;
    }

    /**
     * Returning true consumes the tap, so the map's default camera move and info window do not
     * happen. In build mode every tap is swallowed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mode != MODE_NORMAL) {
            return true;
        }

        // Building markers carry tags of the form "b" plus the building id. For example, "b42"
        // selects building 42 before the building dialog opens.
        if (marker.getTag() instanceof String && ((String)marker.getTag()).startsWith("b")) {
            mapViewModel.setSelectedBuildingId(Integer.parseInt(((String)marker.getTag()).substring(1)));

            navigateTo(R.id.action_mapFragment_to_buildingDialog);
            return true;
        }

        // A tap on the blinking start marker reopens the dialog for the building the connection
        // starts from.
        if (marker.getTag() instanceof String && ((String)marker.getTag()).equals("connstart")) {
            mapViewModel.setSelectedBuilding(mapViewModel.getStartConnectionFrom());

            navigateTo(R.id.action_mapFragment_to_buildingDialog);
            return true;
        }

        if (marker.getTag() instanceof String && ((String)marker.getTag()).equals("upos")) {
            navigateTo(R.id.action_mapFragment_to_userPosDialog);
            return true;
        }
        // Markers without a known tag, such as pending-build markers, which get no tag, fall back
        // to the map's default behaviour.
        return false;
    }

    @Override
    public void onCameraIdle() {
        // Panning at the same zoom keeps the level, so the markers are redrawn only when zooming
        // crosses the level boundary at 15.
        int d = detailLevel(googleMap);
        if (d != detailLevel) {
            detailLevel = d;
            updateBuildingsAndConnections();
        }
    }

    @Override
    public void onCameraMove() {
        // In build mode the camera target is the build spot, so every camera move recomputes the
        // warning, lines and circles.
        if (mode == MODE_BUILD) {
            updateBuild();
        }
    }

    private void fullUpdate() {
        Game game = mapViewModel.getGame();
        if (game == null)
            return;

        // smallUpdate runs first. It also redraws the buildings and connections.
        smallUpdate();

        if (tileoverlay != null)
            tileoverlay.clearTileCache();

        float[] scorePercent = mapViewModel.getScorePercent();

        ArrayList<GameUser> users = game.getUsers();
        SpannableStringBuilder scoreListBuilder = new SpannableStringBuilder();
        // At most Game.MAX_PLAYERS rows are built, one per user index. Each row uses the same
        // index into PLAYER_COLORS and scorePercent.
        for(int i = 0; i < Game.MAX_PLAYERS && i < users.size(); i++) {
            if (i > 0)
                scoreListBuilder.append("\n");
            int size = ImageUtil.dpToPx(12);
            // ORing with 0xff000000 forces the player colour fully opaque for the 12 dp colour
            // box.
            ImageUtil.addImage(getContext(), scoreListBuilder, ImageUtil.startImageInMerge(
                    getContext(), R.drawable.user_color_box,
                    Game.PLAYER_COLORS[i] | 0xff000000,
                    size, size).getBitmap());
            scoreListBuilder.append(" ");

            // For example, 12.5 is formatted as "12.50%". The username is then appended by the
            // game for the same order index.
            scoreListBuilder.append(String.format("%.02f%%", scorePercent[i])).append(" ");
            game.appendUsernameByOrder(getContext(), scoreListBuilder, i);
        }
        scoreView.setText(scoreListBuilder);
    }

    private void smallUpdate() {


        // The map overlays are refreshed before the text, so the markers and lines follow every
        // small update.
        updateBuildingsAndConnections();

        GameUser me = mapViewModel.getInGameMe();

        if (me != null) {

            // Shows each resource amount as a plain number. Types without a bound TextView are
            // skipped.
            for (ResourceType type : ResourceType.getTypes()) {

                if (resourceView[type.getType()] != null) {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(Integer.toString(me.getResourceAmount(type.getType())));

                    resourceView[type.getType()].setText(builder);
                }
            }
        }

        // resource type 3 holds the score
        SpannableStringBuilder scoreBuilder = new SpannableStringBuilder();
        if (me != null) {
            scoreBuilder.append(Integer.toString(me.getResourceAmount(ResourceType.VICTORY_POINT)));
        }
        // The victory-point icon is appended even for spectators, whose score text has no number.
        ImageUtil.addImage(getContext(), scoreBuilder, ResourceType.getImage(ResourceType.VICTORY_POINT), 24);
        scoreTitleView.setText(scoreBuilder);

        ArrayList<BBMission> activeMissions = mapViewModel.getMyMissions();
        mapViewModel.updateMissions();

        // The first child of the summary view is not a progress bar, so mission i uses child i+1.
        // For example, 2 missions need 3 children.
        int numberOfMissions = activeMissions == null ? 0 : activeMissions.size();

        // first child of the summary view is not a progress bar
        while (missionsSummaryView.getChildCount() > numberOfMissions+1) {
            // Extra bars are removed from the end, so the first child and the bars for the
            // remaining missions stay in place.
            missionsSummaryView.removeViewAt(missionsSummaryView.getChildCount()-1);
        }

        while (missionsSummaryView.getChildCount() < numberOfMissions+1) {
            // New bars are horizontal, 40 by 4 dp, with a 2 dp top margin, and are appended after
            // the existing bars.
            ProgressBar bar = new ProgressBar(getContext(), null,
                    android.R.attr.progressBarStyleHorizontal);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ImageUtil.dpToPx(40), ImageUtil.dpToPx(4));
            params.topMargin = ImageUtil.dpToPx(2);

            bar.setLayoutParams(params);

            missionsSummaryView.addView(bar);
        }
        if (activeMissions != null) {
            for(int i = 0; i < activeMissions.size(); i++) {
                ProgressBar bar = (ProgressBar)missionsSummaryView.getChildAt(i+1);
                BBMission mission = activeMissions.get(i);

                // Finished missions keep their bar but hide it, so the child-index mapping stays
                // intact.
                if (mission.isDone()) {
                    bar.setVisibility(View.GONE);
                } else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setMax(mission.getProgressMax());
                    bar.setProgress(mission.getProgress());

                    // Green when the mission can be claimed, otherwise a yellow-olive, showing how
                    // much progress is left.
                    int color = mission.mayBeClaimed() ? 0xff00cc00 : 0xff999900;
                    bar.setProgressTintList(ColorStateList.valueOf(color));
                }
            }

            missionsGroup.setVisibility(View.VISIBLE);
        } else {
            // Only a null mission list hides the group. An empty list leaves it visible with no
            // bars.
            missionsGroup.setVisibility(View.GONE);
        }

        title.setText(mapViewModel.getGame().getTitle());
        timeRemaining.setText(mapViewModel.getGame().getTimeRemainingFormatted(true));

        eventsView.setText(mapViewModel.getLastEventsText());

        updateTutorial();
    }

    /**
     * The tutorial list is rebuilt from scratch on each call. Unread tutorials get the UNREAD tag
     * so updateAnimations blinks them. Tapping one selects it in the view model and opens the
     * tutorial dialog.
     */
    private void updateTutorial() {
        ArrayList<TutorialMission> tutorials = mapViewModel.getActiveTutorials();

        tutorialBox.removeAllViews();

        if (tutorials == null || tutorials.size() == 0)
            return;

        Game game = mapViewModel.getGame();

        for(TutorialMission tutorial : tutorials) {
            TextView textview = new TextView(getContext());

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(tutorial.getTitle(getContext(), game, 16));

            textview.setText(builder);
            if (!game.isTutorialRead(tutorial))
                textview.setTag(UNREAD);

            textview.setBackgroundResource(R.drawable.tutorial_small_background);

            int padding = ImageUtil.dpToPx(10);
            textview.setPadding(padding, padding, padding, padding);

            textview.setOnClickListener(v -> {
                mapViewModel.setSelectedTutorial(tutorial);
                navigateTo(R.id.action_mapsFragment_to_tutorialDialog);
            });
            tutorialBox.addView(textview);
        }

    }

    /**
     * Each call shows one step and then increments introShowing. The first call from onCreateView
     * shows step 0, and button presses show steps 1 to 7. The next call, with introShowing at 8,
     * hides the overlay and marks the intro as run.
     */
    private void introNextStep() {
        introArrow.clearAnimation();
        BBApplication app = BBApplication.getInstance();

        if (introShowing > 7) {
            introFade.setVisibility(View.GONE);
            introArrow.setVisibility(View.GONE);
            introBox.setVisibility(View.GONE);

            mapViewModel.getGame().setIdentifyIntroRun(true);
            return;
        }

        ConstraintSet set = new ConstraintSet();
        // The set is cloned from the current layout, so constraints from earlier steps carry over.
        // Later steps clear the sides they no longer want and reset the rotation.
        set.clone((ConstraintLayout)rootView);

        // Steps 4 and 5 do not choose an animation, so they keep this bottom-right bounce.
        int animation = R.anim.bounce_bottom_right;
        if (introShowing == 0) {
            set.connect(R.id.mapIntroArrow, ConstraintSet.LEFT, R.id.mapTitleBox, ConstraintSet.RIGHT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.TOP, R.id.mapTitleBox, ConstraintSet.BOTTOM, 0);
            introText.setText(app.getLocalizedString(R.string.mapIntroGameInfo));
            animation = R.anim.bounce_top_left;
        }
        else if (introShowing == 1) {
            // Step 1 centres the map on the game area so the arrow points at it.
            scrollMap(mapViewModel.getGame().getCurrentCenter());
            set.connect(R.id.mapIntroArrow, ConstraintSet.LEFT, R.id.mapCenter, ConstraintSet.RIGHT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.TOP, R.id.mapCenter, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.mapIntroBox, ConstraintSet.TOP, R.id.mapIntroArrow, ConstraintSet.BOTTOM, 0);

            introText.setText(app.getLocalizedString(R.string.mapIntroArea));
            animation = R.anim.bounce_top_left;

        }
        else if (introShowing == 2) {
            set.connect(R.id.mapIntroArrow, ConstraintSet.LEFT, R.id.mapScore, ConstraintSet.RIGHT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.TOP, R.id.mapScore, ConstraintSet.BOTTOM, 0);
            introText.setText(app.getLocalizedString(R.string.mapIntroScore));
            animation = R.anim.bounce_top_left;
        }
        else if (introShowing == 3) {
            set.connect(R.id.mapIntroArrow, ConstraintSet.LEFT, R.id.mapInventory, ConstraintSet.RIGHT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.TOP, R.id.mapInventory, ConstraintSet.BOTTOM, 0);
            introText.setText(app.getLocalizedString(R.string.mapIntroResources));
            animation = R.anim.bounce_top_left;
        }
        else if (introShowing == 4) {
            // Step 4 turns the arrow 180 degrees and anchors it above and left of the build
            // button. The text box moves above the arrow.
            set.setRotation(R.id.mapIntroArrow, 180.0f);
            set.clear(R.id.mapIntroArrow, ConstraintSet.LEFT);
            set.clear(R.id.mapIntroArrow, ConstraintSet.TOP);
            set.connect(R.id.mapIntroArrow, ConstraintSet.RIGHT, R.id.mapBuild, ConstraintSet.LEFT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.BOTTOM, R.id.mapBuild, ConstraintSet.TOP, 0);
            set.clear(R.id.mapIntroBox, ConstraintSet.TOP);
            set.connect(R.id.mapIntroBox, ConstraintSet.BOTTOM, R.id.mapIntroArrow, ConstraintSet.TOP, 0);

            introText.setText(app.getLocalizedString(R.string.mapIntroBuild));

        }
        else if (introShowing == 5) {
            set.connect(R.id.mapIntroArrow, ConstraintSet.RIGHT, R.id.mapEventBox, ConstraintSet.LEFT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.BOTTOM, R.id.mapEventBox, ConstraintSet.TOP, 0);
            introText.setText(app.getLocalizedString(R.string.mapIntroEventLog));
        }
        else if (introShowing == 6) {
            // Step 6 turns the arrow back and centres on the player. scrollMap ignores a null
            // position if no fix exists yet.
            scrollMap(LocationSingleton.getInstance().getUserLatLng());
            set.setRotation(R.id.mapIntroArrow, 0.0f);
            set.connect(R.id.mapIntroArrow, ConstraintSet.LEFT, R.id.mapCenter, ConstraintSet.RIGHT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.TOP, R.id.mapCenter, ConstraintSet.BOTTOM, 0);
            set.clear(R.id.mapIntroArrow, ConstraintSet.RIGHT);
            set.clear(R.id.mapIntroArrow, ConstraintSet.BOTTOM);
            set.connect(R.id.mapIntroBox, ConstraintSet.TOP, R.id.mapIntroArrow, ConstraintSet.BOTTOM, 0);
            set.clear(R.id.mapIntroBox, ConstraintSet.BOTTOM);


            introText.setText(app.getLocalizedString(R.string.mapIntroLocation));
            animation = R.anim.bounce_top_left;
        }
        else if (introShowing == 7) {
            // Step 7 turns the arrow 90 degrees and anchors it beside and below the tutorial box,
            // with the text box under it.
            set.setRotation(R.id.mapIntroArrow, 90.0f);
            set.clear(R.id.mapIntroArrow, ConstraintSet.LEFT);
            set.clear(R.id.mapIntroArrow, ConstraintSet.BOTTOM);
            set.connect(R.id.mapIntroArrow, ConstraintSet.RIGHT, R.id.mapTutorialBox, ConstraintSet.LEFT, 0);
            set.connect(R.id.mapIntroArrow, ConstraintSet.TOP, R.id.mapTutorialBox, ConstraintSet.BOTTOM, 0);
            set.clear(R.id.mapIntroBox, ConstraintSet.BOTTOM);
            set.connect(R.id.mapIntroBox, ConstraintSet.TOP, R.id.mapIntroArrow, ConstraintSet.BOTTOM, 0);
            animation = R.anim.bounce_top_right;

            introText.setText(app.getLocalizedString(R.string.mapIntroTips));
        }
        else {
            animation = R.anim.bounce_top_left;
        }

        // The constraints are applied first, so the bounce animation starts from the arrow's new
        // anchor.
        set.applyTo((ConstraintLayout)rootView);
        introArrow.startAnimation(AnimationUtils.loadAnimation(
                getContext(),
                animation));

        introShowing++;
    }

    /**
     * The selected type and the camera target decide the warning. The Build button is enabled only
     * when there is no warning, and is dimmed to 0.2 alpha otherwise. The blocked-area circles are
     * then synced with the game's buildings, reusing circles where possible.
     */
    void updateBuild() {
        BuildingType type = (BuildingType)buildTypeSpinner.getSelectedItem();
        buildInfo.setText(type.getDescription(getContext()));

        CharSequence warning = mapViewModel.getGame().buildAtPosWarningMe(googleMap.getCameraPosition().target, type);
        buildWarning.setText(warning == null ? "" : warning);

        updatePossibleNewBuildingLines();

        buildBuild.setEnabled(warning == null);
        buildBuild.setAlpha(warning == null ? 1 : 0.2f);

        Game game = mapViewModel.getGame();
        if (game != null) {
            ArrayList<Building> blockers = mapViewModel.getAllBuildings();
            int minDistance = GameRules.getInstance().buildingMinDistance;
            int minDistanceBig = GameRules.getInstance().buildingMinDistanceBig;

            // keep circles of buildings still present, drop the others
            for (int i = blockedAreas.size()-1; i >= 0; i--) {
                Circle c = blockedAreas.get(i);
                Building b = game.getBuilding((Integer)c.getTag());
                if (blockers.remove(b) == false) {
                    c.remove();
                    blockedAreas.remove(i);
                    continue;
                }

                int dist;
                // The bigger distance applies only when both the new type and the existing
                // building use it. For example, a big-distance type next to a normal building gets
                // minDistance.
                if (type.useBigDist() && b.getType().useBigDist())
                    dist = minDistanceBig;
                else
                    dist = minDistance;

                // setRadius is called only when the radius differs, which happens after switching
                // the building type in the spinner.
                if (c.getRadius() != dist)
                    c.setRadius(dist);
            }

            for(Building b : blockers) {
                int dist;
                if (type.useBigDist() && b.getType().useBigDist())
                    dist = minDistanceBig;
                else
                    dist = minDistance;
                Circle circle = googleMap.addCircle(
                        new CircleOptions()
                                .radius(dist)
                                .center(b.getPosition())
                                .fillColor(0x77777777)
                                .strokeWidth(0f)
                );
                // The building id tag lets the next updateBuild call match this circle to its
                // building.
                circle.setTag(b.getId());

                blockedAreas.add(circle);
            }
        }
    }

    void buildDo() {
        BuildingType type = (BuildingType)buildTypeSpinner.getSelectedItem();

        // The warning is checked again at the current camera target. If there is one, only the
        // preview lines are cleared and nothing is built.
        CharSequence warning = mapViewModel.getGame().buildAtPosWarningMe(googleMap.getCameraPosition().target, type);
        if (warning != null) {
            updatePossibleNewBuildingLines(null);
            return;
        }

        LatLng latlong = googleMap.getCameraPosition().target;

        // The new building is placed at the camera target, which is the centre of the map view.
        mapViewModel.addBuilding(type, latlong);

        updatePossibleNewBuildingLines(null);
    }

    /**
     * Finds the player's buildings within roadMaxLength of the camera target and redraws the
     * preview lines to them.
     */
    private void updatePossibleNewBuildingLines() {
        Game game = mapViewModel.getGame();
        GameUser me = mapViewModel.getInGameMe();

        ArrayList<BuildingWithDistance> buildings = game.getCloseBuildings(googleMap.getCameraPosition().target,
                GameRules.getInstance().roadMaxLength,
                me);

        updatePossibleNewBuildingLines(buildings);
    }
    /**
     * A null or empty list removes all lines. Otherwise the existing polylines are reused. Extra
     * lines are removed from the front, the rest are moved, and missing ones are added. For
     * example, 3 lines and 1 building leave 1 moved line, and 1 line and 3 buildings move 1 and
     * add 2.
     */
    private void updatePossibleNewBuildingLines(ArrayList<BuildingWithDistance> buildings) {
        if (buildings == null || buildings.size() == 0) {
            while(possibleNewBuildingLines.size() > 0) {
                possibleNewBuildingLines.get(0).remove();
                possibleNewBuildingLines.remove(0);
            }
            return;
        }

        while(possibleNewBuildingLines.size() > buildings.size()) {
            possibleNewBuildingLines.get(0).remove();
            possibleNewBuildingLines.remove(0);
        }

        // Every line starts at the camera target and ends at a building's position.
        LatLng middle = googleMap.getCameraPosition().target;

        for(int i = 0; i < possibleNewBuildingLines.size(); i++) {
            ArrayList<LatLng> points = new ArrayList<>();
            points.add(middle);
            points.add(buildings.get(i).b.getPosition());

            possibleNewBuildingLines.get(i).setPoints(points);
        }

        if (possibleNewBuildingLines.size() < buildings.size()) {
            for(int i = possibleNewBuildingLines.size(); i < buildings.size(); i++) {
                possibleNewBuildingLines.add(
                        googleMap.addPolyline(new PolylineOptions()
                                .add(middle, buildings.get(i).b.getPosition())
                                .width(5f)
                                .color(0x33000000)));
            }
        }

    }

    /**
     * On even ticks the preview lines are dark (0xcc alpha), unread tutorials use the normal
     * background, and the start marker is invisible. Odd ticks draw the light lines, the unread
     * background and the visible marker, so each blinks once per second.
     */
    void updateAnimations(int c) {
        if (possibleNewConnectionLines != null) {
            for(Polyline possibleNewConnectionLine : possibleNewConnectionLines) {
                possibleNewConnectionLine.setColor(c % 2 == 0 ? 0xcc000000 : 0x33000000);
            }
        }
        if (possibleNewBuildingLines != null) {
            for(Polyline possibleNewBuildingLine : possibleNewBuildingLines) {
                possibleNewBuildingLine.setColor(c % 2 == 0 ? 0xcc000000 : 0x33000000);
            }
        }

        if (tutorialBox != null && tutorialBox.getChildCount() > 0) {

            for(int i = 0; i < tutorialBox.getChildCount(); i++) {
                View v = tutorialBox.getChildAt(i);
                if (v.getTag() != null && v.getTag().equals(UNREAD)) {

                    v.setBackgroundResource(c % 2 == 0 ?
                            R.drawable.tutorial_small_background :
                            R.drawable.tutorial_small_background_unread);
                }
            }
        }

        if (connectingFrom != null) {
            connectingFrom.setAlpha(c % 2 == 0 ?
                    0.0f :
                    1.0f);
        }
    }

    void setupLocationHandling() {
        // The callback drops mocked fixes and passes accepted ones to LocationSingleton. From
        // there the LiveData observer in onCreateView reaches onLocationChanged.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // ignore mocked locations
                if (Build.VERSION.SDK_INT >= 18) {
                    if (locationResult != null && locationResult.getLastLocation().isFromMockProvider()) {
                        return;
                    }
                } else {
                    if (!Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")) {
                        return;
                    }
                }

                if (locationResult != null) {
                    LocationSingleton.getInstance().setLocation(locationResult.getLastLocation());
                }
            }
        };

        // A high-accuracy request with the interval constants above.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Updates are delivered on the calling thread's looper, which is the main thread from
     * onResume. Without permission the request throws a SecurityException, which is ignored.
     * onResume then calls checkLocationPermissions to ask for access.
     */
    void startLocationUpdates() {
        try {
            mFusedLocationClient.requestLocationUpdates(
                    mLocationRequest, mLocationCallback, Looper.myLooper());

        } catch (SecurityException se) {
        }
    }

    /**
     * A SecurityException on removal is reported to Crashlytics. If reporting fails, that failure
     * is ignored too.
     */
    void stopLocationUpdates() {
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException se) {
            try {
                FirebaseCrashlytics.getInstance().recordException(se);
            } catch (Exception ce) {

            }
        }
    }

    /**
     * Every marker is removed and one is drawn for each queued build action. Without the map it
     * waits for onMapReady; it needs a game, which is not checked before use.
     */
    void updatePendingBuildings() {
        if (googleMap == null)
            return;
        // The pending list comes from the network queue, so the markers reflect actions not yet
        // confirmed.
        BBNetwork network = BBNetwork.getInstance(getContext());

        ArrayList<BaseAction> pendingList = network.getPending();

        for(Marker marker : buildingGrounds)
            marker.remove();
        buildingGrounds.clear();

        // Only PlayBuildAction entries get a marker. Other queued actions are skipped.
        for(BaseAction action : pendingList) {
            if (action instanceof PlayBuildAction) {
                PlayBuildAction buildAction = (PlayBuildAction)action;
                int x = buildAction.getX();
                int y = buildAction.getY();

                // The action's x and y are offsets moved from the game's current center by
                // GeoUtil.getMovedLatLng.
                LatLng pos = GeoUtil.getMovedLatLng(mapViewModel.getGame().getCurrentCenter(), x, y);
                if (cachedBuildingGroundImage == null)
                    cachedBuildingGroundImage = ImageUtil.vectorToBitmap(getContext(), R.drawable.add_building);

                Marker marker = googleMap.addMarker(
                        new MarkerOptions()
                                .position(pos)
                                .icon(BitmapDescriptorFactory.fromBitmap(cachedBuildingGroundImage)));
                buildingGrounds.add(marker);
            }
        }

    }
}
