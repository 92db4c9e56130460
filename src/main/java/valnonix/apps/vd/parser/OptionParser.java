/*
 * Finds the "$" options part of a network filter and turns its comma-separated options into a
 * NetworkRule. parseOptions walks the string one option at a time: findOptionEnd locates the next
 * comma, a leading "~" marks the option as negated, and applyOption identifies the name through
 * matchesOption and sets the matching flag. Domain lists go to the shared DomainParser. A negated
 * ping, websocket, webrtc, generichide or genericblock option makes the whole result null.
 */
package valnonix.apps.vd.parser;

import android.support.v4.util.Pair;

import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.filter2.DomainPattern;
import valnonix.apps.vd.adblock.filter2.NetworkRule;

public class OptionParser {

    private static final String TAG = "OptionParser";

    private DomainParser domainParser;

    public OptionParser(DomainParser domainParser) {
        this.domainParser = domainParser;
    }

    public int indexOfOptionsSeparator(String filterString) {
        // The last "$" is used, so an earlier "$" stays part of the pattern; "ads.js$script" gives
        // 6.
        int index = filterString.lastIndexOf('$');
        if (index == -1) return index;

        // No options part if a '/' follows the last '$'.
        if (filterString.indexOf('/', index + 1) != -1) {
            return -1;
        }

        return index;
    }

    /**
     * Parses the options part of the string into a NetworkRule object.
     *
     * @param optionsString to be parsed.
     * @param startIndex of first option in string.
     * @return options object or null if faulty options string.
     */
    public NetworkRule parseOptions(String optionsString, int startIndex) {
        // The caller may pass the index of the "$" itself or the first character after it; either
        // way parsing starts at the first option.
        if (optionsString.charAt(startIndex) == '$') {
            startIndex++;
        }

        NetworkRule networkRule = new NetworkRule();
        while (true) {
            // Example: for "script,~image" the first end is 6; after the comma is skipped the next
            // is 13, and at 13 findOptionEnd returns -1, which ends the loop.
            int endIndex = findOptionEnd(optionsString, startIndex);
            if (endIndex == -1) break;

            // Negation applies only to the option it prefixes; domain= ignores the flag, since "~"
            // inside the domain list is handled by DomainParser.
            boolean anti = optionsString.charAt(startIndex) == '~';
            if (anti) {
                startIndex++;
            }

            boolean shouldContinue = applyOption(
                optionsString,
                startIndex,
                endIndex,
                networkRule,
                anti
            );

            if (!shouldContinue) return null;

            startIndex = endIndex;

            // endIndex is always a comma or the string end, so the comma is skipped here; at the
            // end, continue lets findOptionEnd return -1 and stop the loop.
            if (startIndex == optionsString.length() || optionsString.charAt(startIndex) != ',') {
                continue;
            }

            startIndex++;
        }

        return networkRule;
    }

    private boolean applyOption(String optionString,
                               int optionStartIndex,
                               int optionEndIndex,
                               NetworkRule networkRule,
                               boolean anti) {
        // The first name that matches wins, and an option matching no name is ignored while the
        // rule is kept.
        if (matchesOption("script", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiScript();
            else networkRule.enableScript();
        } else if (matchesOption("image", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiImage();
            else networkRule.enableImage();
        } else if (matchesOption("stylesheet", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiStylesheet();
            else networkRule.enableStylesheet();
        } else if (matchesOption("object", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiObject();
            else networkRule.enableObject();
        } else if (matchesOption("object-subrequest", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiObjectSubrequest();
            else networkRule.enableObjectSubrequest();
        } else if (matchesOption("document", optionString, optionStartIndex)) {
            // For document, the negated form clears the flag through disableDocument instead of
            // setting an anti flag; third-party and elemhide below work the same way.
            if (anti) networkRule.disableDocument();
            else networkRule.enableDocument();
        } else if (matchesOption("subdocument", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiSubdocument();
            else networkRule.enableSubdocument();
        } else if (matchesOption("xmlhttprequest", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiXmlHttpRequest();
            else networkRule.enableXmlHttpRequest();
        } else if (matchesOption("popup", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiPopup();
            else networkRule.enablePopup();
        } else if (matchesOption("other", optionString, optionStartIndex)) {
            if (anti) networkRule.enableAntiOther();
            else networkRule.enableOther();
        } else if (matchesOption("domain=", optionString, optionStartIndex)) {
            // The domain list runs only to the option end, so it stops at the next comma;
            // "domain=a.com|~b.com" gives a.com included and b.com excluded.
            parseDomainOption(
                optionString,
                optionStartIndex + "domain=".length(),
                optionEndIndex,
                networkRule
            );
        } else if (matchesOption("third-party", optionString, optionStartIndex)) {
            if (anti) networkRule.disableThirdParty();
            else networkRule.enableThirdParty();
        } else if (matchesOption("ping", optionString, optionStartIndex)) {
            if (anti) {
                Logger.info(TAG, "Discarding filter with anti ping option: " + optionString);
                // Returning false makes parseOptions return null, so the whole filter line is
                // discarded rather than kept without this option.
                return false;
            }
            networkRule.enablePing();
        } else if (matchesOption("websocket", optionString, optionStartIndex)) {
            if (anti) {
                Logger.info(TAG, "Discarding filter with anti websocket option: " + optionString);
                return false;
            }
            networkRule.enableWebSocket();
        } else if (matchesOption("webrtc", optionString, optionStartIndex)) {
            if (anti) {
                Logger.info(TAG, "Discarding filter with anti webwtc option: " + optionString);
                return false;
            }
            networkRule.enableWebRtc();
        } else if (matchesOption("elemhide", optionString, optionStartIndex)) {
            if (anti) networkRule.disableElemHide();
            else networkRule.enableElemHide();
        } else if (matchesOption("generichide", optionString, optionStartIndex)) {
            if (anti) {
                Logger.info(TAG, "Discarding filter with anti generichide option: " + optionString);
                return false;
            }
            networkRule.enableGenericHide();
        } else if (matchesOption("genericblock", optionString, optionStartIndex)) {
            if (anti) {
                Logger.info(TAG, "Discarding filter with anti genericblock option: " + optionString);
                return false;
            }
            networkRule.enableGenericBlock();
        }

        return true;
    }

    private void parseDomainOption(String options,
                                  int domainStartIndex,
                                  int domainEndIndex,
                                  NetworkRule networkRule) {
        String domainsString = options.substring(domainStartIndex, domainEndIndex).trim();
        Pair<List<DomainPattern>, List<DomainPattern>> result =
                domainParser.parseDomains(domainsString);
        networkRule.setDomainList(result.first);
        networkRule.setAntiDomainList(result.second);
    }

    private int findOptionEnd(String options, int startIndex) {
        // Returning -1 here is the only way parseOptions' loop ends without a null result.
        if (startIndex >= options.length()) return -1;

        int endIndex = options.indexOf(',', startIndex);
        if (endIndex == -1) {
            endIndex = options.length();
        }
        return endIndex;
    }

    private boolean matchesOption(String param, String options, int optionStartIndex) {
        if (!options.startsWith(param, optionStartIndex)) {
            return false;
        }

        // A name that reaches the end of the string matches at once; otherwise the next character
        // must be a comma, except for names ending in "=", whose value follows.
        if (param.length() + optionStartIndex >= options.length()) {
            return true;
        }

        return (options.charAt(optionStartIndex + param.length()) == ',')
                || param.charAt(param.length() - 1) == '=';
    }
}
