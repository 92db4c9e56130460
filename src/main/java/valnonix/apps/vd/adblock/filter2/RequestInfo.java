/*
 * Bundles one request's URL, options, referrer and page domain with a fingerprint of the URL built
 * once at construction; disableGenericFilters changes the passed-in RequestOptions object itself.
 */
package valnonix.apps.vd.adblock.filter2;

public class RequestInfo {
    public String url;
    public FingerPrint fingerPrint;
    public RequestOptions options;
    public String referrer;
    public String domain;

    public RequestInfo(String url, RequestOptions options, String referrer, String domain) {
        this.url = url;
        this.fingerPrint = new FingerPrint(url);
        this.options = options;
        this.referrer = referrer;
        this.domain = domain;
    }

    public void disableGenericFilters() {
        options.setDisableGenericFilters();
    }
}
