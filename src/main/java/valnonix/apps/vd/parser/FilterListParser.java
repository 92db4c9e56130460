/*
 * Turns the text of a filter subscription into a FilterList. parseSubscriptionWithFlags checks the
 * first line for the header, then reads trimmed lines one at a time and sends each to parseLine.
 * parseLine routes comments to HeaderParser, element-hiding lines to parseElementHide and
 * everything else to parseFilter. Network filters are split into an optional "@@" exception
 * prefix, an option part parsed by OptionParser, and either a regex or an anchored wildcard
 * pattern. One DomainParser is shared by element hiding and by OptionParser's domain= handling.
 */
package valnonix.apps.vd.parser;

import android.os.Build;
import android.support.v4.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.filter2.AnchoredRule;
import valnonix.apps.vd.adblock.filter2.Anchoring;
import valnonix.apps.vd.adblock.filter2.CosmeticFilter;
import valnonix.apps.vd.adblock.filter2.DomainPattern;
import valnonix.apps.vd.adblock.filter2.FilterList;
import valnonix.apps.vd.adblock.filter2.FilterRule;
import valnonix.apps.vd.adblock.filter2.NetworkRule;
import valnonix.apps.vd.adblock.filter2.Token;

public class FilterListParser {

    private static final String TAG = "FilterListParser";

    private HeaderParser headerParser;
    private DomainParser domainParser;
    private OptionParser optionParser;

    public FilterListParser() {
        headerParser = new HeaderParser();
        domainParser = new DomainParser();
        optionParser = new OptionParser(domainParser);
    }

    public FilterList parseSubscription(String url, String contents) {
        return parseSubscriptionWithFlags(url, contents, 0);
    }

    /**
     * Bit 1 of options makes the parser read the whole input even after a redirect URL is seen.
     * parseSubscription passes 0, so parsing stops at the first line after a redirect header.
     */
    public FilterList parseSubscriptionWithFlags(String url, String contents, int options) {
        BufferedReader reader = new BufferedReader(new StringReader(contents));

        // Check first line to make sure it is valid subscription
        String firstLine = readLine(reader);
        // Empty contents, or a first line not starting with the header marker, yields an invalid
        // list for the URL with no rules parsed.
        if (firstLine == null || !isHeaderLine(firstLine)) {
            return FilterList.createInvalid(url);
        }

        FilterList filterList = FilterList.createValid(url);
        filterList.reserveCapacity();

        // Now start parsing, until the end of file or
        // we have all data we need
        String line;
        // All three conditions are checked before each line, so parsing ends at end of input, once
        // the list reports itself invalid, or once a redirect URL is recorded without flag 1.
        while ((line = readLine(reader)) != null &&
                filterList.isValid() &&
                !shouldStopReading(filterList, options)) {

            parseLine(line, filterList);
        }

        filterList.trimCapacity();
        return filterList;
    }

    // ================================
    // Util
    // ================================

    private boolean isHeaderLine(String line) {
        return line.startsWith("[Adblock Plus");
    }

    private boolean shouldStopReading(FilterList filterList, int options) {
        // Flag 1: keep reading even when a redirect url is set
        if ((options & 1) > 0) {
            return false;
        }
        return filterList.hasRedirectUrl();
    }

    private void parseLine(String line, FilterList filterList) {
        if (line.isEmpty()) return;

        // Comments are tested first, so a "!" line containing "##" goes to HeaderParser and never
        // becomes an element-hiding rule; "#?#" lines are then dropped before the "#@#" and "##"
        // tests.
        if (headerParser.isComment(line)) {
            headerParser.parseLine(line, filterList);
        } else if (line.contains("#?#")) {
            // Lines with "#?#" are skipped
        } else if (line.contains("#@#")) {
            parseElementHide(line, filterList, true);
        } else if (line.contains("##")) {
            parseElementHide(line, filterList, false);
        } else {
            try {
                parseFilter(line, filterList);
            } catch (IndexOutOfBoundsException e) {
                // A line with anchors or "@@" and no pattern, such as "|" or "@@", is dropped.
                Logger.info(TAG, "Discarding malformed filter: " + line);
            }
        }
    }

