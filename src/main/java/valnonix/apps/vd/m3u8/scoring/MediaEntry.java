package valnonix.apps.vd.m3u8.scoring;

/**
 * One variant of a master playlist: its URI and the attributes of its #EXT-X-STREAM-INF tag.
 */
public class MediaEntry {

    private String url;
    private StreamInfo info;

    public MediaEntry(String url, StreamInfo info) {
        this.url = url;
        this.info = info;
    }

    /**
     * The URI as written in the playlist, possibly relative to the playlist's URL.
     */
    public String getUrl() {
        return url;
    }

    public StreamInfo getInfo() {
        return info;
    }
}
