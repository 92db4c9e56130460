/*
 * Turns a byte count into display text by picking the largest of gigabyte, megabyte and kilobyte
 * that fits at least once (else bytes) and dividing by it, printing a whole number when the
 * division is exact and two decimals otherwise.
 */
package valnonix.apps.vd.helpers;

import valnonix.apps.vd.units.ByteUnit;

public class FileSizeFormatter {

    public static String formatSize(long size) {
        ByteUnit unit = unitFor(size);

        return formatValue(size, unit);
    }


    public static String formatValue(long size, ByteUnit unit) {
         return formatValueWithPattern("%.2f", size, unit);

    }

    public static String formatValueWithPattern(String pattern, long size, ByteUnit unit) {
        // An exact multiple prints through integer division, so exactly two units gives "2", while
        // two and a half units gives "2.50" with the default pattern.
        if (size % unit.getBytes() > 0) {
            return String.format(pattern, size / (double)unit.getBytes());
        } else {
            return String.format("%d", size / unit.getBytes());
        }
    }



    public static ByteUnit unitFor(long size) {
        // Integer division is zero when size is under one unit, so zero and negative sizes fall
        // through to BYTE.
        if (size / ByteUnit.GIGA_BYTE.getBytes() > 0) {
           return ByteUnit.GIGA_BYTE;
        }

        if (size / ByteUnit.MEGA_BYTE.getBytes() > 0) {
            return ByteUnit.MEGA_BYTE;
        }

        if (size / ByteUnit.KILO_BYTE.getBytes() > 0) {
            return ByteUnit.KILO_BYTE;
        }

        return ByteUnit.BYTE;
    }

    public static String unitSuffix(long size) {
        return unitFor(size).getLabel();
    }

    /**
     * Number and label are joined with no space between them.
     */
    public static String formatSizeWithUnit(long size) {
        return String.format("%s%s", formatSize(size), unitSuffix(size));
    }
}
