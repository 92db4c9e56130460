/*
 * Derives file names, extensions and file kinds from urls for downloads. getSafeFileName takes the
 * last path segment of the decoded url and trims it. Data urls instead get a generic name chosen
 * by media type and made unique in the download root. A url with no usable segment is encoded
 * whole into one name. The kind checks all go through getExtension and FileTypeDetector.
 * getSafeFileName, getExtension and the kind checks catch exceptions, log them and return a
 * fallback instead of throwing.
 */
package valnonix.apps.vd.helpers;

import java.io.UnsupportedEncodingException;

import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;
import valnonix.apps.text.StringUtils;
import valnonix.apps.a.uri.DataUrls;
import valnonix.apps.a.uri.UrlCodec;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.common.Settings;

public class FileNameSanitizer {

    private static final String TAG = "FileNameSanitizer";

    private FileNameSanitizer() {
        // static access only
    }

    public static String getSafeFileName(String url) {
        try {
            if (isDataUrl(url)) {
                return getDataUrlFileName(url);
            }

            // The path and name come from the decoded url, not the raw one.
            String path = FileUtils.getFileName(UrlUtils.getPath(UrlCodec.decode(url)));

            path = trimLeadingSpaces(path);

            // An empty name falls back to encoding the whole url.
            if (path.length() > 0) {
                return path;
            } else {
                return encodeFileName(url);
            }

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);

            // On any failure, the url is returned as given and used as the name.
            return url;
        }
    }

    public static String getExtension(String url) {
        try {
            return FileUtils.getExtension(UrlUtils.getPath(UrlCodec.decode(url)));
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);

            // On failure the extension is the empty string, which the kind checks then pass on to
            // FileTypeDetector.
            return "";
        }
    }

    public static boolean isDataUrl(String url) {
        return UrlUtils.isData(url);
    }

    public static boolean isBlobUrl(String url) {
        return UrlUtils.isBlob(url);
    }

    public static boolean isVideoFile(String url) {
        // getExtension already catches its own errors, so this try only guards the
        // FileTypeDetector call. The same holds for each kind check below.
        try {
            return FileTypeDetector.isVideo(getExtension(url));
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);

            return false;
        }
    }

    public static boolean isAudioFile(String url) {
        try {
            return FileTypeDetector.isAudio(getExtension(url));
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);

            return false;
        }
    }

    public static boolean isM3u8File(String url) {
        try {
            return FileTypeDetector.isM3u8(getExtension(url));
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);

            return false;
        }
    }

    public static boolean isMediaFile(String url) {
        try {
            return FileTypeDetector.isMedia(getExtension(url));
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);

            return false;
        }
    }

    public static boolean isSegmentFile(String url) {
        try {
            String extension = getExtension(url);

            // A segment here is a file whose extension FileTypeDetector counts as ts or m4s.
            return FileTypeDetector.isTs(extension)
                    || FileTypeDetector.isM4s(extension);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);

            return false;
        }
    }

    private static String getDataUrlFileName(String url) {
        String fileName = getFallbackName(url);

        try {
            // Asks FileUtils.uniqueFile for a file of this name in the download root and keeps
            // only its name. If that throws, the plain fallback name is kept.
            fileName = FileUtils.uniqueFile(Settings.getDownloadDirectoryRoot(), fileName).getName();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
        }

        return fileName;
    }

    private static String getFallbackName(String url) {
        String extension = DataUrls.getExtension(url);

        // A data url with no extension from DataUrls is named just file, with no extension.
        if (extension == null) {
            return "file";
        }

        // The first matching check sets the prefix, so an extension counted as both image and
        // video is named image.
        if (FileTypeDetector.isImage(extension)) {
            return "image." + extension;
        }

        if (FileTypeDetector.isVideo(extension)) {
            return "video." + extension;
        }

        if (FileTypeDetector.isAudio(extension)) {
            return "audio." + extension;
        }

        return "file." + extension;
    }

    private static String trimLeadingSpaces(String value) {
        value = value.trim();

        // After trimming, the name starts at the index StringUtils.firstNonSpaceIndex returns for
        // the trimmed text.
        return value.substring(StringUtils.firstNonSpaceIndex(value.trim()));
    }

    private static String encodeFileName(String url) throws UnsupportedEncodingException {
        // Every dot is replaced with %2E after encoding, so the whole url becomes one name with no
        // extension. FileUtils.truncateName then limits its length.
        return FileUtils.truncateName(UrlCodec.encode(url).replace(".", "%2E"));
    }
}
