package valnonix.apps.vd.parser;

import java.util.StringTokenizer;

import valnonix.apps.logging.Logger;
import valnonix.apps.a.uri.UrlCodec;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.adblock.filter2.FilterList;

public class HeaderParser {

    private static final String TAG = "HeaderParser";

    public boolean isComment(String line) {
        // Any line starting with "!" is a comment, with or without a following space.
        return line.startsWith("!");
    }

    public void parseLine(String line, FilterList filterList) {
        String trimmed = line.trim();
        if (trimmed.startsWith("! Title:")) {
            parseTitle(trimmed, filterList);
        } else if (trimmed.startsWith("! Homepage:")) {
            parseHomepage(trimmed, filterList);
        } else if (trimmed.startsWith("! Expires:")) {
            parseExpires(trimmed, filterList);
        } else if (trimmed.startsWith("! Redirect:")) {
            parseRedirect(trimmed, filterList);
        } else if (trimmed.startsWith("! Checksum:")) {
            parseChecksum(trimmed, filterList);
        } else if (trimmed.startsWith("! Version:")) {
            parseVersion(trimmed, filterList);
        }
    }

    /**
     * Parses the title of the filter list.
     *
     * @param line starting with specified comment.
     */
    private void parseTitle(String line, FilterList filterList) {
        filterList.setTitle(line.substring("! Title:".length()).trim());
    }

    /**
     * Parses link to filter list home page.
     *
     * @param line starting with specified comment.
     */
    private void parseHomepage(String line, FilterList filterList) {
        String homepage = extractValue(line, "! Homepage:");
        filterList.setHomepage(homepage);
    }

    /**
     * Parses how long the filter list stays valid, in seconds.
     *
     * @param line starting with specified comment.
     */
    private void parseExpires(String line, FilterList filterList) {
        // The value is a number followed by a unit, e.g. "4 days".
        StringTokenizer expiresTokenizer =
                new StringTokenizer(line.substring("! Expires:".length()).trim(), " ");

        String expiresValue = null;
        String expiresUnit = null;

        if (expiresTokenizer.hasMoreTokens()) {
            expiresValue = expiresTokenizer.nextToken();
        }
        if (expiresTokenizer.hasMoreTokens()) {
            expiresUnit = expiresTokenizer.nextToken();
        }

        if (expiresValue == null || expiresUnit == null) {
            return;
        }

        // Only hours and days are understood; other units leave the expire time unset.
        if (expiresUnit.startsWith("hour") || expiresUnit.startsWith("day")) {
            try {
                // Gives seconds: "4 days" gives 4 * 86400 = 345600, "12 hours" gives 43200. A
                // value that is not a number is logged and ignored.
                long multiplier = expiresUnit.startsWith("hour") ? 3600 : 24 * 3600;
                filterList.setExpireTime(Long.valueOf(expiresValue) * multiplier);
            } catch (Exception e) {
                Logger.warn(TAG, "Can't parse expires value in line: " + line);
            }
        }
    }

    /**
     * Parses link to where filter list is hosted.
     *
     * @param line starting with specified comment.
     */
    private void parseRedirect(String line, FilterList filterList) {
        String redirect = extractValue(line, "! Redirect:");
        filterList.setRedirectUrl(redirect);
    }

    /**
     * Parses subscription checksum.
     *
     * @param line starting with specified comment.
     */
    private void parseChecksum(String line, FilterList filterList) {
        filterList.setChecksum(line.substring("! Checksum:".length()).trim());
    }

    /**
     * Parses subscription version.
     *
     * @param line starting with specified comment.
     */
    private void parseVersion(String line, FilterList filterList) {
        try {
            // A value that is not a number is logged and the version is left unchanged.
            long version = Long.valueOf(line.substring("! Version:".length()).trim());
            filterList.setVersion(version);
        } catch (Exception e) {
            Logger.warn(TAG, "Can't parse version in line: " + line);
        }
    }

    private String extractValue(String line, String fieldKey) {
        String value = line.substring(fieldKey.length());
        value = UrlCodec.decodeSafely(value.trim());
        value = UrlUtils.stripTrailingSlashes(value);
        return value;
    }

}
