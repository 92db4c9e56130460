/*
 * Splits a domain list string into included domains and excluded (tilde-prefixed) domains,
 * returned as a pair of pattern lists.
 */
package valnonix.apps.vd.parser;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import valnonix.apps.vd.adblock.filter2.DefaultFilters;
import valnonix.apps.vd.adblock.filter2.DomainPattern;

public class DomainParser {

    /**
     * Commas and pipes both separate entries, and whitespace around them is absorbed by the split.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s*[,|]\\s*");

    public Pair<List<DomainPattern>, List<DomainPattern>> parseDomains(String domainString) {
        if (domainString.isEmpty()) {
            // Empty input returns the shared DefaultFilters.emptyList for both sides instead of
            // allocating lists.
            return Pair.create(DefaultFilters.emptyList, DefaultFilters.emptyList);
        }

        ArrayList<DomainPattern> domainList = new ArrayList<>(16);
        ArrayList<DomainPattern> antiDomainList = new ArrayList<>(16);

        String[] domains = SEPARATOR_PATTERN.split(domainString);
        for (String domain : domains) {
            if (domain.isEmpty()) continue;

            // Example: "a.com | ~b.com" gives [a.com] included and [b.com] excluded, with the
            // tilde removed.
            if (domain.charAt(0) == '~') {
                domain = domain.substring(1);
                antiDomainList.add(new DomainPattern(domain));
            } else {
                domainList.add(new DomainPattern(domain));
            }
        }

        domainList.trimToSize();
        antiDomainList.trimToSize();

        return Pair.create(domainList, antiDomainList);
    }

}
