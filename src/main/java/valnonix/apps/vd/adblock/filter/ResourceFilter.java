/*
 * Decides, for a browser page, whether requests and popups are blocked and which cosmetic
 * selectors apply. It uses a FilterEngine together with a host whitelist and a disable switch.
 * Each check reduces the page url to a domain with its subdomain prefix stripped, and returns
 * early when filtering is disabled or the page is whitelisted. It then builds RequestOptions for
 * the request's content type, third-party status or popup flag, and asks the engine through
 * blockAndLog. Context building catches parse failures, logs them and still returns options.
 */
package valnonix.apps.vd.adblock.filter;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;
import valnonix.apps.a.uri.HostUtils;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.filter.engine.FilterEngine;
import valnonix.apps.vd.adblock.filter2.RequestOptions;
import valnonix.apps.vd.browser.util.FilterSettings;
import valnonix.apps.vd.browser.util.DomainUtils;
import valnonix.apps.vd.browser.util.WhitelistProvider;
import valnonix.apps.vd.browser.util.UriFactory;

public class ResourceFilter {
    /**
     * One shared list is returned for every disabled or elem-hide-whitelisted selector query, so
     * no new list is built for those cases.
     */
    private static final List<String> emptyList = new ArrayList<>();
    /**
     * The pattern is anchored at both ends, so find() accepts only whole extensions such as html,
     * xhtml, htm, php5, asp or aspx, and rejects phpx.
     */
    private static final Pattern httpExtensionPattern = Pattern.compile("^(x?html?|phtml|html5|php\\d?|aspx?|jsp)$");

    private String logTag;
    private FilterEngine filterEngine;
    private WhitelistProvider whitelist;
    private UriFactory uriParser;
    private FilterSettings settings;


    public ResourceFilter(String logTag, FilterEngine filterEngine, WhitelistProvider
            whitelist, UriFactory uriParser, FilterSettings settings) {
        this.logTag = logTag;
        this.filterEngine = filterEngine;
        this.whitelist = whitelist;
        this.uriParser = uriParser;
        this.settings = settings;
    }

    public boolean isPageWhitelisted(String url) {
        String domain = getDomain(url);
        // The host whitelist is checked before the engine, so a listed domain counts as
        // whitelisted whatever the engine's filters say.
        if (isInExceptions(domain)) return true;
        // Otherwise the engine decides from the full url and the stripped domain.
        return filterEngine.isDocumentWhitelisted(url, domain);
    }

    /**
     * Like isPageWhitelisted, but asks the engine whether element hiding is whitelisted.
     */
    public boolean isElemHideWhitelisted(String url) {
        String domain = getDomain(url);
        if (isInExceptions(domain)) return true;
        return filterEngine.isElemHideWhitelisted(url, domain);
    }

    public List<String> getCosmeticSelectors(String url) {
        // Only the element-hiding whitelist is consulted here, not the engine's document whitelist
        // used by isPageWhitelisted.
        if (settings.isDisabled() || isElemHideWhitelisted(url)) return emptyList;
        return filterEngine.getCosmeticSelectors(url, getDomain(url));
    }

    public List<String> getExceptionSelectors(String url) {
        if (settings.isDisabled() || isElemHideWhitelisted(url)) return emptyList;
        return filterEngine.getExceptionSelectors(url, getDomain(url));
    }

