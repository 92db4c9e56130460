/*
 * Holds the tutorial video id and its short url, and recognizes that url by exact string match.
 * markShown records in a private preferences file named AppTutorial that the tutorial was shown.
 */
package valnonix.apps.vd.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import valnonix.apps.vd.application.MyApplication;

public class YoutubeTutorial {

    private static final String TUTORIAL_VIDEO_ID = "S5cR-Wy-f_A";
    private static final String TUTORIAL_VIDEO_URL = "http://youtu.be/" + TUTORIAL_VIDEO_ID;
    /**
     * The flag that markShown sets. It is package-private, so code in this package can read it
     * under the same key.
     */
    static final String NEW_APP_URL_KEY = "NEW_APP_URL_KEY";

    public static boolean isTutorialUrl(String url) {
        // Exact match only: an https form, or a url with extra query parameters, does not count.
        return TUTORIAL_VIDEO_URL.equals(url);
    }

    public static void markShown() {
        // apply writes asynchronously, so the flag is in memory at once but may reach disk later.
        prefs().edit().putBoolean(NEW_APP_URL_KEY, true).apply();
    }


    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences("AppTutorial", Context.MODE_PRIVATE);
    }

    public static String getTutorialVideoId() {
        return TUTORIAL_VIDEO_ID;
    }

    public static String getTutorialUrl() {
        return TUTORIAL_VIDEO_URL;
    }
}
