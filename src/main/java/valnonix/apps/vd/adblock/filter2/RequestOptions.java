/*
 * Describes a request as filter rules see it: a resource-type mask, a whitelist mask, and
 * third-party and generic-filter switches. It is built by chaining the setters, since each one
 * returns this.
 */
package valnonix.apps.vd.adblock.filter2;

import valnonix.apps.hashing.ObjectHelper;

/**
 * Resource types are OR-ed bit masks. Each add method sets its one bit; repeated calls are harmless.
 */
public class RequestOptions {
    private long resourceTypes;
    private long whiteListTypes;
    private boolean thirdParty;
    private boolean disableGenericFilters;

    public RequestOptions() {
        resourceTypes = 0;
        whiteListTypes = 0;
        thirdParty = false;
        disableGenericFilters = false;
    }


    public RequestOptions addScript() {
        resourceTypes |= 1;
        return this;
    }

    public RequestOptions addImage() {
        resourceTypes |= 2;
        return this;
    }

    public RequestOptions addStylesheet() {
        resourceTypes |= 4;
        return this;
    }

    public RequestOptions addObject() {
        resourceTypes |= 8;
        return this;
    }

    public RequestOptions addSubdocument() {
        resourceTypes |= 32;
        return this;
    }

    public RequestOptions addXmlHttpRequest() {
        resourceTypes |= 64;
        return this;
    }

    public RequestOptions addPopup() {
        resourceTypes |= 128;
        return this;
    }

    public RequestOptions addOther() {
        resourceTypes |= 256;
        return this;
    }

    /**
     * Sets all four bits 0x1000, 0x2000, 0x4000 and 0x8000 that DomainInfo maps to its whitelist
     * flags; it replaces whiteListTypes rather than ORing into it.
     */
    public RequestOptions setWhiteListAll() {
        whiteListTypes = 61440;
        return this;
    }

    public RequestOptions setThirdParty() {
        thirdParty = true;
        return this;
    }

    /**
     * The only method that turns a switch off; resource types and whitelist types cannot be
     * cleared once set.
     */
    public RequestOptions clearThirdParty() {
        thirdParty = false;
        return this;
    }

    public RequestOptions setDisableGenericFilters() {
        disableGenericFilters = true;
        return this;
    }

    /**
     * True for a freshly built object; any add method or setWhiteListAll makes it false, while the
     * boolean switches do not affect it.
     */
    public boolean hasNoTypes() {
        return ((resourceTypes == 0) && (whiteListTypes == 0));
    }

    public long getResourceTypes() {
        return resourceTypes;
    }

    public long getWhiteListTypes() {
        return whiteListTypes;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }

    /**
     * Tests only the bit addPopup sets, so a mask with other types too still counts as a popup;
     * e.g. 130, image plus popup.
     */
    public boolean isPopup() {
        return ((resourceTypes & 128) > 0);
    }

    public boolean isDisableGenericFilters() {
        return disableGenericFilters;
    }

    @Override
    public String toString() {
        return "resourceType: " + resourceTypes + ", whiteListType: " + whiteListTypes + ", isThirdParty: " + thirdParty + ", disableGenericFilters: " + disableGenericFilters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestOptions that = (RequestOptions) o;

        return !(!ObjectHelper.equal(resourceTypes, that.resourceTypes) || !ObjectHelper.equal(whiteListTypes, that.whiteListTypes)
                || !ObjectHelper.equal(thirdParty, that.thirdParty) || !ObjectHelper.equal(disableGenericFilters, that.disableGenericFilters));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return ObjectHelper.hashAll(resourceTypes, whiteListTypes, thirdParty, disableGenericFilters);
    }
}
