/*
 * Handles data: URLs: checks the form, reads the MIME type from the header, and decodes the
 * payload after the first comma, base64 or percent-encoded, into a file. Failures are logged and
 * returned as false, never thrown.
 */
package valnonix.apps.a.uri;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;

import valnonix.apps.logging.Logger;
import valnonix.apps.mimetype.MimeTypes;

public class DataUrls {
  private DataUrls() {}

  private static final String TAG = "DataUrls";

  public static boolean isDataUrl(String uri) {
    // A comma must follow the prefix, so "data:" alone or "data:text/plain" is rejected.
    return uri.startsWith("data:") && uri.indexOf(',', "data:".length()) != -1;
  }

  public static String getMimeType(String dataUrl) {
    // A header without the "data:" prefix is also accepted.
    int startIndex = dataUrl.startsWith("data:") ? "data:".length() : 0;
    int endIndex = dataUrl.indexOf(';', startIndex);
    int commaIndex = dataUrl.indexOf(',', startIndex);
    // A ';' after the comma belongs to the payload.
    if (endIndex == -1 || commaIndex != -1 && commaIndex < endIndex)
      endIndex = commaIndex;
    // "data:image/png;base64,..." gives "image/png" (start 5, ';' at 14); "data:;base64,QQ==" has
    // ';' at 5, equal to start, so it gives "text/plain".
    if (endIndex == -1 || startIndex == endIndex)
      return "text/plain";
    return dataUrl.substring(startIndex, endIndex);
  }

  public static String getExtension(String dataUrl) {
    return MimeTypes.getExtension(getMimeType(dataUrl));
  }

  public static boolean saveDataUrlToFile(String dataUrl, String filePath) {
    try {
      if (!isDataUrl(dataUrl))
        return false;
      // The first comma ends the header; later commas belong to the payload.
      int commaIndex = dataUrl.indexOf(',');
      String dataString = dataUrl.substring(commaIndex + 1);
      byte[] data = hasBase64Marker(dataUrl, commaIndex) ?
          Base64.decode(dataString, Base64.DEFAULT) : Uri.decode(dataString).getBytes();
      return writeBytesToFile(data, filePath);
    } catch (Exception ex) {
      Logger.error(TAG, "Failed to decode and save data url to file: " + filePath);
      return false;
    }
  }

  private static boolean writeBytesToFile(byte[] data, String filePath) {
    RandomAccessFile file = null;
    try {
      // "rw" does not truncate, so an existing longer file is cut to the new length.
      file = new RandomAccessFile(filePath, "rw");
      file.write(data);
      file.setLength(data.length);
      return true;
    } catch (Exception ex) {
      Logger.error(TAG, "Failed to save data to file: " + filePath);
      return false;
    } finally {
      if (file != null) {
        try {
          // A close failure is ignored; the result is already decided.
          file.close();
        } catch (IOException ignored) {}
      }
    }
  }

  // The ";base64" marker only counts when it appears in the header, before the comma
  private static boolean hasBase64Marker(String dataUrl, int commaIndex) {
    // For "data:;base64,QQ==" the marker spans 5 to 12 and the comma is at 12, so it counts.
    int base64Index = dataUrl.indexOf(";base64");
    return base64Index != -1 && base64Index + ";base64".length() <= commaIndex;
  }
}
