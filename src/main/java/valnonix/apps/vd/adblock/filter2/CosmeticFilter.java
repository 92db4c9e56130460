/*
 * Holds one element-hiding rule: a selector string, include and exclude domain lists, and an
 * exception flag. It decides whether it applies to a domain by passing both lists to UrlMatcher.
 * FilterList reads isException and isGeneric to sort these filters into its selector queries.
 * write and read handle the fields in the same fixed order: selector, domain list, anti-domain
 * list, exception flag.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.filter.serial.FilterStreams;
import valnonix.apps.vd.filter.serial.Writable;

public class CosmeticFilter implements Writable {

    private String selector;
    private List<DomainPattern> domainList;
    private List<DomainPattern> antiDomainList;
    private boolean exception;


    /**
     * The two lists are stored as passed, not copied, so later changes by the caller to those
     * lists change what this filter matches.
     */
    public CosmeticFilter(String selector, List<DomainPattern> domainList, List<DomainPattern> antiDomainList, boolean isException) {
        this.selector = selector;
        this.domainList = domainList;
        this.antiDomainList = antiDomainList;
        this.exception = isException;
    }


    /**
     * The domain is tested against the include list and then the exclude list, both through
     * UrlMatcher.
     */
    public boolean matches(String domain) {
        return UrlMatcher.matchesIncludeExclude(domain, domainList, antiDomainList);
    }


    // Selector


    public String getSelector() {
        return selector;
    }

    public boolean isException() {
        return exception;
    }

    // True when the filter is not restricted to any domain
    public boolean isGeneric() {
        return UrlMatcher.isEmptyList(domainList);
    }


    // Object


    @Override
    public String toString() {
        return "selector: " + selector + ", " +
                "domainList: " + domainList + ", " +
                "antiDomainList: " + antiDomainList + ", " +
                "isException: " + exception;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CosmeticFilter that = (CosmeticFilter) o;
        if (!ObjectHelper.equal(selector, that.selector)) return false;
        if (!ObjectHelper.equal(domainList, that.domainList)) return false;
        if (!ObjectHelper.equal(antiDomainList, that.antiDomainList)) return false;
        // Both values are booleans boxed for ObjectHelper.equal, so this is a plain true/false
        // comparison.
        return ObjectHelper.equal(exception, that.exception);
    }

    @Override
    public int hashCode() {
        // Only the selector feeds the hash. Filters that differ only in their domains or exception
        // flag land in the same bucket. This stays consistent with equals, because equal filters
        // always have equal selectors.
        return selector.hashCode();
    }


    // Writable


    @Override
    public void write(DataOutputStream outStream) throws IOException {
        // The order written here must match the order in read(). If one changes without the other,
        // every later field is misread. writeUTF fails for a selector whose encoded form exceeds
        // 65535 bytes.
        outStream.writeUTF(selector);
        FilterStreams.writeWritableList(outStream, domainList);
        FilterStreams.writeWritableList(outStream, antiDomainList);
        outStream.writeBoolean(exception);
    }


    /**
     * Java evaluates constructor arguments left to right, so the reads run in exactly the order
     * write() produced them.
     */
    public static CosmeticFilter read(DataInputStream inStream) throws IOException {
        return new CosmeticFilter(inStream.readUTF(),
                FilterStreams.readDomainPatternList(inStream),
                FilterStreams.readDomainPatternList(inStream),
                inStream.readBoolean());
    }
}
