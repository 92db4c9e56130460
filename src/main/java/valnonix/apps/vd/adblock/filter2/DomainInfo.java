package valnonix.apps.vd.adblock.filter2;

import java.util.List;
import valnonix.apps.hashing.ObjectHelper;

/**
 * Caches white-list flags for the last page URL. Access is synchronized, so readers see a
 * consistent set.
 */
public class DomainInfo {
    private String domainUrl;
    private String domainHostName;
    private boolean flag1000;
    private boolean flag2000;
    private boolean flag8000;
    private boolean flag4000;

    public DomainInfo() {
        this.reset();
    }

    public synchronized boolean isFlag1000() {
        return flag1000;
    }

    public synchronized boolean isFlag2000() {
        return flag2000;
    }

    public synchronized boolean isFlag8000() {
        return flag8000;
    }

    public synchronized boolean isFlag4000() {
        return flag4000;
    }

    public synchronized void update(String url, String domainHostName, List<FilterList> whiteListFilters) {
        // Flags are recomputed only when the URL changes. A new host name with the same URL keeps
        // the old flags.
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

        flag1000 = false;
        flag2000 = false;
        flag8000 = false;
        flag4000 = false;
    }

    @Override
    public synchronized String toString() {
        return "domainUrl: " + domainUrl + " - domainHostName: " + domainHostName + " - "
                + flag1000 + ", " + flag2000 + ", " + flag8000 + ", " + flag4000;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DomainInfo other = (DomainInfo) o;

        return !(!ObjectHelper.equal(domainUrl, other.domainUrl) || !ObjectHelper.equal(domainHostName, other.domainHostName)
                || !ObjectHelper.equal(flag1000, other.flag1000) || !ObjectHelper.equal(flag2000, other.flag2000)
                || !ObjectHelper.equal(flag8000, other.flag8000) || !ObjectHelper.equal(flag4000, other.flag4000));
    }

    @Override
    public synchronized int hashCode() {
        // This uses identity hashing while equals compares fields, so equal instances may hash
        // differently.
        return super.hashCode();
    }

    /**
     * Flags from all lists are OR-ed together, and the loop stops early once all four are set.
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
     * Each bit only turns its flag on. Clearing happens only in reset().
     */
    private void applyFlags(long typeFlags) {
        if ((0x1000 & typeFlags) > 0)
            flag1000 = true;
        if ((0x2000 & typeFlags) > 0)
            flag2000 = true;
        if ((0x8000 & typeFlags) > 0)
            flag8000 = true;
        if ((0x4000 & typeFlags) > 0)
            flag4000 = true;
    }
}
