/*
 * Holds the option part of a network rule as bit masks. options lists the resource types the rule
 * is limited to, antiOptions the types it must not apply to, and whiteListOptions the page-level
 * whitelist kinds. It also holds an optional third-party constraint and include and exclude domain
 * lists. The enable and disable methods set or clear bits and return this so calls can be chained.
 * matches() takes the whitelist path when any whitelist bit is set and the blacklist path
 * otherwise; both paths end with UrlMatcher's include/exclude domain test. write and read handle
 * the three masks, the nullable third-party flag and both lists in the same order.
 */
package valnonix.apps.vd.adblock.filter2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.filter.serial.FilterStreams;
import valnonix.apps.vd.filter.serial.Writable;

public class NetworkRule implements Writable {

    /**
     * Bits set by the enable methods: script 1, image 2, stylesheet 4, object 8, object subrequest
     * 0x10, subdocument 0x20, XmlHttpRequest 0x40, popup 0x80, other 0x100, ping 0x200, WebSocket
     * 0x400, WebRTC 0x800. Zero means no type restriction.
     */
    private long options = 0;
    /**
     * Uses the same bit values as options. Only script through other have anti setters, and zero
     * means nothing is excluded.
     */
    private long antiOptions = 0;
    /**
     * Bits: document 0x1000, elemhide 0x2000, generichide 0x4000, genericblock 0x8000. All four
     * together make 0xF000, the value FilterList.matchWhiteList stops on.
     */
    private long whiteListOptions = 0;
    /**
     * null means either party is accepted; true or false requires the request's third-party state
     * to equal it.
     */
    private Boolean thirdParty = null;

    private List<DomainPattern> domainList;
    private List<DomainPattern> antiDomainList;


    /**
     * Both lists start as the one shared DefaultFilters.emptyList. The domain setters replace the
     * reference rather than adding to it.
     */
    public NetworkRule() {
        domainList = DefaultFilters.emptyList;
        antiDomainList = DefaultFilters.emptyList;
    }


    /**
     * Used only by read(), which supplies every field.
     */
    private NetworkRule(long options,
                        long antiOptions,
                        long whiteListOptions,
                        Boolean thirdParty,
                        List<DomainPattern> domainList,
                        List<DomainPattern> antiDomainList) {

        this.options = options;
        this.antiOptions = antiOptions;
        this.whiteListOptions = whiteListOptions;
        this.thirdParty = thirdParty;
        this.domainList = domainList;
        this.antiDomainList = antiDomainList;
    }



    public boolean hasWhiteListOptions() {
        return whiteListOptions != 0;
    }

    public long getWhiteListOptions() {
        return whiteListOptions;
    }


    public NetworkRule enableScript() {
        // Each setter ORs in its bit, so calling it twice has the same effect as calling it once.
        options |= 1L;
        return this;
    }

    public NetworkRule enableAntiScript() {
        antiOptions |= 1L;
        return this;
    }

    public NetworkRule enableImage() {
        options |= 2L;
        return this;
    }

    public NetworkRule enableAntiImage() {
        antiOptions |= 2L;
        return this;
    }

    public NetworkRule enableStylesheet() {
        options |= 4L;
        return this;
    }

    public NetworkRule enableAntiStylesheet() {
        antiOptions |= 4L;
        return this;
    }

    public NetworkRule enableObject() {
        options |= 8L;
        return this;
    }

    public NetworkRule enableAntiObject() {
        antiOptions |= 8L;
        return this;
    }

    public NetworkRule enableObjectSubrequest() {
        options |= 0x10L;
        return this;
    }

    public NetworkRule enableAntiObjectSubrequest() {
        antiOptions |= 0x10L;
        return this;
    }

    public NetworkRule enableSubdocument() {
        options |= 0x20L;
        return this;
    }

    public NetworkRule enableAntiSubdocument() {
        antiOptions |= 0x20L;
        return this;
    }
    public NetworkRule enableXmlHttpRequest() {
        options |= 0x40L;
        return this;
    }

    public NetworkRule enableAntiXmlHttpRequest() {
        antiOptions |= 0x40L;
        return this;
    }

    public NetworkRule enablePopup() {
        options |= 0x80L;
        return this;
    }

    public NetworkRule enableAntiPopup() {
        antiOptions |= 0x80L;
        return this;
    }

    public NetworkRule enableOther() {
        options |= 0x100L;
        return this;
    }

    public NetworkRule enableAntiOther() {
        antiOptions |= 0x100L;
        return this;
    }


    public NetworkRule enableThirdParty() {
        // enableThirdParty and disableThirdParty overwrite the same field, so the last call wins.
        thirdParty = true;
        return this;
    }


    public NetworkRule disableThirdParty() {
        thirdParty = false;
        return this;
    }

    /**
     * Ping, WebSocket and WebRTC exist only in options; no anti setter sets these bits.
     */
    public NetworkRule enablePing() {
        options |= 0x200L;
        return this;
    }

    public NetworkRule enableWebSocket() {
        options |= 0x400L;
        return this;
    }

    public NetworkRule enableWebRtc() {
        options |= 0x800L;
        return this;
    }

    public NetworkRule enableDocument() {
        whiteListOptions |= 0x1000L;
        return this;
    }

