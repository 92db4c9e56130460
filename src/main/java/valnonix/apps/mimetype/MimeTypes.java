/*
 * Maps file extensions to MIME types and back using the system MimeTypeMap. It returns a fixed
 * type for m3u8 and falls back to a wildcard type chosen by file category.
 */
package valnonix.apps.mimetype;

import android.webkit.MimeTypeMap;

import valnonix.apps.files.FileTypeDetector;

public class MimeTypes {

    public static String getMimeType(String ext) {
        // Checked before the system map, so m3u8 always yields "video/m3u8".
        if (FileTypeDetector.isM3u8(ext)) {
            return "video/m3u8";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null
                ? guessMimeType(ext)
                : mime;
    }

    public static String getExtension(String mime) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }

    private static String guessMimeType(String ext) {
        switch (FileTypeDetector.getCategory(ext)) {
            case APPLICATION: return "application/*";
            case ARCHIVE: return "application/*";
            case TORRENT: return "application/x-bittorrent";
            case DOCUMENT: return "application/*";
            case AUDIO: return "audio/*";
            case IMAGE: return "image/*";
            case VIDEO: return "video/*";
            // Any category not listed gives null, so getMimeType can return null.
            default: return null;
        }
    }

}
