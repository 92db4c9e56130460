package valnonix.apps.text;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class StringUtils {

    private StringUtils() {}

    /**
     * Skips whitespace and Unicode space characters, such as U+00A0 and U+3000, which trim()
     * keeps. Returns the length when there is no other character.
     */
    public static int firstNonSpaceIndex(String s) {
        int index = 0;
        // A null string throws; an empty or all-space one gives its length.
        while (index < s.length() && isSpace(s.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Returns i when the character at i is a letter or digit and no '/' follows, else -1.
     */
    public static int findExtensionStart(String path, int i) {
        // For "a.mp4" with i 2 this returns 2; for "x.b/c" with i 2 it returns -1 because a '/'
        // follows.
        if (i < path.length() && Character.isLetterOrDigit(path.charAt(i)) && path.indexOf('/', i) == -1) {
            return i;
        }
        return -1;
    }

    /**
     * Returns the first index from the given one that is not a letter or digit, or the length.
     */
    public static int findExtensionEnd(String path, int from) {
        int index = from;
        // For "a.mp4?x" from 2 this returns 5, the index of '?'.
        while (index < path.length() && Character.isLetterOrDigit(path.charAt(index))) {
            index++;
        }
        return index;
    }

    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
