/*
 * Sorts URLs by scheme, adds or strips schemes, reads host, path and extension, and resolves
 * relative links using java.net.URL and URI with string fallbacks. Parse failures give "" or
 * false; getScheme gives null when there is no ':'.
 */
package valnonix.apps.a.uri;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import valnonix.apps.text.StringUtils;

public class UrlUtils {
  private static final String HTTP = "http";
  private static final String HTTPS = "https";
  private static final String FILE = "file";
  private static final String DATA = "data:";
  private static final String SCHEME_SEPARATOR = "://";
  private static final char SCHEME_SEPARATOR_CHAR = ':';

  public static boolean isHttp(String url) {
    return url.startsWith("http://") && HTTP.equals(getScheme(url));
  }

  public static boolean isHttps(String url) {
    return url.startsWith("https://") && HTTPS.equals(getScheme(url));
  }

  public static boolean isHttpOrHttps(String url) {
    return isHttp(url) || isHttps(url);
  }

  public static boolean isFile(String url) {
    return url.startsWith("file://") && FILE.equals(getScheme(url));
  }

  public static boolean isData(String url) {
    // Only the prefix is checked, unlike DataUrls.isDataUrl, which also needs a comma.
    return url.startsWith(DATA);
  }

  public static boolean isBlob(String url) {
    return url.startsWith("blob:");
  }

  public static boolean isMarket(String url) {
    return url.startsWith("market://");
  }

  public static boolean isAbsoluteUri(String url) {
    try {
      return new URI(url).isAbsolute();
    } catch (URISyntaxException ex) {
      return false;
    }
  }

  public static String withHttpScheme(String url) {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? HTTPS : HTTP) +
        SCHEME_SEPARATOR + url;
  }

  public static String withDefaultScheme(String url) {
    // Because getScheme falls back to the text before ':', "localhost:8080" counts as having a
    // scheme and is returned unchanged.
    return !hasScheme(url) ? withHttpScheme(url) : url;
  }

  public static String stripScheme(String url) {
    int startIndex = -1;
    int separatorIndex = url.indexOf(SCHEME_SEPARATOR);
    if (separatorIndex != -1)
      startIndex = separatorIndex + SCHEME_SEPARATOR.length();
    if (startIndex == -1) {
      int schemeSeparatorIndex = url.indexOf(SCHEME_SEPARATOR_CHAR);
      startIndex = schemeSeparatorIndex != -1 ? schemeSeparatorIndex + 1 : -1;
    }
    // Without any ':' the whole string is returned.
    return url.substring(startIndex == -1 ? 0 : startIndex);
  }

  public static String getScheme(String url) {
    try {
      URL urlObj = new URL(url);
      // URL rejects protocols it has no handler for, so such schemes reach the fallback below.
      if (urlObj.getProtocol() != null)
        return urlObj.getProtocol();
    } catch (MalformedURLException ignored) {}

    // Fall back to the text before the first ':', whether or not "//" follows it
    int schemeSeparatorIndex = url.indexOf(SCHEME_SEPARATOR_CHAR);
    // A url without ':' has none.
    boolean hasScheme = schemeSeparatorIndex != -1;
    return hasScheme ? url.substring(0, schemeSeparatorIndex) : null;
  }

  public static boolean hasScheme(String url) {
    String scheme = getScheme(url);
    // ":foo" yields an empty scheme and so counts as none.
    return scheme != null && scheme.length() > 0;
  }

  public static String getHost(String url) {
    try {
      return new URL(url).getHost();
    } catch (MalformedURLException ex) {
      return "";
    }
  }

  public static String getPath(String url) {
    try {
      return new URL(url).getPath();
    } catch (MalformedURLException ex) {
      return "";
    }
  }

  public static String getFileExtension(String url) {
    String path = getPath(url);
    // An empty path, as from an unparsable URL, has no extension.
    if (path.length() == 0)
      return "";
    int extensionStartIndex = path.lastIndexOf('.');
    extensionStartIndex = extensionStartIndex != -1 ?
        StringUtils.findExtensionStart(path, extensionStartIndex + 1) : -1;
    int extensionEndIndex = extensionStartIndex != -1 ?
        StringUtils.findExtensionEnd(path, extensionStartIndex + 1) : -1;
    return extensionStartIndex != -1 ? path.substring(extensionStartIndex, extensionEndIndex) : "";
  }

  public static String stripTrailingSlashes(String url) {
    // Removes all trailing slashes, so "a//" becomes "a".
    return url.replaceAll("/+$", "");
  }

  public static String resolveUrl(String base, String relativeUrl) {
    try {
      return new URL(new URL(base), relativeUrl).toString();
    } catch (MalformedURLException e) {
      return "";
    }
  }

  public static String resolveUrlIfRelative(String base, String relativeUrl) {
    // A string java.net.URI cannot parse counts as relative and is passed to resolveUrl.
    return !isAbsoluteUri(relativeUrl) ?
        resolveUrl(base, relativeUrl) : relativeUrl;
  }
}
