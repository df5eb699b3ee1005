/*
 * Holds the signed-in Google account as LiveData, together with the sign-in client built for this
 * app. Setting the account either queues loading the player's account from the server or clears
 * user-specific data in both DataManager and BBNetwork. signIn opens the sign-in screen;
 * MainActivity receives its result under INTENT_SIGN_IN and passes the account back through
 * setUserAccount. signOut returns to the same path with null once the client finishes.
 */
package eu.obdalia.basebuilder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.network.BBNetwork;
import eu.obdalia.basebuilder.network.LoadMyAccountAction;

public class MainViewModel extends AndroidViewModel {

    MutableLiveData<GoogleSignInAccount> userAccount = new MutableLiveData<>();
    /**
     * Built once per view model, so every sign-in and sign-out uses the same options.
     */
    GoogleSignInClient mGoogleSignInClient;


    public MainViewModel(@NonNull Application application) {
        super(application);


        // Build a GoogleSignInClient requesting email, server auth code and id token.
        mGoogleSignInClient = GoogleSignIn.getClient(application,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestServerAuthCode("YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com", false)
                        .requestIdToken("YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com")
                        .build());
    }





    public LiveData<GoogleSignInAccount> getUserAccount() {
        return userAccount;
    }
    public void setUserAccount(GoogleSignInAccount account) {
        // setValue must run on the main thread. Observers see the new account before any network
        // action is queued.
        this.userAccount.setValue(account);

        // Null arrives on sign-out, on a failed sign-in and on a start with no remembered account,
        // and each of these clears the data held for the previous user.
        if(account != null) {
            // Use the account
            BBNetwork.getInstance(getApplication()).addAction(new LoadMyAccountAction());
        } else {
			// Clear the old data
			DataManager.getInstance().resetUserSpecificData();
			BBNetwork.getInstance(getApplication()).resetUserSpecificData();
        }
    }


    public void signIn(Activity activity) {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, Constants.INTENT_SIGN_IN);
    }

    public void signOut() {
        // The account is cleared when the sign-out task completes, whether or not it succeeded.
        mGoogleSignInClient.signOut().addOnCompleteListener(task -> setUserAccount(null));
    }
}
