/*
 * Static helpers that decide whether a URL fits an ordered token list under an anchoring, and
 * whether a domain passes include and exclude domain lists.
 */
package valnonix.apps.vd.adblock.filter2;

import java.util.List;

public class UrlMatcher {

    /**
     * Tokens must occur in order without overlap, each search starting where the previous match
     * ended; e.g. ["ad", "js"] with NoAnchoring matches "x/ad/a.js" (ad at 2, js at 7) but not
     * "x/js/ad". An empty list matches any URL.
     */
    public static boolean matchesTokens(List<Token> data, Anchoring anchoring, String url) {
        if (data.isEmpty()) return true;

        int charPos = 0;
        int tokenIndex = 0;

        if (anchoring.isLeftAnchored()) {
            if (!PatternUtils.startsWithPattern(url, data.get(0))) return false;
            charPos += data.get(0).getLength();
            tokenIndex++;
        } else if (anchoring.isDomainAnchored()) {
            Token firstToken = data.get(0);
            int pos = findDomainToken(firstToken, url);
            if (pos == -1) return false;

            charPos = pos + firstToken.getLength();
            tokenIndex++;
        }

        while (tokenIndex < data.size()) {
            Token token = data.get(tokenIndex);
            int pos = PatternUtils.indexOfPattern(url, token, charPos);
            if (pos == -1) return false;
            // A right-anchored last token is taken at the URL's end, past any earlier occurrence.
            if (anchoring.isRightAnchored() && tokenIndex == data.size() - 1
                    && PatternUtils.matchesAt(url, token, url.length() - token.getLength()))
                pos = url.length() - token.getLength();

            charPos = pos + token.getLength();
            tokenIndex++;
        }

        // Right anchoring holds only if the last match ended exactly at the URL's end; without it,
        // any leftover tail is allowed.
        return !anchoring.isRightAnchored() || charPos == url.length();
    }

    public static boolean isEmptyList(List<DomainPattern> domains) {
        return domains.isEmpty();
    }

    /**
     * An empty include list admits every domain; a domain matching any exclude pattern is rejected
     * even when it is also included.
     */
    public static boolean matchesIncludeExclude(String domain, List<DomainPattern> includeDomains, List<DomainPattern> excludeDomains) {
        return (includeDomains.isEmpty() || anyMatches(domain, includeDomains))
                && (excludeDomains.isEmpty() || !anyMatches(domain, excludeDomains));
    }

    private static boolean anyMatches(String domain, List<DomainPattern> domains) {
        for (DomainPattern pattern : domains) {
            if (pattern.matches(domain)) return true;
        }

        return false;
    }

    private static int findDomainToken(Token token, String url) {
        int idx;
        int startSearchIdx;
        String protocolString = "://";
        idx = url.indexOf(protocolString);
        if (idx == -1)
            startSearchIdx = 0;
        else
            startSearchIdx = idx + protocolString.length();

        idx = PatternUtils.indexOfPattern(url, token, startSearchIdx);
        if (idx == -1) return -1;
        // The token must begin the host or follow a dot: "ad.test" is found in "cdn.ad.test/x" at
        // 4, after '.', but in "bad.test/" at 1, after 'b', which is rejected.
        if (idx != startSearchIdx && url.charAt(idx - 1) != '.') return -1;

        int hostEnd = findHostEnd(url, startSearchIdx);
        // A hit at or past the first '/' or ':' after the scheme lies outside the host and is
        // rejected.
        return (idx >= hostEnd) ? -1 : idx;
    }

    private static int findHostEnd(String url, int start) {
        for (int i = start; i < url.length(); i++) {
            if ((url.charAt(i) == '/') || (url.charAt(i) == ':'))
                return i;
        }

        return url.length();
    }
}
