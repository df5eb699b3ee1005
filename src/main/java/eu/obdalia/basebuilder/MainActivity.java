/*
 * Hosts the game's single-activity UI: it sets up the navigation host, applies the stored screen
 * orientation, wires the menu icons to global navigation actions, and shows DataManager's queued
 * messages one Snackbar at a time. It observes BBNetwork, so that actions waiting for sign-in
 * start the Google sign-in flow through MainViewModel and a recorded failure opens the fail
 * dialog. The sign-in result returns through onActivityResult. There the account is stored in the
 * view model, the FCM token and a SafetyNet device check may be queued as network actions, and
 * then the waiting actions are retried. Each resume hides the action bar, refreshes the rules file
 * if the last download is over an hour old, and resumes billing.
 */
package eu.obdalia.basebuilder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.JsonReader;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.GameRules;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.DeviceCheckAction;
import eu.obdalia.basebuilder.network.DeviceSetFCMTokenAction;
import eu.obdalia.lib.preferences.Preferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    NavController navController;
    /**
     * Scoped to this activity, so the same instance and its account LiveData outlive a recreation
     * such as a rotation.
     */
    MainViewModel mainViewModel;

    /**
     * The Snackbar now showing from the message queue; while it is non-null no other queued
     * message is shown, and only its dismissal callback sets it back to null.
     */
    Snackbar visibleSnackBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Check rules first time
        GameRules.getInstance();

        // Apply the screen orientation chosen in the settings
        int requestedOrientation = Preferences.getIntUserPreference(this, Constants.PREF_UI, Constants.SCREEN_ORIENTATION, Constants.ROTATION_VALUES[0]);
        // Compares first so an orientation already in effect is not requested again; any exception
        // from setRequestedOrientation is swallowed so startup carries on.
        if(getRequestedOrientation() != requestedOrientation) {
            try {
                setRequestedOrientation(requestedOrientation);
            } catch (Exception e) {}
        }

        setContentView(R.layout.main_activity);
        // The cast assumes the layout's nav_host_fragment is a NavHostFragment; navController must
        // be set here, before the observers below that navigate with it.
        NavHostFragment hostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = hostFragment.getNavController();



        BBNetwork network = BBNetwork.getInstance(getApplicationContext());
        network.getAwaitingSignInUpdated().observe(this, v -> {
            // Show that we are communicating and start the sign in
            Snackbar.make(
                    findViewById(R.id.nav_host_fragment),
                    BBApplication.getInstance().getLocalizedString(R.string.networkCommunicating),
                    Snackbar.LENGTH_SHORT
            ).show();
            // Starts the sign-in screen; its result arrives in onActivityResult under
            // INTENT_SIGN_IN, and that path ends by retrying the actions that were waiting.
            mainViewModel.signIn(this);
        });
        // ERROR
        network.getFailedUpdated().observe(this, v -> {
            // The failure signal can fire when no failure is pending, so the dialog opens only if
            // BBNetwork still holds a first failed action.
            if(network.getFirstFailed() != null) {
                navController.navigate(R.id.action_global_failDialog);
            }
        });


        // The menu object is not stored; its click listeners keep it reachable.
        new BBMenu(findViewById(R.id.main_menu));

        // Each new message tries to start the queue; if a Snackbar is already visible the call
        // returns at once and the message waits for the dismissal chain.
        DataManager.getInstance().getMessageAdded().observe(this, v -> handleMessagesInQueue());
    }


    private void navigateTo(int action) {
        // Menu actions run only from the main or maps fragment, so a tap while a dialog or another
        // screen is current does nothing and dialogs are never stacked from the menu.
        int current = navController.getCurrentDestination().getId();
        if(current == R.id.mainFragment || current == R.id.mapsFragment) {
            navController.navigate(action);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Silently restores the remembered account on each start; with none it passes null, which
        // through setUserAccount clears user-specific data.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        mainViewModel.setUserAccount(account);
    }

    // Return the view of the currently visible dialog that has a view,
    // even nested views because SnackBar doesn't work if we are in a fragment that is in a parent fragment
    View findVisibleDialogViewFragment(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        // Depth-first over the fragment tree: the first DialogFragment with a view wins, and the
        // children of a fragment are searched only if it is added. The result is null if none is
        // found.
        for (Fragment child : fragments) {
            if(child instanceof DialogFragment && child.getView() != null) {
                return child.getView();
            } else if(child.isAdded() == true) {
                View result = findVisibleDialogViewFragment(child.getChildFragmentManager());
                if(result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * A message leaves DataManager only when its Snackbar is dismissed, so getFirstMessage keeps
     * returning it until then; the dismissal callback calls this method again, which drains the
     * queue in order, one Snackbar at a time.
     */
    void handleMessagesInQueue() {
        // Only allow one
        if(visibleSnackBar != null) { return; }

        // Check if there is a message to show
        DataManager.Message message = DataManager.getInstance().getFirstMessage();
        if(message == null) { return; }

        // find view to use for showing
        View containerView = findViewById(android.R.id.content);
        // Visible dialogs override the other view
        View dialogView = findVisibleDialogViewFragment(getSupportFragmentManager());
        // Anchoring to the dialog's view keeps the Snackbar visible above the dialog instead of
        // hidden behind it.
        if(dialogView != null) {
            containerView = dialogView;
        }

        visibleSnackBar = Snackbar.make(containerView, message.message, message.length);
        visibleSnackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                // The message is removed and the field cleared before the recursive call, so the
                // next call fetches the following message rather than returning early or showing
                // this one again.
                DataManager.getInstance().removeMessage(message);
                visibleSnackBar = null;
                // Check if we should show another message
                handleMessagesInQueue();
            }
        });
        // An indefinite message only goes away through its OK action, which needs a listener to show
        if (message.length == Snackbar.LENGTH_INDEFINITE) {
            visibleSnackBar.setAction(BBApplication.getInstance().getLocalizedString(R.string.dialogOk), v -> { });
        }
        visibleSnackBar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.INTENT_ENABLE_POSITIONING) {
            // Only the first permission's result is checked. On denial, an indefinite Snackbar
            // offers a button that opens this app's system settings page.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // If request is cancelled, the result arrays are empty.
                Snackbar.make(
                        findViewById(R.id.nav_host_fragment),
                        BBApplication.getInstance().getLocalizedString(R.string.locPermWasDenied),
                        Snackbar.LENGTH_INDEFINITE
                )
                        .setAction(BBApplication.getInstance().getLocalizedString(R.string.locPermOpenSettings), view -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Builds a "package:<name>" URI so the details screen opens for this
                            // application.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // NEW_TASK starts the settings screen in its own task, apart from the
                            // game's back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hide action bar
        ActionBar ab = getSupportActionBar();
        ab.hide();

        fetchGameSettingsIfNeeded();


        // Billing is told of every resume so it can refresh its state while the activity is in
        // front.
        BBApplication.getInstance().getBilling().onResume();
    }

    /**
     * The download timestamp is written only after a response has parsed and been saved, so a
     * network, parse or write failure causes another attempt on the next resume. Example: last
     * fetch at T; a resume at T+59 min skips and one at T+61 min fetches. On first run the default
     * of 0 always fetches.
     */
    void fetchGameSettingsIfNeeded() {
        // Fetch updated rules
        long lastFetch = Preferences.getLongUserPreference(this, Constants.PREF_DEVICE, Constants.DEVICE_RULES_DOWNLOAD, 0);
        if(System.currentTimeMillis() > lastFetch + (60 * 60 * 1000)) {
            // 1 hour

            // Read from network
            StringRequest stringRequest = new StringRequest(StringRequest.Method.GET,
                    Preferences.getStringUserPreference(this, Constants.PREF_SETTINGS, Constants.RULES_URL, "https://game-config.example/bb/config/gamerules.json"),
                    response -> {
                        // Parse
                        GameRules gameRules = null;
                        // The response is parsed before anything is written, so invalid JSON
                        // leaves both the saved file and the in-memory rules as they were.
                        JsonReader reader = new JsonReader(new StringReader(response));
                        try {
                            gameRules = new GameRules(reader);
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        if(gameRules != null) {
                            // MODE_PRIVATE replaces any earlier rules file. The timestamp and the
                            // in-memory instance change only if this write does not throw.
                            try (FileOutputStream outputStream = getApplicationContext().openFileOutput(Constants.FILE_GAMERULES, Context.MODE_PRIVATE)) {
                                outputStream.write(response.getBytes("UTF-8"));
                                // When saved, register that we can use it
                                Preferences.setLongUserPreference(this, Constants.PREF_DEVICE, Constants.DEVICE_RULES_DOWNLOAD, System.currentTimeMillis());
                                // Update the in memory data
                                GameRules.setInstance(gameRules);
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }, error -> {
                // A request error is only recorded; the timestamp stays old, so the fetch is
                // retried on the next resume.
                FirebaseCrashlytics.getInstance().recordException(error);
            });
            // Add the request to the RequestQueue.
            BBNetwork.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request code is handled; other results are ignored after the superclass
        // sees them.
        switch (requestCode) {
            case Constants.INTENT_SIGN_IN:
                // The Task returned from this call is always completed, no need to attach a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. On success the order is: store the
     * account, which queues loading it; queue the FCM token and device check if they are due; and
     * only then retry the actions that waited for sign-in.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            mainViewModel.setUserAccount(account);
            if(account != null) {
                this.sendFcmIdIfNeeded(false);
            }
            this.checkDeviceIfNeeded(false);

            // Retry the actions that waited for the sign in
            BBNetwork.getInstance(getApplicationContext()).retryAwaitingSignIn();

        } catch (ApiException e) {
			// Reporting is guarded so that a failure in Crashlytics cannot prevent the signed-out
			// state below from being set.
			try {
				FirebaseCrashlytics.getInstance().recordException(e);
			} catch (Exception fbException) {
				// Don't bother
			}

            // Signed out, show unauthenticated UI.
            mainViewModel.setUserAccount(null);
        }
    }


    /**
     * 86400000 ms is 24 hours; force skips the check. The sent time is saved only after a token is
     * obtained and its action queued, so if the token fails the send is tried again at the next
     * sign-in. Example: sent at T, a sign-in at T+23 h does nothing and one at T+25 h resends.
     */
    void sendFcmIdIfNeeded(boolean force) {
        SharedPreferences preferences = getSharedPreferences(Constants.PREF_DEVICE, Context.MODE_PRIVATE);
        long sent = preferences.getLong(Constants.DEVICE_FCM_SENT, 0);
        if(force || System.currentTimeMillis() > sent + 86400000L) {
            // resend every day
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        if(token != null) {
                            // Send once
                            BBNetwork.getInstance(getApplication()).addAction(new DeviceSetFCMTokenAction(token));
                            preferences.edit().putLong(Constants.DEVICE_FCM_SENT, System.currentTimeMillis()).apply();
                        }
                    });
        }
    }

    /**
     * 172800000 ms is 48 hours; force skips the check. The timestamp is saved before attestation
     * starts, so an attempt counts even when it fails. Every path, success or failure, queues one
     * DeviceCheckAction carrying the same time value, with either the JWS result or an error
     * string.
     */
    void checkDeviceIfNeeded(boolean force) {
        SharedPreferences preferences = getSharedPreferences(Constants.PREF_DEVICE, Context.MODE_PRIVATE);
        long sent = preferences.getLong(Constants.DEVICE_CHECK, 0);
        if(force || System.currentTimeMillis() > sent + 172800000L) {
            // resend every two days
            preferences.edit().putLong(Constants.DEVICE_CHECK, System.currentTimeMillis()).apply();

            // The nonce must not be constant or reused,
            // so use both time and installation id
            long time = System.currentTimeMillis() / 1000;

            try {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {

                    String apiKey = getString(R.string.google_api_key);

                    // The nonce is the installation key, a space and the current time in seconds;
                    // that time value is also sent with each result, pairing it with its nonce.
                    byte[] nonce = (Preferences.getInstallationKey(getApplicationContext(), Constants.PREF_DEVICE, Constants.DEVICE_KEY) + " " + time)
                            .getBytes();
                    SafetyNet.getClient(this).attest(nonce, apiKey)
                            .addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                                @Override
                                public void onSuccess(SafetyNetApi.AttestationResponse response) {
                                    // Indicates communication with the service was successful.
                                    BBNetwork.getInstance(getApplicationContext()).addAction(new DeviceCheckAction(time, response.getJwsResult()));
                                }
                            })
                            .addOnFailureListener(this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // An error occurred while communicating with the service.
                                    if (e instanceof ApiException) {
                                        // An error with the Google Play Services API contains some
                                        // additional details.
                                        ApiException apiException = (ApiException) e;
                                        // The status code is appended to the prefix, e.g. code 7
                                        // gives "ERROR:A7|" followed by the flattened stack trace.
                                        BBNetwork.getInstance(getApplicationContext()).addAction(new DeviceCheckAction(time, getErrorToString("ERROR:A" + apiException.getStatusCode(), apiException)));
                                    } else {
                                        // A different, unknown type of error occurred.
                                        BBNetwork.getInstance(getApplicationContext()).addAction(new DeviceCheckAction(time, getErrorToString("ERROR:B", e)));
                                    }
                                }
                            });
                } else {
                    // No attestation is possible without Play services, so a fixed marker is sent
                    // instead of a result.
                    BBNetwork.getInstance(getApplicationContext()).addAction(new DeviceCheckAction(time, "FAIL:PLAYSERVICES"));
                }
            } catch (Exception e) {
                // Catches anything thrown while starting the check, such as building the nonce or
                // getting the client.
                BBNetwork.getInstance(getApplicationContext()).addAction(new DeviceCheckAction(time, getErrorToString("ERROR:C", e)));
            }
        }
    }

    /**
     * Flattens a stack trace to one line by replacing each newline with "|", e.g. prefix "ERROR:B"
     * and trace "X\n\tat Y\n" give "ERROR:B|X|\tat Y|".
     */
    private String getErrorToString(String prefix, Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String trace = writer.toString().replace("\n", "|");
        return prefix + "|" + trace;
    }

    /**
     * Looks up the six menu icons under rootView and routes each click to its global action
     * through navigateTo; it holds no state besides these view references.
     */
    class BBMenu {
        View rootView;
        ImageView chatView;
        ImageView hofView;
        ImageView settingView;
        ImageView supporterView;
        ImageView accountView;
        ImageView infoView;

        public BBMenu(View rootView) {
            this.rootView = rootView;

            this.hofView = rootView.findViewById(R.id.menuHof);
            this.chatView = rootView.findViewById(R.id.menuChat);
            this.supporterView = rootView.findViewById(R.id.menuSupporter);
            this.settingView = rootView.findViewById(R.id.menuSettings);

            this.accountView = rootView.findViewById(R.id.menuAccount);
            this.infoView = rootView.findViewById(R.id.menuInfo);

            this.hofView.setOnClickListener(v -> {
                MainActivity.this.navigateTo(R.id.action_global_hallOfFameFragment);
            });
            this.chatView.setOnClickListener(v -> {
                MainActivity.this.navigateTo(R.id.action_global_chatDialog);
            });
            this.settingView.setOnClickListener(v -> {
                MainActivity.this.navigateTo(R.id.action_global_settingsDialog);
            });
            this.supporterView.setOnClickListener(v -> {
                MainActivity.this.navigateTo(R.id.action_global_supporterDialog);
            });
            this.accountView.setOnClickListener(v -> {
                MainActivity.this.navigateTo(R.id.action_global_accountDialog);
            });
            this.infoView.setOnClickListener(v -> {
                MainActivity.this.navigateTo(R.id.action_global_infoDialog);
            });


        }

    }


}
