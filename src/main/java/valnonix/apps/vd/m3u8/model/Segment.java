package valnonix.apps.vd.m3u8.model;

/**
 * One media segment of a media playlist.
 */
public class Segment {

    private String url;
    private boolean encrypted;

    public Segment(String url, boolean encrypted) {
        this.url = url;
        this.encrypted = encrypted;
    }

    /**
     * The URI as written in the playlist, possibly relative to the playlist's URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * True when an #EXT-X-KEY with a method other than NONE applies to this segment.
     */
    public boolean isEncrypted() {
        return encrypted;
    }
}
