package valnonix.apps.vd.filter.engine;

import java.util.List;

import valnonix.apps.vd.adblock.filter2.RequestOptions;

/**
 * Interface that defines a contract of blocked content filter
 */
public interface FilterEngine {

	/**
	 * typeInternal is passed through unchanged to the filter set by both engines.
	 */
	boolean isBlocked(String url, String typeInternal);
    /**
     * MinerBlockFilterEngine answers only this method; its other methods return fixed values.
     */
    boolean shouldBlock(String url, RequestOptions requestOptions, String baseUrl, String content);
    boolean isAllowed(String url, String typeInternal);

    List<String> getBlockedRules(String url, String typeInternal);
    List<String> getAllowRules(String url, String typeInternal);
}
