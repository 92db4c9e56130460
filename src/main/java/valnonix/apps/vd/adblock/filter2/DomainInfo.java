/*
 * Caches, for the current page URL, which of four whitelist flags apply, combining the bit masks
 * returned by each whitelist FilterList. update recomputes only when the URL differs from the
 * cached one: it clears state with reset, records the URL and host, then ORs the lists' results.
 * Bits 0x1000, 0x2000, 0x8000 and 0x4000 map to the document, element hiding, generic block and
 * generic hide flags. Every public method is synchronized, so a reader never sees flags from a
 * half-finished update.
 */
package valnonix.apps.vd.adblock.filter2;

import java.util.List;
import valnonix.apps.hashing.ObjectHelper;

public class DomainInfo {
    private String domainUrl;
    private String domainHostName;
    private boolean documentWhitelisted;
    private boolean elemHideWhitelisted;
    private boolean genericBlockWhitelisted;
    private boolean genericHideWhitelisted;

    public DomainInfo() {
        this.reset();
    }

    public synchronized boolean isDocumentWhitelisted() {
        return documentWhitelisted;
    }

    public synchronized boolean isElemHideWhitelisted() {
        return elemHideWhitelisted;
    }

    public synchronized boolean isGenericBlockWhitelisted() {
        return genericBlockWhitelisted;
    }

    public synchronized boolean isGenericHideWhitelisted() {
        return genericHideWhitelisted;
    }

    /**
     * Keyed by URL alone: a second call with the same url keeps the old flags even if
     * domainHostName or the filter lists differ.
     */
    public synchronized void update(String url, String domainHostName, List<FilterList> whiteListFilters) {
        if (!domainUrl.equals(url)) {
            reset();

            domainUrl = url;

            this.domainHostName = domainHostName;
            computeFlags(domainUrl, domainHostName, whiteListFilters);
        }
    }

    public synchronized void reset() {
        domainUrl = "";
        domainHostName = "";

        documentWhitelisted = false;
        elemHideWhitelisted = false;
        genericBlockWhitelisted = false;
        genericHideWhitelisted = false;
    }

    @Override
    public synchronized String toString() {
        return "domainUrl: " + domainUrl + " - domainHostName: " + domainHostName + " - "
                + documentWhitelisted + ", " + elemHideWhitelisted + ", "
                + genericBlockWhitelisted + ", " + genericHideWhitelisted;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DomainInfo other = (DomainInfo) o;

        return !(!ObjectHelper.equal(domainUrl, other.domainUrl) || !ObjectHelper.equal(domainHostName, other.domainHostName)
                || !ObjectHelper.equal(documentWhitelisted, other.documentWhitelisted)
                || !ObjectHelper.equal(elemHideWhitelisted, other.elemHideWhitelisted)
                || !ObjectHelper.equal(genericBlockWhitelisted, other.genericBlockWhitelisted)
                || !ObjectHelper.equal(genericHideWhitelisted, other.genericHideWhitelisted));
    }

    @Override
    public synchronized int hashCode() {
        return super.hashCode();
    }

    /**
     * Stops at the end of the list or once the OR equals 0xF000; e.g. a first list returning
     * 0x3000 and a second returning 0xC000 end the loop after two lists.
     */
    private void computeFlags(String domainUrl, String domainHostName, List<FilterList> whiteListFilters) {
        long typeFlags = 0;
        int index = 0;
        // 61440 (0xF000) means all four flags are already set, so further lists cannot add anything
        while (index < whiteListFilters.size() && typeFlags != 61440) {
            FilterList list = whiteListFilters.get(index);

            typeFlags |= list.matchWhiteList(domainUrl, domainHostName);

            ++index;
        }

        applyFlags(typeFlags);
    }

    /**
     * Only ever sets flags and relies on reset having cleared them first, so a bit missing here
     * leaves its flag false.
     */
    private void applyFlags(long typeFlags) {
        if ((0x1000 & typeFlags) > 0)
            documentWhitelisted = true;
        if ((0x2000 & typeFlags) > 0)
            elemHideWhitelisted = true;
        if ((0x8000 & typeFlags) > 0)
            genericBlockWhitelisted = true;
        if ((0x4000 & typeFlags) > 0)
            genericHideWhitelisted = true;
    }
}
