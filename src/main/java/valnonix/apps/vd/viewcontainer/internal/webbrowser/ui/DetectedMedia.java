/*
 * Describes one media URL found on a page: a file name derived from the URL, an optional HLS
 * master playlist it came from, a byte size filled in later, and whether it is recommended. Four
 * factories fix the recommended flag and the source; size starts at 0 until setSize is called.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.ui;

import com.iheartradio.m3u8.data.MasterPlaylist;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.helpers.FileNameSanitizer;

public class DetectedMedia {

    private String fileName;
    private String url;
    public MasterPlaylist source;
    /**
     * A value of 0 or less means the size is unknown; hasNoSize reads it that way.
     */
    private long size;
    private boolean recommended;


    private DetectedMedia(String url, boolean recommended) {
        this(url, null, recommended);
    }

    private DetectedMedia(String url, MasterPlaylist source, boolean recommended) {
        this.fileName = FileNameSanitizer.getSafeFileName(url);
        this.url = url;
        this.source = source;
        this.size = 0;
        this.recommended = recommended;
    }

    public static DetectedMedia recommended(String url) {
        return new DetectedMedia(url, true);
    }

    public static DetectedMedia recommendedFrom(String url, MasterPlaylist source) {
        return new DetectedMedia(url, source, true);
    }

    public static DetectedMedia plain(String url) {
        return new DetectedMedia(url, false);
    }

    public static DetectedMedia plainFrom(String url, MasterPlaylist source) {
        return new DetectedMedia(url, source, false);
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public MasterPlaylist getSource() {
        return source;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * True both for the initial 0 and for any negative value set later.
     */
    public boolean hasNoSize() {
        return size <= 0;
    }

    public boolean isUnsourced() {
        return source == null;
    }

    public boolean hasSource() {
        return source != null;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public boolean isNotRecommended() {
        return !isRecommended();
    }

    /**
     * Compares only URLs through ObjectHelper.equal, so lookups by URL ignore the name, source and
     * size.
     */
    public boolean matchesUrl(String matchUrl) {
        return ObjectHelper.equal(url, matchUrl);
    }

    @Override
    public String toString() {
        // Items with a playlist show an M3U8 marker instead of a size, because DownloadInfoFetcher
        // sets a size only for items without a source.
        return hasSource() ?
                "name: " + fileName + ", url: " + url + ", isRecommended: " + recommended + ", isM3U8" :
                "name: " + fileName + ", url: " + url + ", isRecommended: " + recommended + ", size: " + size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DetectedMedia that = (DetectedMedia) o;

        // Every field takes part, so the same URL with a different size or recommended flag counts
        // as a different item.
        return ObjectHelper.equal(this.fileName, that.fileName) &&
                ObjectHelper.equal(this.url, that.url) &&
                ObjectHelper.equal(this.source, that.source) &&
                ObjectHelper.equal(this.size, that.size) &&
                ObjectHelper.equal(this.recommended, that.recommended);
    }

    @Override
    public int hashCode() {
        // Hashes only the URL; objects that are equal under equals share a URL, so they also share
        // a hash.
        return ObjectHelper.hashOf(url);
    }
}
