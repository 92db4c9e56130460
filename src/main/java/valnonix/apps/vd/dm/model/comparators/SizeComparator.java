package valnonix.apps.vd.dm.model.comparators;

import java.util.Comparator;

import valnonix.apps.vd.dm.model.DownloadInfo;

/**
 * This is a raw Comparator; its elements must be DownloadInfo, unlike the DownloadItem
 * comparators.
 */
public class SizeComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        DownloadInfo left = (DownloadInfo) obj1;
        DownloadInfo right = (DownloadInfo) obj2;

        return compareItems(left, right);
    }

    // Descending by downloaded size.
    public int compareItems(DownloadInfo left, DownloadInfo right) {
        // The arguments are swapped so larger downloaded sizes sort first.
        return Long.compare(right.getDownloaded(), left.getDownloaded());
    }
}
