/*
 * Static helpers that start screens or outside apps from a Context. Most methods hand an intent
 * built by an activity's createIntent to startActivity. The tutorial opener falls back from the
 * YouTube app to a web browser and then to a toast. Sharing sends a text whose link comes from the
 * update notifier when it reports a newer app, and otherwise is the store listing for this
 * package.
 */
package valnonix.apps.vd.helpers;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import valnonix.apps.intent.IntentHelper;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.activity.adblock.AdBlockErrorActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsForFiltersActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsForWhiteListActivity;
import valnonix.apps.vd.notification.NewVersionNotifier;

public class IntentLauncher {

    /**
     * Each IntentHelper call reports whether something opened, so the next fallback runs only when
     * the previous one fails; the toast shows only when neither the YouTube app nor a browser
     * handled the tutorial.
     */
    public static void openVideoApp(final Context activity) {
        boolean opened = IntentHelper.openYouTube(activity, YoutubeTutorial.getTutorialVideoId());

        if (opened) {
            return;
        }

        opened = IntentHelper.openWebBrowser(activity, YoutubeTutorial.getTutorialUrl());

        if (opened) {
            return;
        }

        Toast.makeText(activity, R.string.youtubeAppNotFound, Toast.LENGTH_SHORT).show();
    }

    /**
     * The chooser title, share text and link are passed as separate arguments; the link comes from
     * getShareUrl.
     */
    public static void shareApp(final Context activity) {
        IntentHelper.shareWithChooser(activity, activity.getString(R.string.initEntryAppShare),
                activity.getString(R.string.applicationShareText), getShareUrl(activity));
    }

    /**
     * A fresh notifier is built on each call, and its newer-app link takes priority over this
     * app's own store page.
     */
    private static String getShareUrl(Context activity) {
        NewVersionNotifier updateChecker = new NewVersionNotifier(activity);

        if (updateChecker.hasNewApp()) {
            return updateChecker.getNewAppUrl();
        } else {
            // The store link is derived from this app's package name, so it follows the installed
            // package.
            return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        }
    }

    public static void openSettings(Context context) {
        context.startActivity(SettingsActivity.createIntent(context));
    }

    public static void openAdBlockError(Context context, Intent retryIntent) {
        context.startActivity(AdBlockErrorActivity.createIntent(context, retryIntent));
    }

    public static void openAdBlockSettings(Context context, String pageUrl) {
        context.startActivity(AdBlockSettingsActivity.createIntent(context, pageUrl));
    }

    public static void openAdBlockWhiteList(Context context, String webPageHost) {
        context.startActivity(AdBlockSettingsForWhiteListActivity.createIntent(context, webPageHost));
    }

    public static void openAdBlockFilters(Context context) {
        context.startActivity(AdBlockSettingsForFiltersActivity.createIntent(context));
    }
}