    public boolean isRequestBlocked(String requestUrl, String pageUrl) {
        // When isPageWhitelisted(pageUrl) is true (whitelist or engine), no request on that page
        // is blocked.
        if (settings.isDisabled() || isPageWhitelisted(pageUrl)) return false;
        // The stripped page domain, not the page url, goes into the options, so third-party status
        // is judged against that domain.
        RequestOptions options = getUrlContext(requestUrl, getDomain(pageUrl));
        return blockAndLog(requestUrl, options, pageUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean isResourceRequestBlocked(WebResourceRequest request, String pageUrl) {
        // Main-frame navigations are never blocked, only subresources, and this test comes before
        // the whitelist lookup.
        if (settings.isDisabled() || request.isForMainFrame() || isPageWhitelisted(pageUrl)) {
            return false;
        }
        RequestOptions options = getRequestContext(request, getDomain(pageUrl));
        return blockAndLog(request.getUrl().toString(), options, pageUrl);
    }

    public boolean isPopupRequestBlocked(String requestUrl, String pageUrl) {
        if (settings.isDisabled() || isPageWhitelisted(pageUrl)) return false;
        // Popup options always carry the popup flag, which also selects the popup log label in
        // blockAndLog.
        RequestOptions options = getPopupContext(requestUrl, getDomain(pageUrl));
        return blockAndLog(requestUrl, options, pageUrl);
    }

    private boolean blockAndLog(String requestUrl, RequestOptions options, String pageUrl) {
        // The page domain is derived again here from pageUrl, the same value the callers already
        // used to build the options.
        if (filterEngine.shouldBlock(requestUrl, options, pageUrl, getDomain(pageUrl))) {
            String debugMsg = options.isPopup() ? "Blocking popup request: " : "Blocking request: ";
            Logger.debug(logTag, debugMsg + requestUrl);
            return true;
        }
        return false;
    }

    private String getDomain(String url) {
        String domain = UrlUtils.getHost(url);
        // When no host can be read, the whole url stands in as the domain, so the whitelist and
        // engine lookups compare against that full string.
        if (domain == null || domain.isEmpty()) return url;
        else return HostUtils.stripSubdomainPrefix(domain);
    }

    /**
     * Exact string match against each whitelisted host; a linear scan on every call.
     */
    private boolean isInExceptions(String domain) {
        for (String exception : whitelist.getHostnames()) {
            if (domain.equals(exception)) return true;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean isXmlHttpRequest(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        // Null headers mean the request is not treated as an XMLHttpRequest.
        String xRequested = (headers != null)?headers.get("X-Requested-With"):null;
        return (xRequested != null && xRequested.equals("XMLHttpRequest"));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private RequestOptions getRequestContext(WebResourceRequest request, String pageDomain) {
        RequestOptions options = new RequestOptions();
        try {
            // An XMLHttpRequest gets only that type, and neither the content type nor the
            // third-party context is filled in for it.
            if (isXmlHttpRequest(request)) {
                options.addXmlHttpRequest();
            } else {
                fillUriContext(request.getUrl(), pageDomain, options);
            }
        } catch (Exception e) {
            // Any failure still yields usable options, marked as other, so the check can go on.
            Logger.infoWithThrowable(logTag, "Exception while getting " +
                    "resource context for request: " + request.getUrl().toString(), e);
            // Flags set by fillUriContext before the failure stay in place, and other is added on
            // top of them.
            options.addOther();
        }
        return options;
    }

    private RequestOptions getUrlContext(String requestUrl, String pageDomain) {
        RequestOptions options = new RequestOptions();
        try {
            fillUriContext(uriParser.parseUri(requestUrl), pageDomain, options);
        } catch (Exception e) {
            Logger.infoWithThrowable(logTag, "Exception while getting resource context for url: " + requestUrl, e);
            options.addOther();
        }
        return options;
    }

    // Opaque URIs get no content type or domain context.
    private void fillUriContext(Uri requestUri, String pageDomain, RequestOptions options) {
        if (requestUri.isOpaque()) {
            options.addOther();
            return;
        }
        String path = requestUri.getPath();
        // A null path gives a null extension, which setContentType maps to other.
        String extension = (path != null)?FileUtils.getExtension(path).toLowerCase():null;
        setContentType(extension, options);
        setDomainContext(requestUri, pageDomain, options);
    }

    private RequestOptions getPopupContext(String requestUrl, String pageDomain) {
        RequestOptions options = new RequestOptions();
        // The popup type is set before parsing, so a popup keeps it even when parsing throws;
        // unlike the other contexts, the failure adds no other type.
        options.addPopup();
        try {
            fillUriContext(uriParser.parseUri(requestUrl), pageDomain, options);
        } catch (Exception e) {
            Logger.infoWithThrowable(logTag, "Exception while parsing popup url: " +
                    requestUrl, e);
        }
        return options;
    }

    private void setContentType(String extension, RequestOptions options) {
        // A missing or empty extension falls back to other, as does any unrecognised one.
        if (extension == null || extension.isEmpty()) {
            options.addOther();
            return;
        }
        extension = extension.toLowerCase();
        // Order matters here: any extension that FileTypeDetector.isImage accepts is marked as an
        // image, even if it would also match the swf or page checks below.
        if (extension.equals("js")) {
            options.addScript();
        } else if (extension.equals("css")) {
            options.addStylesheet();
        } else if (FileTypeDetector.isImage(extension)) {
            options.addImage();
        } else if (extension.equals("swf")) {
            options.addObject();
        } else if (httpExtensionPattern.matcher(extension).find()) {
            options.addSubdocument();
        } else {
            options.addOther();
        }
    }

    private void setDomainContext(Uri requestUri, String pageDomain, RequestOptions options) {
        // A request with no host is always treated as first-party.
        String requestDomain = requestUri.getHost();
        if (requestDomain == null || requestDomain.isEmpty()) {
            options.clearThirdParty();
            return;
        }
        // Both sides are compared after subdomain stripping, matching how getDomain stripped the
        // page domain.
        String requestRegisterableDomain = HostUtils.stripSubdomainPrefix(requestDomain);
        // setThirdParty is called when the request lies outside the page's domain, cleared otherwise.
        if (DomainUtils.isThirdPartyDomain(requestRegisterableDomain, pageDomain)) {
            options.setThirdParty();
        } else {
            options.clearThirdParty();
        }
    }
}
