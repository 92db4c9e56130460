/*
 * Classifies a file extension into a FileCategory. A fixed lowercase table maps known extensions
 * to categories. getCategory and isArchive fall back to the pattern "r followed by digits", such
 * as r00, while the other is* checks consult only the table or an exact string. Every public
 * method lowercases its input first, so "JPG" and "jpg" behave alike, and a null extension throws
 * NullPointerException.
 */
package valnonix.apps.files;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The suppressed lint check is the one that flags toLowerCase called without a Locale, which each
 * public method here does.
 */
@SuppressLint("DefaultLocale")
public class FileTypeDetector {
    /**
     * OTHER is what getCategory returns when neither the table nor the pattern matches.
     */
    public static enum FileCategory {
        ARCHIVE, IMAGE, AUDIO, VIDEO, DOCUMENT, APPLICATION, TORRENT, OTHER
    }

    /**
     * Built once with an anonymous HashMap subclass and wrapped read-only, so a put on EXTENSIONS
     * throws UnsupportedOperationException. Keys must be lowercase because lookups lowercase the
     * input, and a key put twice keeps only its last category.
     */
    private static Map<String,FileCategory> EXTENSIONS = Collections.unmodifiableMap(new HashMap<String, FileCategory>(){{
        // ARCHIVES
        put("bz2", FileCategory.ARCHIVE);
        put("bzip2", FileCategory.ARCHIVE);
        put("gz", FileCategory.ARCHIVE);
        put("gzip", FileCategory.ARCHIVE);
        put("tar", FileCategory.ARCHIVE);
        put("tgz", FileCategory.ARCHIVE);
        put("tbz2", FileCategory.ARCHIVE);
        put("7z", FileCategory.ARCHIVE);
        put("z", FileCategory.ARCHIVE);
        put("zip", FileCategory.ARCHIVE);
        put("sit", FileCategory.ARCHIVE);
        put("ace", FileCategory.ARCHIVE);
        put("iso", FileCategory.ARCHIVE);
        put("rar", FileCategory.ARCHIVE);
        put("cab", FileCategory.ARCHIVE);

        // IMAGES
        put("jpg", FileCategory.IMAGE);
        put("jpeg", FileCategory.IMAGE);
        put("gif", FileCategory.IMAGE);
        put("png", FileCategory.IMAGE);
        put("svg", FileCategory.IMAGE);
        put("psd", FileCategory.IMAGE);
        put("pdd", FileCategory.IMAGE);
        put("tif", FileCategory.IMAGE);
        put("tiff", FileCategory.IMAGE);
        put("bmp", FileCategory.IMAGE);
        put("ai", FileCategory.IMAGE);
        put("dib", FileCategory.IMAGE);
        put("dwg", FileCategory.IMAGE);
        put("ico", FileCategory.IMAGE);

        // AUDIO
        put("3ga", FileCategory.AUDIO);
        put("aa", FileCategory.AUDIO);
        put("aa3", FileCategory.AUDIO);
        put("aax", FileCategory.AUDIO);
        put("ra", FileCategory.AUDIO);
        put("ram", FileCategory.AUDIO);
        put("rax", FileCategory.AUDIO);
        put("aif", FileCategory.AUDIO);
        put("aiff", FileCategory.AUDIO);
        put("aifc", FileCategory.AUDIO);

        put("mp2", FileCategory.AUDIO);
        put("mp3", FileCategory.AUDIO);
        put("mpa", FileCategory.AUDIO);
        put("mpc", FileCategory.AUDIO);
        put("mp_", FileCategory.AUDIO);
        put("mpu", FileCategory.AUDIO);
        put("m1a", FileCategory.AUDIO);
        put("m2a", FileCategory.AUDIO);

        put("m4a", FileCategory.AUDIO);
        put("m4p", FileCategory.AUDIO);
        put("m4r", FileCategory.AUDIO);

        put("wav", FileCategory.AUDIO);
        put("aac", FileCategory.AUDIO);
        // vob sits in AUDIO, so isVideo("vob") is false while isAudio and isMedia are true.
        put("vob", FileCategory.AUDIO);
        put("ogg", FileCategory.AUDIO);
        put("dvf", FileCategory.AUDIO);
        put("wma", FileCategory.AUDIO);
        put("mid", FileCategory.AUDIO);
        put("midi", FileCategory.AUDIO);
        put("flac", FileCategory.AUDIO);
        put("snd", FileCategory.AUDIO);
        put("pcast", FileCategory.AUDIO);
        put("caff", FileCategory.AUDIO);

        // VIDEOS
        put("3gp", FileCategory.VIDEO);
        put("3gpp", FileCategory.VIDEO);
        put("wmv", FileCategory.VIDEO);
        put("avi", FileCategory.VIDEO);
        put("mpg", FileCategory.VIDEO);
        put("mpeg", FileCategory.VIDEO);
        put("mp4", FileCategory.VIDEO);
        put("m15", FileCategory.VIDEO);
        put("m1v", FileCategory.VIDEO);
        put("m21", FileCategory.VIDEO);
        put("m2v", FileCategory.VIDEO);

        put("m2t", FileCategory.VIDEO);
        put("m2ts", FileCategory.VIDEO);
        put("m2p", FileCategory.VIDEO);
        put("m4v", FileCategory.VIDEO);
        put("m4u", FileCategory.VIDEO);
        put("m4e", FileCategory.VIDEO);
        put("m4s", FileCategory.VIDEO);

        put("mov", FileCategory.VIDEO);
        put("mkv", FileCategory.VIDEO);
        // ts, m4s and m3u8 also have exact-match helpers below that don't consult this table.
        put("ts", FileCategory.VIDEO);
        put("tp", FileCategory.VIDEO);
        put("qt", FileCategory.VIDEO);
        put("rm", FileCategory.VIDEO);
        put("rmvb", FileCategory.VIDEO);
        put("flv", FileCategory.VIDEO);
        put("divx", FileCategory.VIDEO);
        put("xvid", FileCategory.VIDEO);
        put("webm", FileCategory.VIDEO);
        // m3u and m3u8 are in VIDEO, so isVideo and isMedia are true for them.
        put("m3u", FileCategory.VIDEO);
        put("m3u8", FileCategory.VIDEO);

        // DOCUMENTS
        put("dat", FileCategory.DOCUMENT);
        put("pdf", FileCategory.DOCUMENT);
        put("doc", FileCategory.DOCUMENT);
        put("dot", FileCategory.DOCUMENT);
        put("docx", FileCategory.DOCUMENT);
        put("docm", FileCategory.DOCUMENT);
        put("dotx", FileCategory.DOCUMENT);

        put("xl", FileCategory.DOCUMENT);
        put("xlc", FileCategory.DOCUMENT);
        put("xls", FileCategory.DOCUMENT);
        put("xlsx", FileCategory.DOCUMENT);
        put("xlsm", FileCategory.DOCUMENT);
        put("xlt", FileCategory.DOCUMENT);
        put("xltx", FileCategory.DOCUMENT);
        put("xltm", FileCategory.DOCUMENT);

        put("ppt", FileCategory.DOCUMENT);
        put("pptx", FileCategory.DOCUMENT);
        put("pps", FileCategory.DOCUMENT);
        put("ppsx", FileCategory.DOCUMENT);

        put("txt", FileCategory.DOCUMENT);
        put("rtf", FileCategory.DOCUMENT);
        put("chm", FileCategory.DOCUMENT);
        put("ps", FileCategory.DOCUMENT);
        put("eps", FileCategory.DOCUMENT);
        put("pub", FileCategory.DOCUMENT);
        put("md", FileCategory.DOCUMENT);
        put("wp", FileCategory.DOCUMENT);
        put("csv", FileCategory.DOCUMENT);

        put("pxl", FileCategory.DOCUMENT);
        put("psw", FileCategory.DOCUMENT);
        put("odt", FileCategory.DOCUMENT);
        put("odm", FileCategory.DOCUMENT);
        put("ott", FileCategory.DOCUMENT);
        put("odp", FileCategory.DOCUMENT);
        put("odf", FileCategory.DOCUMENT);

        put("log", FileCategory.DOCUMENT);
        put("conf", FileCategory.DOCUMENT);

        // APPLICATIONS
        put("app", FileCategory.APPLICATION);
        put("apk", FileCategory.APPLICATION);
        // This second put for cab replaces the ARCHIVE entry above, so getCategory("cab") returns
        // APPLICATION and isArchive("cab") returns false.
        put("cab", FileCategory.APPLICATION);
        put("exe", FileCategory.APPLICATION);
        put("msi", FileCategory.APPLICATION);
        put("bat", FileCategory.APPLICATION);
        put("sh", FileCategory.APPLICATION);
        put("pkg", FileCategory.APPLICATION);
        put("jar", FileCategory.APPLICATION);
        put("swf", FileCategory.APPLICATION);

        // TORRENTS
        put("torrent", FileCategory.TORRENT);
    }});

