package valnonix.apps.vd.browser.util;

/**
 * Two flags a caller can read on a checked item.
 */
public interface Checkable
{
	boolean isEnabled();

	boolean isAllowed();
}
