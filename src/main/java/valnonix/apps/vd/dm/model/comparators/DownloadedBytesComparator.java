/*
 * Orders DownloadItem objects by downloaded bytes, largest first. It is a raw Comparator that
 * casts both arguments, so anything else throws ClassCastException.
 */
package valnonix.apps.vd.dm.model.comparators;

import java.util.Comparator;

import valnonix.apps.vd.dm.model.DownloadItem;

public class DownloadedBytesComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        DownloadItem left = (DownloadItem) obj1;
        DownloadItem right = (DownloadItem) obj2;

        return compareItems(left, right);
    }

    // Descending by downloaded bytes.
    public int compareItems(DownloadItem left, DownloadItem right) {
        return Long.compare(right.getDownloadedBytes(), left.getDownloadedBytes());
    }
}
