/*
 * Turns "abp:subscribe" URLs into a Subscription holding a title, a location and an optional
 * prerequisite list's title and location. For each key it takes the first occurrence of "key="
 * anywhere in the URL. The value runs to the next '&' or to the end, and is passed through
 * UrlCodec.decodeSafely. A non-subscription URL or a missing key yields an empty string, never
 * null.
 */
package valnonix.apps.vd.adblock;

import valnonix.apps.a.uri.UrlCodec;

public class SubscriptionParser {

    public static boolean isSubscriptionUrl(String url) {
        // Case-sensitive prefix check, and url must be non-null.
        return url.startsWith("abp:subscribe");
    }

    public static Subscription parse(String url) {
        return !isSubscriptionUrl(url)
                ? new Subscription()
                : new Subscription(
                parseTitle(url),
                parseLocation(url),
                parseRequiresTitle(url),
                parseRequiresLocation(url));
    }

    private static String parseTitle(String url) {
        String key = "title=";
        // indexOf matches anywhere, not only at a parameter start. The capital letters in
        // "requiresTitle=" keep it from matching "title=", but an undecoded "title=" inside an
        // earlier value would be taken instead.
        int pos = url.indexOf(key);
        return pos != -1
                ? extractValue(url, pos + key.length())
                : "";
    }

    private static String parseLocation(String url) {
        String key = "location=";
        int pos = url.indexOf(key);
        return pos != -1
                ? extractValue(url, pos + key.length())
                : "";
    }

    private static String parseRequiresTitle(String url) {
        String key = "requiresTitle=";
        int pos = url.indexOf(key);
        return pos != -1
                ? extractValue(url, pos + key.length())
                : "";
    }

    private static String parseRequiresLocation(String url) {
        String key = "requiresLocation=";
        int pos = url.indexOf(key);
        return pos != -1
                ? extractValue(url, pos + key.length())
                : "";
    }

    /**
     * Example "abp:subscribe?location=L&title=T": location stops at '&' giving "L", and title runs
     * to the end giving "T". A key at the very end, such as "...&title=", gives "" because start
     * equals the length.
     */
    private static String extractValue(String url, int start) {
        String value;
        int end = url.indexOf('&', start);
        if (end != -1) {
            value = url.substring(start, end);
        } else {
            value = url.substring(start);
        }
        return UrlCodec.decodeSafely(value);
    }

    public static class Subscription {

        private String title;
        private String location;
        private String requiresTitle;
        private String requiresLocation;

        public Subscription() {
            this("", "", "", "");
        }

        public Subscription(String title, String location, String requiresTitle, String requiresLocation) {
            this.title = title;
            this.location = location;
            this.requiresTitle = requiresTitle;
            this.requiresLocation = requiresLocation;
        }

        public String getTitle() {
            return title;
        }

        public String getLocation() {
            return location;
        }

        public String getRequiresTitle() {
            return requiresTitle;
        }

        public String getRequiresLocation() {
            return requiresLocation;
        }

        /**
         * Requires both the title and the location to be present. The prerequisite fields play no
         * part here.
         */
        public boolean isValid() {
            return !title.isEmpty() && !location.isEmpty();
        }

        /**
         * Exclusive-or: true when exactly one of the two is set, for example a title "X" with an
         * empty location. Both set, or neither, gives false.
         */
        public boolean hasSingleRequirement() {
            return requiresTitle.isEmpty() ^ requiresLocation.isEmpty();
        }
    }
}
