/*
 * Form-encodes and decodes strings as UTF-8 with URLEncoder and URLDecoder, so a space becomes '+'
 * and '+' decodes back to a space.
 */
package valnonix.apps.a.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import valnonix.apps.logging.Logger;

public class UrlCodec {
  private UrlCodec() {}

  private static final String TAG = "UrlCodec";

  public static String encode(String str) throws UnsupportedEncodingException {
    return URLEncoder.encode(str, "UTF-8");
  }

  public static String decode(String str) throws UnsupportedEncodingException {
    return URLDecoder.decode(str, "UTF-8");
  }

  public static String decodeSafely(String str) {
    try {
      return decode(str);
    } catch (Exception ex) {
      Logger.warnWithThrowable(TAG, "Url decode exception: " + str, ex);
      // A bad escape such as "%zz" makes URLDecoder throw; it is logged and the input is returned
      // as is.
      return str;
    }
  }
}
