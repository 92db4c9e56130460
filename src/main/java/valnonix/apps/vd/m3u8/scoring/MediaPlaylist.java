package valnonix.apps.vd.m3u8.scoring;

import java.util.List;

/**
 * A master playlist: the variant streams to choose from, in file order.
 */
public class MediaPlaylist {

    private List<MediaEntry> entries;

    public MediaPlaylist(List<MediaEntry> entries) {
        this.entries = entries;
    }

    public List<MediaEntry> getEntries() {
        return entries;
    }
}
