/*
 * Shows the free space under the download root directory in the row found in the given container.
 * It tints the amount with a warning colour when less than a tenth of the total is free, and hides
 * the row when either figure is unavailable. The constructor looks up the views once. update then
 * reads both figures and picks the colour through colorFor and isLow.
 */
package valnonix.apps.vd.viewcontainer.internal;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.math.BigInteger;

import valnonix.apps.storage.StorageStats;
import valnonix.apps.vd.R;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.helpers.FileSizeFormatter;

public class EmptySpaceView {

    private Activity activity;

    private View container;
    private TextView amountText;

    /**
     * null marks the default colour as not yet captured; it is read lazily on first use, before any
     * warning tint is applied.
     */
    private Integer defaultTextColor;


    public EmptySpaceView(Activity activity, View viewContainer) {
        this.activity = activity;
        container = viewContainer.findViewById(R.id.emptySpaceContainer);
        amountText = (TextView) container.findViewById(R.id.emptySpaceAmount);
    }

    public void update() {
        String rootDir = Settings.getDownloadDirectoryRoot();
        BigInteger available = StorageStats.getAvailableBytes(rootDir);
        BigInteger total = StorageStats.getTotalBytes(rootDir);

        // Either figure may come back null, so the row is shown only when both are known rather
        // than with a partial value.
        if (available != null && total != null) {
            container.setVisibility(View.VISIBLE);

            amountText.setText(FileSizeFormatter.formatSizeWithUnit(available.longValue()));
            amountText.setTextColor(colorFor(available.longValue(), total.longValue()));
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private int colorFor(long availableBytes, long totalBytes) {
        if (defaultTextColor == null) {
            defaultTextColor = amountText.getTextColors().getDefaultColor();
        }

        return isLow(availableBytes, totalBytes) ?
                ContextCompat.getColor(activity, R.color.spaceLowMsgColor) :
                defaultTextColor;
    }

    private boolean isLow(long availableBytes, long totalBytes) {
        // The threshold comes from integer division. With 1,000 total bytes the limit is 100, so
        // 99 available is low and 100 is not.
        return availableBytes < totalBytes / 10;
    }

}
