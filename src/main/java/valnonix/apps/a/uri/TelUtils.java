/*
 * Adds, detects and strips the "tel:" prefix, and builds sms: URIs from numbers or tel: URIs, e.g.
 * "tel:123" gives "sms:123".
 */
package valnonix.apps.a.uri;

public class TelUtils {
  public static boolean isTel(String uri) {
    return uri.startsWith("tel:");
  }

  public static String toTel(String uri) {
    if (!isTel(uri))
      uri = "tel:" + uri;
    return uri;
  }

  public static String getTelNumber(String telUri) {
    return isTel(telUri) ? telUri.substring("tel:".length()) : "";
  }

  public static String toSmsUri(String uri) {
    return "sms:" + (isTel(uri) ? getTelNumber(uri) : uri);
  }
}
