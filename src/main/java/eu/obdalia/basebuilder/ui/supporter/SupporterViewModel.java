/*
 * Gives the supporter dialog read access to billing SKU details, the Google sign-in state and the
 * current user's supporter end time, and forwards purchases to BBBilling. It keeps no state of its
 * own; each getter reads again from application-wide singletons, so results follow the latest
 * billing and user data.
 */
package eu.obdalia.basebuilder.ui.supporter;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.data.User;
import eu.obdalia.basebuilder.util.BBBilling;

import java.util.List;

public class SupporterViewModel extends AndroidViewModel {

    /**
     * Both references are taken from the singletons when the ViewModel is constructed.
     */
    BBBilling billing = BBApplication.getInstance().getBilling();
    DataManager dataManager = DataManager.getInstance();

    public SupporterViewModel(@NonNull Application application) {
        super(application);
    }

    LiveData<List<SkuDetails>> getInAppSkuDetails() {
        return billing.getInAppSkuDetails();
    }

    /**
     * Linear search of the current list by SKU id; returns null while the list is not yet loaded
     * or when no entry matches.
     */
    SkuDetails getInAppSkuDetails(String sku) {
        List<SkuDetails> skuDetailsList = getInAppSkuDetails().getValue();
        if (skuDetailsList == null) {
            return null;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    void launchBillingFlow(Activity activity, String sku) {
        // Passes whatever the lookup returns, null included; the dialog enables its buttons only
        // when that same lookup is non-null.
        billing.launchBillingFlow(activity, getInAppSkuDetails(sku));

    }

    /** @return True if a Google account is signed in */
    boolean hasSelectedAccount() {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(BBApplication.getInstance());
        return googleSignInAccount != null;
    }

    /** @return  The email of the signed in account, or if no account is signed in, a string prompting to sign in */
    String getSignedInAsEmail() {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(BBApplication.getInstance());
        if (googleSignInAccount == null) {
            return "(need to sign first)";
        }
        return googleSignInAccount.getEmail();
    }

    /** @return  The time in millis that the current user is a supporter until, or 0 if unknown */
    long getSupporterUntil() {
        // Returns 0 when signed out or when DataManager has no record for the current user, and
        // the dialog shows that as not a supporter.
        if (!hasSelectedAccount()) {
            return 0;
        }
        User user = dataManager.getMe(getApplication());
        if (user == null) {
            return 0;
        }
        return user.getSupporterUntil();
    }

    LiveData<Long> getUsersUpdated() {
        return dataManager.getUsersUpdated();
    }

}