    /**
     * Each pattern must match the whole lowercased extension: r00 and r123 match, while r, rar and
     * xr01 don't; rar itself is found in the table. Adding a pattern widens getCategory and
     * isArchive only.
     */
    private static List<Pattern> RAR_PATTERNS = Arrays.asList(Pattern.compile("r\\d+"));

    /**
     * Looks up the lowercased extension and, on a miss, tries the pattern, else OTHER. Example:
     * "R01" becomes "r01", misses the table, matches r followed by digits and returns ARCHIVE;
     * "xyz" and "" both return OTHER.
     */
    public static FileCategory getCategory(String extension) {
        FileCategory category = EXTENSIONS.get(extension.toLowerCase());
        return category == null ? guessCategory(extension.toLowerCase()) : category;
    }

    /**
     * Receives an extension that getCategory has already lowercased.
     */
    private static FileCategory guessCategory(String extension) {
        if (matchesRarPattern(extension)) {
            return FileCategory.ARCHIVE;
        }

        return FileCategory.OTHER;
    }

    /**
     * && binds tighter than ||, so the result is true when the table says ARCHIVE or the pattern
     * matches, the same answer as comparing getCategory with ARCHIVE.
     */
    public static boolean isArchive(String extension) {
        FileCategory category = EXTENSIONS.get(extension.toLowerCase());
        return category != null && category == FileCategory.ARCHIVE || matchesRarPattern(extension.toLowerCase());
    }

