/*
 * Holds the ordered filter lists of one engine, each identified by its name, and answers
 * page-level and request-level questions across all of them. Whitelist queries go through one
 * shared DomainInfo matcher, which update() fills from the page URL, the domain and the current
 * lists before any flag is read. shouldBlock first checks genericblock whitelisting, then walks
 * the lists in order with a single ScopeFlags object until it is resolved. Selector queries
 * concatenate each list's results, skipping generic filters when the page is generichide
 * whitelisted. Only the lists are serialized; read() gets a new matcher through the constructor.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.filter.serial.FilterStreams;
import valnonix.apps.vd.filter.serial.Writable;

public class FilterSet implements Writable {

    private static final String logTag = "FilterSet";


    private List<FilterList> filterLists;

    /**
     * Carries per-query state between update() and the is*Whitelisted reads, which is why every
     * whitelist query calls update() first. write() never emits it.
     */
    private transient DomainInfo matcher;


    public FilterSet() {
        this(new ArrayList<FilterList>());
    }


    /**
     * Both the public constructor and read() pass through here, so every instance gets its own new
     * matcher.
     */
    private FilterSet(List<FilterList> filterLists) {
        this.filterLists = filterLists;
        matcher = new DomainInfo();
    }


    // API


    public void addFilterList(FilterList filterList) {
        // Lists are identified by name. Adding a list whose name already exists replaces the old
        // one in place and keeps its position in the evaluation order; a new name is appended
        // last.
        int index = indexOfFilterList(filterList.getName());

        if (index != -1) {
            filterLists.set(index,filterList);
        } else {
            filterLists.add(filterList);
        }

        // The matcher is reset after every change to the list set.
        matcher.reset();
    }


    public void removeFilterList(String filterListName) {
        int index = indexOfFilterList(filterListName);
        // An unknown name leaves both the lists and the matcher untouched.
        if (index != -1) {
            filterLists.remove(index);
            matcher.reset();
        }
    }


    public boolean hasFilterList(String filterListName) {
        int index = indexOfFilterList(filterListName);
        return index != -1;
    }


    public boolean hasFilterLists() {
        return filterLists.size() > 0;
    }


    public List<String> getFilterListNames() {
        List<String> names = new ArrayList<String>(filterLists.size());

        for (FilterList filterList : filterLists) {
            names.add(filterList.getName());
        }

        return names;
    }


    public void logStats(String engineName) {
        // The counts are summed as longs, while countCosmeticFilters below sums as an int.
        long cosmeticCount = 0;
        long matchingCount = 0;
        long whiteListCount = 0;

        for (FilterList filterList : filterLists) {
            cosmeticCount += filterList.getCosmeticFilterCount();
            matchingCount += filterList.getMatchingFilterCount();
            whiteListCount += filterList.getWhiteListFilterCount();
        }
        Logger.debug(logTag, "Filter stats for " + engineName + ":\n" +
                "Cosmetic filters: " + cosmeticCount + "\n" +
                "Matching filters: " + matchingCount + "\n" +
                "WhiteList filters: " + whiteListCount + "\n");
    }


    public boolean isDocumentWhitelisted(String pageUrl, String domain) {
        // Each query refreshes the matcher with its own arguments before reading a flag, so the
        // result never reflects an earlier page.
        matcher.update(pageUrl, domain, filterLists);
        return matcher.isDocumentWhitelisted();
    }


    public boolean isElemHideWhitelisted(String pageUrl, String domain) {
        matcher.update(pageUrl, domain, filterLists);
        // A document-level whitelist match also counts as element-hide whitelisting.
        return matcher.isDocumentWhitelisted() || matcher.isElemHideWhitelisted();
    }


    public boolean isGenericBlockWhitelisted(String pageUrl, String domain) {
        matcher.update(pageUrl, domain, filterLists);
        return matcher.isGenericBlockWhitelisted();
    }


    public boolean isGenericHideWhitelisted(String pageUrl, String domain) {
        matcher.update(pageUrl, domain, filterLists);
        return matcher.isGenericHideWhitelisted();
    }


    public List<String> getCosmeticSelectors(String pageUrl, String domain) {
        // The total cosmetic filter count is an upper bound on the result size.
        List<String> selectors = new ArrayList<String>(countCosmeticFilters());
        // A generichide whitelist match turns off generic cosmetic filters for this page.
        boolean skipGeneric = isGenericHideWhitelisted(pageUrl, domain);

        for (FilterList filterList : filterLists) {
            // Selectors follow the list order, and duplicates across lists are kept.
            selectors.addAll(filterList.getCosmeticSelectors(domain, skipGeneric));
        }

        return selectors;
    }


    public List<String> getExceptionSelectors(String pageUrl, String domain) {
        List<String> selectors = new ArrayList<String>(2000);
        // Uses the same generichide check as getCosmeticSelectors, so both selector queries treat
        // generic filters alike.
        boolean skipGeneric = isGenericHideWhitelisted(pageUrl, domain);

        for (FilterList filterList : filterLists) {
            selectors.addAll(filterList.getExceptionSelectors(domain, skipGeneric));
        }

        return selectors;
    }


    public boolean shouldBlock(String url,
                               RequestOptions requestOptions,
                               String referrer,
                               String domain) {

        // RequestInfo is built from these four values; its referrer and domain are the pair tested
        // for a genericblock whitelist match below.
        RequestInfo request = new RequestInfo(url, requestOptions, referrer, domain);
        // A new flags object per request, shared across all lists. A block found in one list and
        // an exception found in a later list are both recorded on it.
        ScopeFlags flags = new ScopeFlags();

        // A genericblock match disables generic network rules for the request; it must happen
        // before the loop, which reads that setting.
        if (isGenericBlockWhitelisted(request.referrer, request.domain)) {
            request.disableGenericFilters();
        }

        // Later lists are not consulted once the flags report resolved.
        for (int i = 0; i < filterLists.size() && !flags.isResolved(); i++) {
            FilterList filterList = filterLists.get(i);
            filterList.matchRequest(request, flags);
        }

        // How blocked and excepted combine into the answer is decided by ScopeFlags.isBlocked.
        return flags.isBlocked();
    }


    // Object


    @Override
    public String toString() {
        // Reserves 4096 characters per list as a starting size. Lists are numbered from 1 in the
        // output.
        StringBuilder sb = new StringBuilder(filterLists.size() * 4096);
        for (int i = 0; i < filterLists.size(); ++i) {
            sb.append("FilterSet#").append(i + 1).append(": ").append(filterLists.get(i));
        }
        return sb.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterSet filterSet = (FilterSet) o;
        // List equality is order-sensitive, so the same lists in a different order are not equal.
        return ObjectHelper.equal(filterLists, filterSet.filterLists);
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hashOf(filterLists);
    }


    // Writable


    @Override
    public void write(DataOutputStream outStream) throws IOException {
        FilterStreams.writeWritableList(outStream, filterLists);
    }


    public static FilterSet read(DataInputStream inStream) throws IOException {
        // Going through the private constructor gives the restored set a new matcher.
        return new FilterSet(FilterStreams.readFilterListList(inStream));
    }


    // Privates


    private int countCosmeticFilters() {
        int count = 0;

        for (FilterList filterList : filterLists) {
            count += filterList.getCosmeticFilterCount();
        }

        return count;
    }


    /**
     * Linear search using exact, case-sensitive equals. It returns the first matching index, or -1
     * when no list has that name.
     */
    private int indexOfFilterList(String filterListName) {
        for (int index = 0; index < filterLists.size(); ++index) {
            if (filterLists.get(index).getName().equals(filterListName)) {
                return index;
            }
        }

        return -1;
    }
}
