/*
 * Collects every rule parsed from one named filter list, along with its metadata (title, homepage,
 * expiry, redirect URL, checksum, version). Rules are kept in three lists. FilterRule entries are
 * scanned by matchRequest. CosmeticFilter entries are returned by the selector queries.
 * AnchoredRule whitelist entries have their flag bits ORed together by matchWhiteList. A list
 * starts from createValid or createInvalid and is then filled through the setters and add methods.
 * reserveCapacity and trimCapacity let a loader grow the lists once before filling and shrink them
 * afterwards. The whole object, name included, is written and read in one fixed field order.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.filter.serial.FilterStreams;
import valnonix.apps.vd.filter.serial.Writable;

public class FilterList implements Writable {

    // Filter list data
    private boolean valid = false;
    /**
     * The name is the key FilterSet uses to find, replace and remove lists.
     */
    private String name = "";

    // Filter list metadata
    private String title = "";
    private String homepage = "";
    /**
     * Zero means no expiry; hasExpireTime treats any value not above zero as absent.
     */
    private long expireTime = 0L;
    private String redirectUrl = "";

    private String checksum = "";
    /**
     * Stays -1 until setVersion is called or a stored value is read.
     */
    private long version = -1L;

    // Filters
    private ArrayList<FilterRule> matchingFilters = new ArrayList<FilterRule>();
    private ArrayList<CosmeticFilter> cosmeticFilters = new ArrayList<CosmeticFilter>();
    private ArrayList<AnchoredRule> whiteListFilters = new ArrayList<AnchoredRule>();


    /**
     * Used by both factories, so the metadata keeps its defaults: empty strings, expiry 0, version
     * -1 and empty rule lists.
     */
    private FilterList(boolean isValid, String name) {
        this.valid = isValid;
        this.name = name;
    }


    /**
     * Used only by read(). It takes the three rule lists by reference instead of copying them.
     */
    private FilterList(boolean isValid,
                       String name,
                       String title,
                       String homepage,
                       long expireTime,
                       String redirectUrl,
                       String checksum,
                       long version,
                       ArrayList<FilterRule> matchingFilters,
                       ArrayList<CosmeticFilter> cosmeticFilters,
                       ArrayList<AnchoredRule> whiteListFilters) {

        this.valid = isValid;
        this.name = name;

        this.title = title;
        this.homepage = homepage;
        this.expireTime = expireTime;
        this.redirectUrl = redirectUrl;

        this.checksum = checksum;
        this.version = version;

        this.matchingFilters = matchingFilters;
        this.cosmeticFilters = cosmeticFilters;
        this.whiteListFilters = whiteListFilters;
    }


    public static FilterList createValid(String name) {
        return new FilterList(true, name);
    }


    public static FilterList createInvalid(String name) {
        return new FilterList(false, name);
    }


    // Boolean isValid


    public boolean isValid() {
        return valid;
    }


    // String name


    public String getName() {
        return name;
    }


    // String title


    public void setTitle(String title) {
        this.title = title;
    }


    // String homepage


    public boolean hasHomepage() {
        // A null homepage and an empty homepage both count as having none; hasRedirectUrl applies
        // the same rule.
        return homepage != null && !homepage.isEmpty();
    }


    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }


    public String getHomepage() {
        return homepage;
    }


    // long expireTime


    public boolean hasExpireTime() {
        // Only positive values count, so the default 0 and any negative value both mean no expiry.
        return expireTime > 0;
    }


    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }


    public long getExpireTime() {
        return expireTime;
    }


    // String Redirect


    public boolean hasRedirectUrl() {
        return redirectUrl != null && !redirectUrl.isEmpty();
    }


    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }


    public String getRedirectUrl() {
        return redirectUrl;
    }


    // String checksum


    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }


    // long version


    public void setVersion(long version) {
        this.version = version;
    }


    // FilterRule


    public void addMatchingFilter(FilterRule filter) {
        matchingFilters.add(filter);
    }

    public int getMatchingFilterCount() {
        return matchingFilters.size();
    }


    public void addCosmeticFilter(CosmeticFilter filter) {
        cosmeticFilters.add(filter);
    }


    public int getCosmeticFilterCount() {
        return cosmeticFilters.size();
    }


    public void addWhiteListFilter(AnchoredRule filter) {
        whiteListFilters.add(filter);
    }

    public int getWhiteListFilterCount() {
        return whiteListFilters.size();
    }

    // API


    public long matchWhiteList(String referrer, String domain) {
        // One options object and one fingerprint of the referrer are built before the loop and
        // shared by every rule test. They are not rebuilt per rule.
        RequestOptions requestOpts = new RequestOptions().setWhiteListAll();
        FingerPrint urlFingerprint = new FingerPrint(referrer);

        // Starts with no flags and accumulates bits. For example, rules with flags 0x1000 and
        // 0x4000 both matching give 0x5000, and the loop keeps going. Reaching 0xF000 ends it
        // early.
        long result = 0;
        // Stop once all four whitelist flags (0xF000) are collected
        for (int i = 0; i < whiteListFilters.size() && result != 61440; i++) {
            AnchoredRule rule = whiteListFilters.get(i);
            if (rule.matches(referrer, domain, urlFingerprint, requestOpts)) {
                // Flags are ORed together, so several rules contributing the same bit do no harm.
                result |= rule.getFlags();
            }
        }
        return result;
    }


    public List<String> getCosmeticSelectors(String domain, boolean skipGeneric) {
        // The capacity is the full cosmetic filter count, which is an upper bound on how many
        // selectors can come back.
        List<String> selectors = new ArrayList<String>(getCosmeticFilterCount());

        for (CosmeticFilter filter : cosmeticFilters) {
            // Exception filters go only to getExceptionSelectors, so each filter contributes to at
            // most one of the two queries.
            if (filter.isException()) {
                continue;
            }

            if (isGenericSkipped(filter, skipGeneric)) {
                continue;
            }

            // Selectors are not deduplicated; two matching filters with the same selector add it
            // twice.
            if (filter.matches(domain)) {
                selectors.add(filter.getSelector());
            }
        }

        return selectors;
    }


    public List<String> getExceptionSelectors(String domain, boolean skipGeneric) {
        // Same walk as getCosmeticSelectors with the exception test inverted. Its starting
        // capacity is a fixed 2000 instead of the filter count.
        List<String> selectors = new ArrayList<String>(2000);

        for (CosmeticFilter filter : cosmeticFilters) {
            if (!filter.isException()) {
                continue;
            }

            if (isGenericSkipped(filter, skipGeneric)) {
                continue;
            }

            if (filter.matches(domain)) {
                selectors.add(filter.getSelector());
            }
        }

        return selectors;
    }


    public void matchRequest(RequestInfo request, ScopeFlags flags) {
        // The flags object comes from FilterSet and is shared by all lists for one request. The
        // loop stops as soon as it reports resolved, so later rules in this list are not tested.
        for (int i = 0; i < matchingFilters.size() && !flags.isResolved(); ++i) {
            FilterRule filter = matchingFilters.get(i);
            // Each flag is checked first, so once blocked (or excepted) is set, matches() is no
            // longer called for rules of that kind. For example, after a block rule hits, later
            // non-exception rules are skipped without any matching work.
            if (!flags.blocked && !filter.isException() && filter.matches(request)) {
                flags.blocked = true;
            }
            if (!flags.excepted && filter.isException() && filter.matches(request)) {
                flags.excepted = true;
            }
        }
    }


    // Optimization


    public void reserveCapacity() {
        // Pre-sizes all three lists to 50000 before a bulk load so they do not grow step by step.
        // trimCapacity afterwards releases the unused slots.
        matchingFilters.ensureCapacity(50000);
        cosmeticFilters.ensureCapacity(50000);
        whiteListFilters.ensureCapacity(50000);
    }


    public void trimCapacity() {
        matchingFilters.trimToSize();
        cosmeticFilters.trimToSize();
        whiteListFilters.trimToSize();
    }


    // Object


    @Override
    public String toString() {
        // 4096 is only a starting buffer size; the builder grows as needed.
        StringBuilder sb = new StringBuilder(4096);
        sb.append("matchingFilters count: ").append(matchingFilters.size()).append(", ");
        // The summary line counts only matching and cosmetic filters, but whitelist rules are
        // still listed in full below.
        sb.append("cosmeticFilters count: ").append(cosmeticFilters.size()).append(", ");

        sb.append("metadata: ");
        sb.append("isValid: ").append(valid).append(", ");
        sb.append("title: ").append(title).append(", ");
        sb.append("homepage: ").append(homepage).append(", ");
        sb.append("expireTime: ").append(expireTime).append(", ");
        sb.append("redirectUrl: ").append(redirectUrl).append(", ");
        sb.append("checksum: ").append(checksum).append(", ");
        sb.append("version: ").append(version);

        if (matchingFilters.size() > 0) {
            sb.append("\nMatching filters:\n");
            for (FilterRule filter : matchingFilters) {
                sb.append("   ").append(filter.toString()).append("\n");
            }
        }
        if (cosmeticFilters.size() > 0) {
            sb.append("\nCosmetic filters:\n");
            for (CosmeticFilter filter : cosmeticFilters) {
                sb.append("   ").append(filter.toString()).append("\n");
            }
        }
        if (whiteListFilters.size() > 0) {
            sb.append("\nWhiteList filters:\n");
            for (AnchoredRule filter : whiteListFilters) {
                sb.append("   ").append(filter.toString()).append("\n");
            }
        }

        return sb.toString();
    }


    /**
     * Name is not compared, so lists that differ only in name are equal; hashCode() uses the
     * title and checksum.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterList that = (FilterList) o;
        if (!ObjectHelper.equal(valid, that.valid)) return false;
        if (!ObjectHelper.equal(title, that.title)) return false;
        if (!ObjectHelper.equal(homepage, that.homepage)) return false;
        if (!ObjectHelper.equal(expireTime, that.expireTime)) return false;
        if (!ObjectHelper.equal(redirectUrl, that.redirectUrl)) return false;
        if (!ObjectHelper.equal(checksum, that.checksum)) return false;
        if (!ObjectHelper.equal(version, that.version)) return false;
        if (!ObjectHelper.equal(matchingFilters, that.matchingFilters)) return false;
        if (!ObjectHelper.equal(cosmeticFilters, that.cosmeticFilters)) return false;
        return ObjectHelper.equal(whiteListFilters, that.whiteListFilters);
    }


    @Override
    public int hashCode() {
        return ObjectHelper.hashAll(title, checksum);
    }


    // Writable


    @Override
    public void write(DataOutputStream outStream) throws IOException {
        // Must stay in step with read(). The name is written here even though equals ignores it.
        outStream.writeBoolean(valid);
        outStream.writeUTF(name);
        outStream.writeUTF(title);
        outStream.writeUTF(homepage);
        outStream.writeLong(expireTime);
        outStream.writeUTF(redirectUrl);
        outStream.writeUTF(checksum);
        outStream.writeLong(version);

        // The three lists are written in the same order that read() passes them to
        // readFilterRuleList, readCosmeticFilterList and readAnchoredRuleList.
        FilterStreams.writeWritableList(outStream, matchingFilters);
        FilterStreams.writeWritableList(outStream, cosmeticFilters);
        FilterStreams.writeWritableList(outStream, whiteListFilters);
    }


    public static FilterList read(DataInputStream inStream) throws IOException {
        return new FilterList(inStream.readBoolean(),
                inStream.readUTF(),
                inStream.readUTF(),
                inStream.readUTF(),
                inStream.readLong(),
                inStream.readUTF(),
                inStream.readUTF(),
                inStream.readLong(),
                FilterStreams.readFilterRuleList(inStream),
                FilterStreams.readCosmeticFilterList(inStream),
                FilterStreams.readAnchoredRuleList(inStream));
    }


    // Privates


    private boolean isGenericSkipped(CosmeticFilter filter, boolean skipGeneric) {
        // Only a generic filter can be skipped, and only when the caller asks for it. Filters tied
        // to domains always pass this check.
        return filter.isGeneric() && skipGeneric;
    }
}
