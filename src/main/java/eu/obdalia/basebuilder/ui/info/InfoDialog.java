/*
 * Builds an informational dialog by inflating its layout and filling every text view from
 * BBApplication's localized strings. The installed version is read from the package manager, and
 * the link buttons pass fixed web addresses to openLink. openLink fires an ACTION_VIEW intent and,
 * when the device cannot handle it, posts a message through DataManager instead of letting the
 * click fail. The close button pops the navigation back stack, which dismisses the dialog.
 */
package eu.obdalia.basebuilder.ui.info;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;
import eu.obdalia.basebuilder.data.DataManager;
import eu.obdalia.basebuilder.ui.BBDialog;

public class InfoDialog extends BBDialog {

    private InfoViewModel infoViewModel;
    /**
     * Resolved at the top of onCreateView, before the click listeners that use it to pop this
     * dialog off the back stack are attached.
     */
    NavController navController;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        infoViewModel = new ViewModelProvider(this).get(InfoViewModel.class);
        navController = NavHostFragment.findNavController(this);
        BBApplication application = BBApplication.getInstance();

        View root = inflater.inflate(R.layout.dialog_info, container, false);
        TextView infoVersion = root.findViewById(R.id.infoVersionText);
        try {
            // Reads this app's own package info to build the version line. The name lookup can
            // throw NameNotFoundException, which the catch below handles with a fallback text. For
            // example, versionName 1.4 and versionCode 14 produce the localized label followed by
            // ": 1.4 (14)".
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            StringBuilder versionMessage = new StringBuilder(application.getLocalizedString(R.string.infoVersion));
            versionMessage.append(": ").append(packageInfo.versionName).append(" (").append(packageInfo.versionCode).append(")");
            infoVersion.setText(versionMessage);
        } catch (PackageManager.NameNotFoundException e) {
            // Shown in place of the version line when the package lookup fails, so the dialog
            // still opens.
            infoVersion.setText(application.getLocalizedString(R.string.infoVersionError));
        }

        ((TextView) root.findViewById(R.id.infoTitle)).setText(application.getLocalizedString(R.string.infoTitle));
        ((TextView) root.findViewById(R.id.infoLinksTitle)).setText(application.getLocalizedString(R.string.infoLinksTitle));
        ((TextView) root.findViewById(R.id.infoWebButton)).setText(application.getLocalizedString(R.string.infoWebButton));
        ((TextView) root.findViewById(R.id.infoWebInfo)).setText(application.getLocalizedString(R.string.infoWebInfo));
        ((TextView) root.findViewById(R.id.infoDiscordButton)).setText(application.getLocalizedString(R.string.infoDiscordButton));
        ((TextView) root.findViewById(R.id.infoDiscordInfo)).setText(application.getLocalizedString(R.string.infoDiscordInfo));
        ((TextView) root.findViewById(R.id.infoWikiButton)).setText(application.getLocalizedString(R.string.infoWikiButton));
        ((TextView) root.findViewById(R.id.infoWikiInfo)).setText(application.getLocalizedString(R.string.infoWikiInfo));
        ((TextView) root.findViewById(R.id.infoTranslateButton)).setText(application.getLocalizedString(R.string.infoTranslateButton));
        ((TextView) root.findViewById(R.id.infoTranslateInfo)).setText(application.getLocalizedString(R.string.infoTranslateInfo));

        ((TextView) root.findViewById(R.id.infoAboutTitle)).setText(application.getLocalizedString(R.string.infoAboutTitle));
        ((TextView) root.findViewById(R.id.infoAboutInfo1)).setText(application.getLocalizedString(R.string.infoAboutInfo1));
        ((TextView) root.findViewById(R.id.infoAboutInfo2)).setText(application.getLocalizedString(R.string.infoAboutInfo2));
        ((TextView) root.findViewById(R.id.infoAboutInfo3)).setText(application.getLocalizedString(R.string.infoAboutInfo3));
        ((TextView) root.findViewById(R.id.infoAttributionTitle)).setText(application.getLocalizedString(R.string.infoAttributionTitle));
        ((TextView) root.findViewById(R.id.infoAttributionInfo)).setText(application.getLocalizedString(R.string.infoAttributionInfo));

        ((TextView) root.findViewById(R.id.infoClose)).setText(application.getLocalizedString(R.string.dialogClose));

        // Popping the back stack closes this dialog, using the NavController found at the start of
        // onCreateView.
        root.findViewById(R.id.infoClose).setOnClickListener(v -> navController.popBackStack());
        // Each link button goes through openLink, so a device with no handler for the address gets
        // a message instead of an exception thrown out of the click handler.
        root.findViewById(R.id.infoWebButton).setOnClickListener(v -> openLink("https://game-site.example/vassals/"));
        root.findViewById(R.id.infoDiscordButton).setOnClickListener(v -> openLink("http://www.discord.gg/invite/nYFcxZM"));
        root.findViewById(R.id.infoWikiButton).setOnClickListener(v -> openLink("https://vassals.miraheze.org/wiki/"));
        root.findViewById(R.id.infoTranslateButton).setOnClickListener(v -> openLink("https://game-site.example/va-tr/"));


        return root;
    }
    /**
     * Wraps the address in an ACTION_VIEW intent. startActivity throws if no installed activity
     * can take it, and the catch turns any exception into a DataManager message that includes the
     * address.
     */
    void openLink(String addr) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addr));
        try {
            startActivity(intent);
        } catch (Exception e) {
            DataManager.getInstance().addMessage(new DataManager.Message("Your device could not handle web page link: "+addr + ", that is a bit odd.", 0));
        }
    }

    /**
     * Hook declared by BBDialog. This dialog supplies its own style resource, whereas
     * GameDetailsDialog returns 0.
     */
    @Override
    protected int getWindowAnimationStyle() {
        return R.style.DialogFromInfoButtonAnimation;
    }
}
