package valnonix.apps.vd.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.vd.m3u8.model.Segment;
import valnonix.apps.vd.m3u8.scoring.MediaEntry;
import valnonix.apps.vd.m3u8.scoring.MediaPlaylist;
import valnonix.apps.vd.m3u8.scoring.Playlist;
import valnonix.apps.vd.m3u8.scoring.StreamInfo;
import valnonix.apps.vd.m3u8.scoring.StreamPlaylist;

/**
 * Reads an M3U8 playlist: #EXT-X-STREAM-INF variants of a master playlist and #EXTINF segments of
 * a media playlist. Comments and other tags are skipped.
 */
public class M3uParser {

    private static final String HEADER = "#EXTM3U";
    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String EXTINF = "#EXTINF";
    private static final String KEY = "#EXT-X-KEY:";

    private InputStream inputStream;
    private Encoding encoding;

    public M3uParser(InputStream inputStream, PlaylistFormat format, Encoding encoding,
                     ParserOptions options) {
        this.inputStream = inputStream;
        this.encoding = encoding;
    }

    /**
     * The caller closes the stream. Throws when the first line is not #EXTM3U.
     */
    public Playlist parse() throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, encoding.getCharsetName()));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith(HEADER)) {
            throw new IOException("Not an M3U8 playlist: missing " + HEADER);
        }

        List<MediaEntry> entries = new ArrayList<MediaEntry>();
        List<Segment> segments = new ArrayList<Segment>();
        // A tag waiting for its URI line: the variant's info, or a segment's #EXTINF.
        StreamInfo pendingInfo = null;
        boolean pendingSegment = false;
        boolean encrypted = false;

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith(STREAM_INF)) {
                pendingInfo = parseStreamInfo(parseAttributes(line.substring(STREAM_INF.length())));
                pendingSegment = false;
            } else if (line.startsWith(EXTINF)) {
                pendingSegment = true;
                pendingInfo = null;
            } else if (line.startsWith(KEY)) {
                String method = parseAttributes(line.substring(KEY.length())).get("METHOD");
                encrypted = !"NONE".equals(method);
            } else if (line.startsWith("#")) {
                continue;
            } else if (pendingInfo != null) {
                entries.add(new MediaEntry(line, pendingInfo));
                pendingInfo = null;
            } else if (pendingSegment) {
                segments.add(new Segment(line, encrypted));
                pendingSegment = false;
            }
        }

        return new Playlist(segments.isEmpty() ? null : new StreamPlaylist(segments),
                entries.isEmpty() ? null : new MediaPlaylist(entries));
    }

    private static StreamInfo parseStreamInfo(Map<String, String> attributes) {
        String bandwidth = attributes.get("BANDWIDTH");
        String resolution = attributes.get("RESOLUTION");
        StreamInfo.Resolution size = null;
        if (resolution != null) {
            // Written as WIDTHxHEIGHT, e.g. "1280x720".
            int separator = resolution.indexOf('x');
            int height = Integer.parseInt(resolution.substring(separator + 1));
            size = new StreamInfo.Resolution(height, resolution);
        }
        return new StreamInfo(bandwidth != null ? Integer.parseInt(bandwidth) : 0, size);
    }

    /**
     * Splits NAME=VALUE pairs on commas outside quotes; quotes around a value are removed.
     */
    private static Map<String, String> parseAttributes(String list) {
        Map<String, String> attributes = new HashMap<String, String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= list.length(); ++i) {
            if (i == list.length() || (list.charAt(i) == ',' && !quoted)) {
                addAttribute(attributes, list.substring(start, i));
                start = i + 1;
            } else if (list.charAt(i) == '"') {
                quoted = !quoted;
            }
        }
        return attributes;
    }

    private static void addAttribute(Map<String, String> attributes, String pair) {
        int separator = pair.indexOf('=');
        if (separator < 0) {
            return;
        }
        String value = pair.substring(separator + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        attributes.put(pair.substring(0, separator).trim(), value);
    }
}