    /**
     * Uses matches, not find, so a pattern must cover the entire string; callers pass lowercase
     * input.
     */
    private static boolean matchesRarPattern(String extension) {
        for (Pattern pattern : RAR_PATTERNS) {
            if (pattern.matcher(extension).matches()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isImage(String extension) {
        return hasCategory(extension, FileCategory.IMAGE);
    }

    public static boolean isAudio(String extension) {
        return hasCategory(extension, FileCategory.AUDIO);
    }

    public static boolean isVideo(String extension) {
        return hasCategory(extension, FileCategory.VIDEO);
    }

    /**
     * True when the table puts the extension in VIDEO or AUDIO, for example mp4, mp3 or vob.
     */
    public static boolean isMedia(String extension) {
        return isVideo(extension) || isAudio(extension);
    }

    /**
     * These three are exact case-insensitive comparisons that skip the table: "M3U8" matches, but
     * "m3u8 " with a trailing space or ".m3u8" with a dot doesn't.
     */
    public static boolean isM3u8(String extension) {
        return extension.toLowerCase().equals("m3u8");
    }

    public static boolean isTs(String extension) {
        return extension.toLowerCase().equals("ts");
    }

    public static boolean isM4s(String extension) {
        return extension.toLowerCase().equals("m4s");
    }

    /**
     * Table lookup only, so an extension absent from the table returns false for every category,
     * even one that getCategory would guess as ARCHIVE.
     */
    private static boolean hasCategory(String extension, FileCategory category) {
        FileCategory c = EXTENSIONS.get(extension.toLowerCase());
        return (c != null && c == category);
    }
}