    public NetworkRule disableDocument() {
        // Clears only the document bit and leaves the other whitelist bits as they are.
        whiteListOptions &= ~0x1000L;
        return this;
    }

    public NetworkRule enableElemHide() {
        whiteListOptions |= 0x2000L;
        return this;
    }

    public NetworkRule disableElemHide() {
        whiteListOptions &= ~0x2000L;
        return this;
    }

    public NetworkRule enableGenericHide() {
        whiteListOptions |= 0x4000L;
        return this;
    }

    /**
     * generichide and genericblock can only be turned on here; neither has a disable method.
     */
    public NetworkRule enableGenericBlock() {
        whiteListOptions |= 0x8000L;
        return this;
    }


    public NetworkRule setDomainList(List<DomainPattern> domainList) {
        this.domainList = domainList;
        return this;
    }


    public NetworkRule setAntiDomainList(List<DomainPattern> antiDomainList) {
        this.antiDomainList = antiDomainList;
        return this;
    }

    // API

    public boolean matches(RequestOptions requestOptions, String domain) {
        // When the request options report no types, the rule matches outright, before masks,
        // third-party state or domains are looked at.
        if (requestOptions.hasNoTypes()) {
            return true;
        }

        // Any whitelist bit sends the rule down the whitelist path, where its resource-type masks
        // and third-party setting are not consulted.
        if (whiteListOptions != 0) {
            return matchesWhiteList(requestOptions, domain);
        } else {
            return matchesBlackList(requestOptions, domain);
        }
    }

    private boolean matchesWhiteList(RequestOptions requestOptions, String domain) {
        // At least one whitelist bit must be shared. For example, rule 0x1000 against request
        // types 0x3000 gives 0x1000 and moves on to the domain test, while rule 0x1000 against
        // 0x2000 gives 0 and the result is false.
        if ((whiteListOptions & requestOptions.getWhiteListTypes()) <= 0) {
            return false;
        }

        return UrlMatcher.matchesIncludeExclude(domain, domainList, antiDomainList);
    }

    private boolean matchesBlackList(RequestOptions requestOptions, String domain) {
        // When the request has generic filters disabled, a rule with no domain list is dropped. A
        // rule tied to domains is still evaluated.
        if (requestOptions.isDisableGenericFilters() &&
                UrlMatcher.isEmptyList(domainList)) {
            return false;
        }

        // thirdParty is unboxed for this comparison, which happens only after the null check. For
        // example, false against a third-party request rejects the rule.
        if (thirdParty != null && thirdParty != requestOptions.isThirdParty()) {
            return false;
        }

        if (options != 0) {
            // A set options mask needs some overlap. For example, options 0x3 (script and image)
            // passes a request with types 0x2 but rejects one with 0x4.
            if ((options & requestOptions.getResourceTypes()) == 0) {
                return false;
            }
        }
        if (antiOptions != 0) {
            // Any overlap with antiOptions rejects the rule. For example, antiOptions 0x1 rejects
            // a request whose types include 0x1.
            if ((antiOptions & requestOptions.getResourceTypes()) > 0) {
                return false;
            }
        }

        // The domain test runs last, only after every bit and third-party check has passed.
        return UrlMatcher.matchesIncludeExclude(domain, domainList, antiDomainList);
    }


    // Object


    @Override
    public String toString() {
        return "options: " + options + ", " +
                "antiOptions: " + antiOptions + ", " +
                "whiteListOptions: " + whiteListOptions + ", " +
                "thirdParty: " + thirdParty + ", " +
                "domainList: " + domainList + ", " +
                "antiDomainList: " + antiDomainList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkRule that = (NetworkRule) o;
        if (!ObjectHelper.equal(options, that.options)) return false;
        if (!ObjectHelper.equal(antiOptions, that.antiOptions)) return false;
        if (!ObjectHelper.equal(whiteListOptions, that.whiteListOptions)) return false;
        if (!ObjectHelper.equal(thirdParty, that.thirdParty)) return false;
        if (!ObjectHelper.equal(domainList, that.domainList)) return false;
        return ObjectHelper.equal(antiDomainList, that.antiDomainList);
    }

    @Override
    public int hashCode() {
        // The domain lists are left out of the hash. Rules that are equal still hash alike,
        // because they share all four hashed fields.
        return ObjectHelper.hashAll(options, antiOptions, whiteListOptions, thirdParty);
    }


    // Writable


    @Override
    public void write(DataOutputStream outStream) throws IOException {
        outStream.writeLong(options);
        outStream.writeLong(antiOptions);
        outStream.writeLong(whiteListOptions);
        // Written as a nullable value so that the three states (null, true, false) survive a round
        // trip through read().
        FilterStreams.writeNullableBoolean(outStream, thirdParty);
        FilterStreams.writeWritableList(outStream, domainList);
        FilterStreams.writeWritableList(outStream, antiDomainList);
    }

    public static NetworkRule read(DataInputStream inStream) throws IOException {
        return new NetworkRule(inStream.readLong(),
                inStream.readLong(),
                inStream.readLong(),
                FilterStreams.readNullableBoolean(inStream),
                FilterStreams.readDomainPatternList(inStream),
                FilterStreams.readDomainPatternList(inStream));
    }
}
