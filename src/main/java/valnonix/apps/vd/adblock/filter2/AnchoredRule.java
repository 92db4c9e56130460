/*
 * Holds one token-based network rule, together with its character fingerprint and its anchoring,
 * and tests request URLs against it. matches first asks the NetworkRule whether the request
 * options and domain apply. It then checks that the request's fingerprint covers the rule's
 * fingerprint, and only then walks the tokens with UrlMatcher. write and read store tokens,
 * fingerprint, anchoring and options in that fixed order, so the two must change together.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.filter.serial.FilterStreams;
import valnonix.apps.vd.filter.serial.Writable;

public class AnchoredRule implements Writable {
    private List<Token> tokens;
    private FingerPrint fingerPrint;
    private Anchoring anchor;
    private NetworkRule options;

    /**
     * Derives the fingerprint from the tokens; the private constructor takes a ready-made one so
     * read can restore the stored value without rescanning.
     */
    public AnchoredRule(List<Token> tokens, Anchoring anchor, NetworkRule options) {
        this(tokens, new FingerPrint(tokens), anchor, options);
    }

    private AnchoredRule(List<Token> tokens, FingerPrint fingerPrint, Anchoring anchor, NetworkRule options) {
        this.tokens = tokens;
        this.fingerPrint = fingerPrint;
        this.anchor = anchor;
        this.options = options;
    }

    /**
     * fingerPrint is the caller's precomputed fingerprint of url, not this rule's own.
     */
    public boolean matches(String url, String domain, FingerPrint fingerPrint, RequestOptions requestOptions) {
        return options.matches(requestOptions, domain) && matchesTokens(url, fingerPrint);
    }

    public long getFlags() {
        return options.getWhiteListOptions();
    }

    @Override
    public String toString() {
        return "matchData: " + tokens + ", matchAnchor: " + anchor + ", matchFingerPrint: " + fingerPrint + ", options: " + options;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnchoredRule anchored = (AnchoredRule) o;

        return !(!ObjectHelper.equal(tokens, anchored.tokens) || !ObjectHelper.equal(fingerPrint, anchored.fingerPrint)
                || !ObjectHelper.equal(anchor, anchored.anchor) || !ObjectHelper.equal(options, anchored.options));
    }

    @Override
    public int hashCode() {
        // Hashes only the fingerprint; equal rules share it, so this agrees with equals, while
        // unequal rules built from the same characters collide.
        return ObjectHelper.hashAll(fingerPrint);
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        FilterStreams.writeWritableList(output, tokens);
        fingerPrint.write(output);
        anchor.write(output);
        options.write(output);
    }

    public static AnchoredRule read(DataInputStream input) throws IOException {
        return new AnchoredRule(FilterStreams.readTokenList(input), FingerPrint.read(input),
                Anchoring.read(input), NetworkRule.read(input));
    }

    private boolean matchesTokens(String url, FingerPrint fingerPrint) {
        // The subset check rejects a URL lacking any character the tokens use before the costlier
        // token scan runs.
        return fingerPrint.contains(this.fingerPrint) && UrlMatcher.matchesTokens(this.tokens, this.anchor, url);
    }
}
