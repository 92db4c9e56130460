/*
 * Inserts the query into a Google search url as is, so callers must pass it already encoded.
 */
package valnonix.apps.vd.helpers;

public class SearchUrls {

    public static String buildSearchUrl(String query) {
        return String.format("https://www.google.com/search?q=%s", query);
    }
}