    /**
     * Parses filter options etc. and adds the filter to filter list.
     * Filters that are not supported will be discarded.
     *
     * @param line to be parsed as filter.
     * @param filterList result of parsing to be added to.
     */
    private void parseFilter(String line, FilterList filterList) {
        boolean antiFilter = false;
        // startIndex and endIndex bound the pattern part of the line, and each optional piece
        // below narrows them: the prefix from the left, the options and anchors from the right.
        int startIndex = 0, endIndex = line.length();

        // Optional anti filter prefix
        if (line.startsWith("@@")) {
            startIndex += "@@".length();
            antiFilter = true;
        }

        // Optional filter option part
        int separatorIndex = optionParser.indexOfOptionsSeparator(line);
        NetworkRule networkRule = new NetworkRule();
        // Example: in "||ads.com^$script" the separator is at 10, options are parsed from 11, and
        // endIndex becomes 10, so the pattern part stops before "$".
        if (separatorIndex != -1) {
            // Note, can return null if options have errors
            networkRule = optionParser.parseOptions(line, separatorIndex + 1);
            // A null rule means an option the parser refuses, such as a negated ping, and the
            // whole line is dropped.
            if (networkRule == null) return;

            endIndex = separatorIndex;
        }

        // If only options, add as matching filter
        if (separatorIndex == startIndex) {
            filterList.addMatchingFilter(new FilterRule(networkRule, antiFilter));
            return;
        }

        // Optional regex part
        if (isRegexFilter(line, startIndex, endIndex)) {
            Pattern compiledPattern = compileRegex(line, startIndex, endIndex);
            if (compiledPattern != null) {
                filterList.addMatchingFilter(
                    new FilterRule(compiledPattern, networkRule, antiFilter)
                );
            }
            return;
        }

        // Optional anchoring before string
        Anchoring anchoring = Anchoring.NoAnchoring;
        // "||" is tested before a single "|", so a domain anchor is not read as a left anchor
        // followed by a stray bar.
        if (line.startsWith("||", startIndex)) {
            anchoring = Anchoring.DomainAnchored;
            startIndex += "||".length();
        } else if (line.charAt(startIndex) == '|') {
            anchoring = Anchoring.LeftAnchored;
            startIndex++;
        }

        // Optional anchoring after string
        if (line.charAt(endIndex - 1) == '|') {
            if (anchoring == Anchoring.LeftAnchored) {
                anchoring = Anchoring.LeftRightAnchored;
            } else if (anchoring == Anchoring.DomainAnchored) {
                anchoring = Anchoring.DomainRightAnchored;
            } else {
                anchoring = Anchoring.RightAnchored;
            }
            endIndex--;
        }

        // Optional pattern string
        if (antiFilter && networkRule.hasWhiteListOptions()) {
            String patternString = line.substring(startIndex, endIndex).trim();
            filterList.addWhiteListFilter(
                    new AnchoredRule(
                            parseWildcards(patternString),
                            anchoring,
                            networkRule
                    )
            );
        } else {
            String patternString = line.substring(startIndex, endIndex).trim();
            filterList.addMatchingFilter(new FilterRule(
                    parseWildcards(patternString),
                    anchoring,
                    networkRule,
                    antiFilter
            ));
        }
    }

    private Pattern compileRegex(String filterString, int startIndex, int endIndex) {
        try {
            // Only one leading and one trailing slash are removed; an empty body left after that,
            // as in "//", returns null and the filter is dropped.
            if (filterString.charAt(startIndex) == '/') startIndex += 1;
            if (filterString.charAt(endIndex - 1) == '/') endIndex -= 1;
            if (startIndex >= endIndex) return null;
            return Pattern.compile(filterString.substring(startIndex, endIndex));
        } catch (Exception e) {
            Logger.info(TAG, "Discarding filter with bad regex: " + filterString);
            return null;
        }
    }

    private boolean isRegexFilter(String filterString, int startIndex, int endIndex) {
        if (endIndex - startIndex < 2) return false;
        return filterString.charAt(startIndex) == '/' && filterString.charAt(endIndex - 1) == '/';
    }

    private List<Token> parseWildcards(String patternString) {
        // "*" splits the pattern into literal tokens: "ad*banner**.js" becomes ad, banner and .js,
        // and a pattern made only of stars gives an empty list.
        StringTokenizer tokenizer = new StringTokenizer(patternString, "*");
        ArrayList<Token> wildcards = new ArrayList<Token>(tokenizer.countTokens());
        while (tokenizer.hasMoreTokens()) {
            String currentToken = tokenizer.nextToken();
            if (!currentToken.isEmpty()) {
                wildcards.add(new Token(currentToken));
            }
        }
        wildcards.trimToSize();
        return wildcards;
    }

    private void parseElementHide(String line, FilterList filterList, boolean anti) {
        // An SDK_INT of 0 passes this check, so the rule is still parsed in that case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT > 0) {
            // Element hiding rules are skipped below KitKat
            return;
        }

        String hidePrefix = anti ? "#@#" : "##";
        int index = line.indexOf(hidePrefix);
        String selector = line.substring(index + hidePrefix.length()).trim();
        // Example: "a.com,~b.com##.ad" gives selector .ad, included [a.com] and excluded [b.com];
        // "##.ad" has index 0 and so no domains.
        String domainString = index > 0 ? line.substring(0, index).trim() : "";

        Pair<List<DomainPattern>, List<DomainPattern>> result =
            domainParser.parseDomains(domainString);

        filterList.addCosmeticFilter(new CosmeticFilter(
            selector, result.first, result.second, anti
        ));
    }

    /**
     * Reads the next line from reader and trims it.
     *
     * @param reader to read from.
     * @return trimmed line or null if end is reached or there was an exception.
     */
    private String readLine(BufferedReader reader) {
        try {
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
