package valnonix.apps.vd.m3u8.scoring;

/**
 * Result of M3uParser: the segments of a media playlist and/or the variants of a master playlist.
 * Either part is null when the file has none of it.
 */
public class Playlist {

    private StreamPlaylist streams;
    private MediaPlaylist media;

    public Playlist(StreamPlaylist streams, MediaPlaylist media) {
        this.streams = streams;
        this.media = media;
    }

    public boolean hasStreams() {
        return streams != null;
    }

    public StreamPlaylist getStreams() {
        return streams;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public MediaPlaylist getMedia() {
        return media;
    }
}
