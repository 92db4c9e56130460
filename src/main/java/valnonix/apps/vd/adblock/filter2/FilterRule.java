/*
 * Represents one network filter rule in one of three forms: options only, a token sequence with
 * anchoring and fingerprint, or a regular expression, each optionally marked as an exception.
 * matches always consults the NetworkRule first. A regex, when present, decides the result;
 * otherwise tokens are matched through the fingerprint and UrlMatcher. A rule with neither matches
 * every request its options accept. Nullable parts are serialized with FilterStreams helpers in a
 * fixed order that read mirrors.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.filter.serial.FilterStreams;
import valnonix.apps.vd.filter.serial.Writable;

public class FilterRule implements Writable {
    private static final String TAG = "FilterRule";

    private List<Token> tokens;
    private Pattern regex;
    private FingerPrint fingerPrint;
    private Anchoring anchor;
    private NetworkRule options;
    private boolean exception;

    /**
     * Created on the first regex match and reset for each later URL, so one Matcher is reused for
     * the rule's life; transient keeps it out of Java serialization.
     */
    private transient Matcher matcher = null;

    /**
     * Shared by the public constructors, which leave unused parts null; read also uses it to
     * restore a stored fingerprint instead of recomputing it.
     */
    private FilterRule(List<Token> tokens, Pattern regex, FingerPrint fingerPrint, Anchoring anchor, NetworkRule options, boolean exception) {
        this.tokens = tokens;
        this.regex = regex;
        this.fingerPrint = fingerPrint;
        this.anchor = anchor;
        this.options = options;
        this.exception = exception;
    }

    public FilterRule(NetworkRule options, boolean exception) {
        this(null, null, null, null, options, exception);
    }

    public FilterRule(List<Token> tokens, Anchoring anchor, NetworkRule options, boolean exception) {
        this(tokens, null, new FingerPrint(tokens), anchor, options, exception);
    }

    public FilterRule(Pattern regex, NetworkRule options, boolean exception) {
        this(null, regex, null, null, options, exception);
    }

    public boolean isException() {
        return exception;
    }

    public boolean matches(RequestInfo request) {
        if (!options.matches(request.options, request.domain)) return false;

        // regex is checked before tokens; no public constructor sets both, but a stream holding
        // both would match by regex only.
        if (regex != null) return matchesRegex(request.url);
        else if (tokens != null) return matchesTokens(request.url, request.fingerPrint);

        return true;
    }

    @Override
    public String toString() {
        return "matchData: " + tokens + ", matchAnchor: " + anchor + ", matchFingerPrint: " + fingerPrint
                + ", matchRegex: " + regex + ", options: " + options + ", isException: " + exception;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterRule that = (FilterRule) o;

        return !(!ObjectHelper.equal(tokens, that.tokens) || !ObjectHelper.equal(fingerPrint, that.fingerPrint)
                || !ObjectHelper.equal(anchor, that.anchor) || !sameRegex(that.regex) || !ObjectHelper.equal(options, that.options)
                || !ObjectHelper.equal(exception, that.exception));

    }

    @Override
    public int hashCode() {
        // Uses the pattern text because Pattern keeps identity equality; leaving flags out only
        // adds collisions, never breaks agreement with equals.
        return ObjectHelper.hashAll(fingerPrint, regex == null ? null : regex.pattern());
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        FilterStreams.writeOptionalWritableList(output, tokens);
        FilterStreams.writeNullablePattern(output, regex);
        FilterStreams.writeNullableWritable(output, fingerPrint);
        FilterStreams.writeNullableWritable(output, anchor);
        options.write(output);
        output.writeBoolean(exception);
    }

    public static FilterRule read(DataInputStream input) throws IOException {
        return new FilterRule(FilterStreams.readOptionalTokenList(input), FilterStreams.readNullablePattern(input),
                FilterStreams.readOptionalFingerPrint(input), FilterStreams.readOptionalAnchoring(input),
                NetworkRule.read(input), input.readBoolean());
    }

    /**
     * Two patterns count as the same only if both are null, or both have equal text and equal
     * compile flags.
     */
    private boolean sameRegex(Pattern other) {
        if (this.regex == null) {
            return (other == null);
        }

        return (other != null && this.regex.flags() == other.flags() && this.regex.pattern().equals(other.pattern()));
    }

    private boolean matchesRegex(String url) {
        try {
            if (regex == null) return false;

            if (matcher == null)
                matcher = regex.matcher(url);
            else
                matcher.reset(url);

            return matcher.find();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Exception while matching regex: " + regex.pattern() + " vs url: " + url, e);
            return false;
        }
    }

    private boolean matchesTokens(String url, FingerPrint fingerPrint) {
        // Same two-step test as in AnchoredRule: fingerprint subset check first, then the ordered
        // token walk.
        return fingerPrint.contains(this.fingerPrint) && UrlMatcher.matchesTokens(tokens, anchor, url);
    }
}
