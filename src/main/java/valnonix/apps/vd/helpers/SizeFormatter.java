/*
 * Formats byte counts, speeds and progress as text. Units and labels come from ByteUnit and
 * FileSizeFormatter, and percents from DownloadSizeCalculator.
 */
package valnonix.apps.vd.helpers;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.dm.engine.progress.DownloadSizeCalculator;
import valnonix.apps.vd.units.ByteUnit;

public class SizeFormatter {

    public static String formatSpeed(long bytes) {
        String secondUnit = MyApplication.getInstance().getString(R.string.secondSiUnit);
        String res;
        // Speeds of at least one megabyte per second show one decimal in megabytes. Anything lower
        // shows whole kilobytes with the division truncated, so 900 bytes per second prints 0.
        if (bytes / ByteUnit.MEGA_BYTE.getBytes() > 0) {
            res = String.format("%.1f %s/%s", bytes / (double)ByteUnit.MEGA_BYTE.getBytes(),
                    ByteUnit.MEGA_BYTE.getLabel(), secondUnit);
        } else {
            res = String.format("%d %s/%s", bytes / ByteUnit.KILO_BYTE.getBytes(),
                    ByteUnit.KILO_BYTE.getLabel(), secondUnit);
        }
        return res;
    }

    public static String formatSizeWithUnit(long bytes) {
        return String.format("%s%s",
                FileSizeFormatter.formatSize(bytes), FileSizeFormatter.unitSuffix(bytes));
    }

    public static String formatProgress(long finished, long total) {
        // The unit is chosen from the total, and both numbers are shown in it, with the label
        // printed once at the end.
        ByteUnit unit = FileSizeFormatter.unitFor(total);

        return String.format("%s / %s%s",
                FileSizeFormatter.formatValue(finished, unit), FileSizeFormatter.formatValue(total, unit), unit.getLabel());
    }

    /**
     * The percent figure comes from DownloadSizeCalculator.getPercent for the same two values.
     */
    public static String formatProgressPercent(long finished, long size) {
        return String.format("%s (%d%%)", formatProgress(finished, size), DownloadSizeCalculator.getPercent(finished, size));
    }

    /**
     * The percent uses the same DownloadSizeCalculator as byte progress, here applied to file
     * counts.
     */
    public static String formatFilesProgress(long completed, long total) {
        return String.format("%d/%d %s (%d%%)", completed, total,
                MyApplication.getInstance().getString(R.string.filesTxt), DownloadSizeCalculator.getPercent(completed, total));
    }

}
