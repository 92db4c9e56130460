package valnonix.apps.vd.m3u8;

/**
 * Playlist syntax understood by M3uParser.
 */
public enum PlaylistFormat {
    EXT_M3U
}
