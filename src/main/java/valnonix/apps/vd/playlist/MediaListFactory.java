/*
 * Turns the variant entries of a master playlist into labelled download choices for the media
 * selection dialog. Each label joins the height as "720p" and the bitrate text from
 * BitrateFormatter with a space. The two TreeMaps set the order and drop repeated resolutions or
 * bandwidths.
 */
package valnonix.apps.vd.playlist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.StreamInfo;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.helpers.BitrateFormatter;

public class MediaListFactory {

    private BitrateFormatter bitrateFormatter;

    public MediaListFactory(Context context) {
        bitrateFormatter = new BitrateFormatter(context);
    }

    /**
     * Entries with a resolution come first, sorted by its WIDTHxHEIGHT form as a string; the rest
     * follow, sorted by bandwidth ascending. Entries with neither give no label and are dropped.
     * An entry with the same resolution or bandwidth as an earlier one replaces it, so only the
     * last one is kept.
     */
    public List<MediaOption> buildOptions(MasterPlaylist playlist) {
        // TreeMap orders the keys as strings, so "1920x1080" sorts before "640x360" because '1'
        // comes before '6'.
        Map<String, MediaOption> optionsByResolution = new TreeMap<String, MediaOption>();
        Map<Integer, MediaOption> optionsByBitrate = new TreeMap<Integer, MediaOption>();

        for (PlaylistData entry : playlist.getPlaylists()) {
            StreamInfo info = entry.getStreamInfo();
            StringBuilder buf = new StringBuilder(128);
            if (info.hasResolution()) {
                // For example, 1280x720 at 2000000 bandwidth labels as "720p" followed by a space
                // and the formatted bitrate.
                appendWithSpace(buf, Integer.toString(info.getResolution().height) + "p");
            }
            // A bandwidth of 0 or less is left out of the label.
            if (info.getBandwidth() > 0) {
                appendWithSpace(buf, bitrateFormatter.formatBitrate(info.getBandwidth()));
            }
            if (buf.length() > 0) {
                MediaOption option = new MediaOption(buf.toString(), entry.getUri());
                if (info.hasResolution()) {
                    optionsByResolution.put(info.getResolution().width + "x" + info.getResolution().height, option);
                } else {
                    // Reaching this branch without a resolution means the label is non-empty, so
                    // the bandwidth here is always greater than 0.
                    optionsByBitrate.put(info.getBandwidth(), option);
                }
            }
        }

        // Sized to the entry count, though dropped and replaced entries can make the result
        // shorter.
        List<MediaOption> result = new ArrayList<MediaOption>(playlist.getPlaylists().size());
        result.addAll(optionsByResolution.values());
        result.addAll(optionsByBitrate.values());
        return result;
    }

    private static void appendWithSpace(StringBuilder buf, String value) {
        if (buf.length() > 0) {
            buf.append(" ");
        }
        buf.append(value);
    }

    /**
     * A labelled choice holding the entry's URI as it appears in the playlist.
     */
    public static class MediaOption {
        public String description;
        public String url;

        public MediaOption(String description, String url) {
            this.description = description;
            this.url = url;
        }

        @Override
        public String toString() {
            return "description: " + description + ", url: " + url;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            MediaOption other = (MediaOption)obj;
            return ObjectHelper.equal(description, other.description) &&
                    ObjectHelper.equal(url, other.url);
        }

        @Override
        public int hashCode() {
            // Hashes only url, which stays consistent with equals because equal options always
            // share a url.
            return ObjectHelper.hashOf(url);
        }
    }

}
