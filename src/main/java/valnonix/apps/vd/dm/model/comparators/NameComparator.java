package valnonix.apps.vd.dm.model.comparators;

import java.util.Comparator;

import valnonix.apps.vd.dm.model.DownloadItem;

/**
 * This is a raw Comparator: elements that are not DownloadItem throw ClassCastException, and a
 * null fileName throws NullPointerException.
 */
public class NameComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        DownloadItem left = (DownloadItem) obj1;
        DownloadItem right = (DownloadItem) obj2;

        return compareItems(left, right);
    }

    public int compareItems(DownloadItem left, DownloadItem right) {
        // The comparison is case-sensitive and lexicographic by UTF-16 code unit.
        return left.getFileName().compareTo(right.getFileName());
    }
}
