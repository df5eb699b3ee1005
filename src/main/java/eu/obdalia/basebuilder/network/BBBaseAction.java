/*
 * Reads the server's reply status for every game action and turns it into a message for the user.
 * getResultStatus reads the integer "r" from the inherited result object and is the single source
 * used by wasSuccessful and getFailedMessage. toShortMessage combines these with the subclass's
 * getText to build a short message on success or a long, highlighted one on failure. Subclasses
 * supply getUrlPart, which BBNetwork appends to the server base address.
 */
package eu.obdalia.basebuilder.network;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.networkbase.BaseAction;

import org.json.JSONException;

public abstract class BBBaseAction extends BaseAction {

    public boolean wasSuccessful() {
        return getResultStatus() == BBNetwork.AR_DONE;
    }

    /**
     * Looks up AR_MESSAGE by status index. Returns "No reply" when no reply exists. A code past
     * the array end, e.g. 15, gives "Unknown:15".
     */
    public CharSequence getFailedMessage() {
        int status = getResultStatus();
        if (status < 0)
            return "No reply";
        if (status >= BBNetwork.AR_MESSAGE.length)
            return "Unknown:" + status;
        return BBNetwork.AR_MESSAGE[status];
    }

    /**
     * Yields -1 when no result is stored, 0 when the reply has no readable integer "r", and
     * otherwise the raw code, where 1 means done. The Crashlytics call sits in its own try, so a
     * failure while reporting still returns 0 instead of throwing.
     */
    private int getResultStatus() {
        if (result == null)
            return BBNetwork.AR_NOT_HANDLED;
        try {
            return result.getInt("r");
        } catch (JSONException e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e1) {
            }
            return BBNetwork.AR_NO_CODE;
        }
    }

    public abstract String getUrlPart();

    public DataManager.Message toShortMessage(Context context) {
        if (wasSuccessful()) {
            return new DataManager.Message(getDoneMessage(), Snackbar.LENGTH_SHORT);
        }

        // The "FAILED" prefix and the reason each get their own colour span, and the action text
        // between them stays plain. For example, a build refused with code 4 reads "FAILED: Build
        // a building: Not enough resources".
        SpannableStringBuilder sb = new SpannableStringBuilder("FAILED");
        sb.setSpan(new ForegroundColorSpan(0xFFFF9999), 0, sb.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append(": ").append(getText()).append(": ");
        int reasonStart = sb.length();
        sb.append(getFailedMessage());
        sb.setSpan(new ForegroundColorSpan(0xFFFF9999), reasonStart, sb.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        return new DataManager.Message(sb, Snackbar.LENGTH_LONG);
    }

    CharSequence getDoneMessage() {
        return "DONE: " + getText();
    }
}
