package valnonix.apps.vd.m3u8.scoring;

import java.util.List;

import valnonix.apps.vd.m3u8.model.Segment;

/**
 * A media playlist: the segments of one stream, in playlist order.
 */
public class StreamPlaylist {

    private List<Segment> segments;

    public StreamPlaylist(List<Segment> segments) {
        this.segments = segments;
    }

    public List<Segment> getSegments() {
        return segments;
    }
}
