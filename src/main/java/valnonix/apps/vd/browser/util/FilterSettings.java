package valnonix.apps.vd.browser.util;

/**
 * Whether a filter is switched on, and whether it is switched off.
 */
public interface FilterSettings
{
	/**
	 * An implementation answers both; this interface does not tie one to the other.
	 */
	boolean isEnabled();

	boolean isDisabled();
}
