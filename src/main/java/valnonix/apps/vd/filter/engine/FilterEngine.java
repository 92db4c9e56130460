package valnonix.apps.vd.filter.engine;

import java.util.List;

import valnonix.apps.vd.adblock.filter2.RequestOptions;

/**
 * Interface that defines a contract of blocked content filter
 */
public interface FilterEngine {

	/**
	 * domain is passed through unchanged to the filter set by both engines.
	 */
	boolean isDocumentWhitelisted(String pageUrl, String domain);
    /**
     * MinerBlockFilterEngine answers only this method; its other methods return fixed values.
     */
    boolean shouldBlock(String url, RequestOptions requestOptions, String referrer, String domain);
    boolean isElemHideWhitelisted(String pageUrl, String domain);

    List<String> getCosmeticSelectors(String pageUrl, String domain);
    List<String> getExceptionSelectors(String pageUrl, String domain);
}
