/*
 * Formats a bitrate as text with a localized unit, choosing the unit in 1024-based steps.
 */
package valnonix.apps.vd.helpers;

import android.content.Context;

import valnonix.apps.vd.R;

public class BitrateFormatter {

    private Context context;

    public BitrateFormatter(Context context) {
        this.context = context;
    }


    public String formatBitrate(int bitrate) {
        // The thresholds are strict. Exactly 1048576 falls to the middle branch and prints 1024
        // with the kilo unit. 1536 prints 1, because the integer division truncates.
        if (bitrate > 1024 * 1024) {
            return String.format("%.2f %s", bitrate / (1024f * 1024f), getString(R.string.mbpsUnit));
        } else if (bitrate > 1024) {
            return String.format("%d %s", bitrate / 1024, getString(R.string.kbpsUnit));
        } else {
            return String.format("%d %s", bitrate, getString(R.string.bpsUnit));
        }

    }

    private String getString(int key) {
        return context.getString(key);
    }
}
