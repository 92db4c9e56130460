/*
 * Counts positive user actions in a private "RateUs" preferences file. It asks for a rating prompt
 * once ten or more actions are recorded, until the rating is marked as given.
 */
package valnonix.apps.ratings;

import android.content.Context;
import android.content.SharedPreferences;

public class RateUsPrefs {

    private SharedPreferences prefs;

    public RateUsPrefs(Context context) {
        prefs = context.getSharedPreferences("RateUs", Context.MODE_PRIVATE);
    }

    public void recordPositiveAction() {
        incrementPositiveCount();
    }

    public boolean shouldPromptRating() {
        // Once markRatingGiven has run this stays false, since nothing in this class clears the
        // flag.
        return !isRatingGiven() && getPositiveCount() >= 10;
    }

    public void markRatingGiven() {
        prefs.edit().putBoolean(WAS_RATING_GIVEN_KEY, true).apply();
    }

    private boolean isRatingGiven() {
        return prefs.getBoolean(WAS_RATING_GIVEN_KEY, false);
    }

    private void incrementPositiveCount() {
        // apply() writes to disk asynchronously, but the in-memory value updates at once, so the
        // next read sees the new count.
        prefs.edit().putLong(POSITIVE_ACTION_KEY, getPositiveCount() + 1).apply();
    }

    private long getPositiveCount() {
        return prefs.getLong(POSITIVE_ACTION_KEY, 0L);
    }

    private static final String WAS_RATING_GIVEN_KEY = "WAS_RATING_GIVEN_KEY";
    private static final String POSITIVE_ACTION_KEY = "POSITIVE_ACTION_KEY";
}
