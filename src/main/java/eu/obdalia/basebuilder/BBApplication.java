/*
 * Application object that exposes itself statically, serves strings from resources localized to
 * the language saved in settings, and creates one billing helper on demand. The language is stored
 * under LANGUAGE in PREF_SETTINGS. setSelectedLang saves it, drops the cached Resources so the
 * next lookup rebuilds them, and posts the new value to a LiveData that screens can observe.
 */
package eu.obdalia.basebuilder;

import static eu.obdalia.basebuilder.Constants.LANGUAGE;
import static eu.obdalia.basebuilder.Constants.PREF_SETTINGS;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import eu.obdalia.basebuilder.util.BBBilling;
import eu.obdalia.lib.preferences.Preferences;

import java.util.Locale;

public class BBApplication extends Application {
    private static volatile BBApplication INSTANCE;

    private volatile Resources res = null;

    private BBBilling billing = null;

    public BBApplication() {
        // The constructor publishes the instance; until the Application is created, getInstance
        // returns null.
        INSTANCE = this;
    }

    public static BBApplication getInstance() {
        return INSTANCE;
    }

    public void resetLanguageSetting() {
        res = null;
    }

    MutableLiveData<String> selectedLanguageTrigger = new MutableLiveData<>();

    public String getSelectedLang() {
        return Preferences.getStringUserPreference(this, PREF_SETTINGS, LANGUAGE, null);
    }

    public void setSelectedLang(String selectedLang) {
        Preferences.setStringUserPreference(this, PREF_SETTINGS, LANGUAGE, selectedLang, false);
        resetLanguageSetting();
        // postValue delivers on the main thread, so the language can be changed from any thread.
        selectedLanguageTrigger.postValue(selectedLang);
    }

    private Resources initializeResources() {
        String selectedLang = getSelectedLang();
        // With no saved language, the default Resources follow the device locale.
        if (selectedLang == null)
            return getResources();
        // Below API 17 the saved language is ignored and the default resources are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration conf = new Configuration(getResources().getConfiguration());
            // The saved value is a bare language code such as "sv".
            conf.setLocale(new Locale(selectedLang));
            return createConfigurationContext(conf).getResources();
        } else
            return getResources();
    }

    private Resources getLocalizedResources() {
        // Read once: another thread may reset the field when the language changes
        Resources r = res;
        if (r == null) {
            // Two threads that both see null each build Resources, and the later write stays in
            // the field.
            res = r = initializeResources();
        }
        return r;
    }

    public String getLocalizedString(int resId) {
        return getLocalizedResources().getString(resId);
    }

    public String getLocalizedString(int resId, Object... formatArgs) {
        return getLocalizedResources().getString(resId, formatArgs);
    }

    public String[] getLocalizedStringArray(int resId) {
        return getLocalizedResources().getStringArray(resId);
    }

    public LiveData<String> getSelectedLanguageTrigger() {
        return selectedLanguageTrigger;
    }

    public BBBilling getBilling() {
        // Created on the first call and reused after that.
        if (billing == null) {
            billing = new BBBilling(this);
        }
        return billing;
    }

}
