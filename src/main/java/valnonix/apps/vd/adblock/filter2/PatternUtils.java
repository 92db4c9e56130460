/*
 * Matches URL text against filter pattern tokens in which '^' stands for one separator character.
 * Tokens without that placeholder use plain String startsWith and indexOf. The others are compared
 * character by character through charMatches. A separator is any ASCII character other than a
 * letter, a digit, or one of _ - . %.
 */
package valnonix.apps.vd.adblock.filter2;

public class PatternUtils {

    /**
     * True when '^' occurs anywhere in the pattern.
     */
    public static boolean hasSeparatorChar(String pattern) {
        return pattern.indexOf('^') != -1;
    }


    public static boolean charMatches(char urlChar, char patternChar) {
        // A pattern '^' matches a literal '^' through the equality test, and any separator through
        // isSeparatorChar. For example, '^' against '/' is true, and '^' against 'a' is false.
        return (patternChar == urlChar) ||
                (patternChar == '^' && isSeparatorChar(urlChar));
    }


    public static boolean startsWithPattern(String text, Token pattern) {
        return PatternUtils.matchesAt(text, pattern, 0);
    }


    public static boolean matchesAt(String url, Token pattern, int offset) {
        if (pattern.hasSeparatorPlaceholder()) {
            return regionMatchesAt(url, pattern.getText(), offset);
        } else {
            return url.startsWith(pattern.getText(), offset);
        }
    }


    public static int indexOfPattern(String url, Token pattern, int fromIndex) {
        if (pattern.hasSeparatorPlaceholder()) {
            return indexOfString(url, pattern.getText(), fromIndex);
        } else {
            return url.indexOf(pattern.getText(), fromIndex);
        }
    }


    // Implementation


    private static boolean regionMatchesAt(String originalUrl, String pattern, int offset) {
        // Out-of-range cases return false instead of throwing. For example, a URL of length 10
        // with a 4-char pattern at offset 7 needs 11 characters, so the result is false.
        if (offset < 0 || pattern.length() + offset > originalUrl.length()) {
            return false;
        }

        for (int i = 0; i < pattern.length(); ++i) {
            char patternChar = pattern.charAt(i);
            char urlChar = originalUrl.charAt(offset + i);

            if (!charMatches(urlChar, patternChar)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Works like String.indexOf but compares characters through charMatches, so '^' in the pattern
     * can line up with a separator in the URL.
     */
    private static int indexOfString(String originalUrl, String pattern, int offset) {
        int url_length = originalUrl.length();
        int pattern_length = pattern.length();

        // An offset at or past the end finds an empty pattern at the URL length and anything else
        // nowhere, the same as String.indexOf.
        if (offset >= url_length) {
            return (pattern_length == 0 ? url_length : -1);
        }

        if (offset < 0) {
            offset = 0;
        }

        if (pattern_length == 0) {
            return offset;
        }

        // The last start index at which the whole pattern still fits. For example, a 10-char URL
        // with a 3-char pattern gives 7.
        int str_length_minus_test_length = url_length - pattern_length;
        char pattern_first_char = pattern.charAt(0);
        int source_offset = offset;

        while (true) {
            // Locate the start of a possible match
            // by searching for the first character of the pattern
            while (source_offset <= str_length_minus_test_length &&
                    !charMatches(originalUrl.charAt(source_offset), pattern_first_char)) {
                source_offset++;
            }

            // If there aren't enough chars left, there can't be a match
            if (source_offset > str_length_minus_test_length) {
                break;
            }

            int offset1 = source_offset + 1;
            int offset2 = 1;
            // end_loc is one past the candidate's last character. For example, at start 2 with a
            // 3-char pattern, offset1 is 3 and end_loc is 5, so URL chars 3 and 4 are compared
            // with pattern chars 1 and 2.
            int end_loc = offset1 + pattern_length - 1;

            // Keep on searching for match
            while (offset1 < end_loc &&
                    charMatches(originalUrl.charAt(offset1), pattern.charAt(offset2))) {
                offset1++;
                offset2++;
            }

            // (Yes, we have a match)
            if (offset1 == end_loc) {
                return source_offset;
            }

            // After a mismatch the scan restarts one character later without skipping ahead, so
            // the work grows with URL length times pattern length.
            ++source_offset;
        }

        return -1;
    }


    public static boolean isSeparatorChar(char c) {
        switch(c) {
            case '_':
            case '-':
            case '.':
            case '%':
                return false;
            default:
        }

        if((c >= 'a' && c <= 'z'))
            return false;

        if((c >= 'A' && c <= 'Z'))
            return false;

        if((c >= '0' && c <= '9'))
            return false;

        // Any other ASCII character, such as '/', '?', ':' or '=', is a separator. Characters at
        // or above 128 never are.
        if(c < 128)
            return true;

        return false;
    }
}
