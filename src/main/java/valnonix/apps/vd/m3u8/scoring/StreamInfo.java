package valnonix.apps.vd.m3u8.scoring;

/**
 * BANDWIDTH and RESOLUTION of an #EXT-X-STREAM-INF tag.
 */
public class StreamInfo {

    public static class Resolution {
        public int height;
        /**
         * The attribute value as written, e.g. "1280x720".
         */
        public String name;

        public Resolution(int height, String name) {
            this.height = height;
            this.name = name;
        }
    }

    private int bandwidth;
    private Resolution resolution;

    /**
     * Bandwidth 0 means the attribute was absent; a null resolution means no RESOLUTION attribute.
     */
    public StreamInfo(int bandwidth, Resolution resolution) {
        this.bandwidth = bandwidth;
        this.resolution = resolution;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public Resolution getResolution() {
        return resolution;
    }
}
