/*
 * Wraps android.net.MailTo to test, build and read mailto: URIs. Each getter parses the URI again
 * and returns an empty string or empty array instead of null. Parse errors are caught and give the
 * same empty result.
 */
package valnonix.apps.a.uri;

import android.net.MailTo;

public class MailtoUtils {
  public static boolean isMailto(String uri) {
    return MailTo.isMailTo(uri);
  }

  public static String toMailto(String uri) {
    // An input that already passes isMailto comes back unchanged; any other gets the prefix.
    if (!isMailto(uri))
      uri = getMailtoPrefix() + uri;
    return uri;
  }

  public static String getRecipient(String mailToUri) {
    try {
      // Parsing can throw for malformed input; the catch turns that into "".
      MailTo mailto = MailTo.parse(mailToUri);
      String to = mailto.getTo();
      return to == null ? "" : to;
    } catch (Exception ex) {
      return "";
    }
  }

  public static String getSubject(String mailToUri) {
    try {
      MailTo mailto = MailTo.parse(mailToUri);
      String subject = mailto.getSubject();
      return subject == null ? "" : subject;
    } catch (Exception ex) {
      return "";
    }
  }

  public static String getBody(String mailToUri) {
    try {
      MailTo mailto = MailTo.parse(mailToUri);
      String body = mailto.getBody();
      return body == null ? "" : body;
    } catch (Exception ex) {
      return "";
    }
  }

  public static String[] getCcRecipients(String mailToUri) {
    return getHeaderValues(mailToUri, "cc");
  }

  public static String[] getBccRecipients(String mailToUri) {
    return getHeaderValues(mailToUri, "bcc");
  }

  private static String[] getHeaderValues(String mailToUri, String headerName) {
    try {
      MailTo mailto = MailTo.parse(mailToUri);
      String valuesString = mailto.getHeaders().get(headerName);
      // Values are split on ';', so "a@x;b@y" gives two entries; a missing header gives an empty
      // array.
      return valuesString != null ? valuesString.split(";") : new String[0];
    } catch (Exception ex) {
      return new String[0];
    }
  }

  public static String getMailtoPrefix() {
    return "mailto:";
  }
}
