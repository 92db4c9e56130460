package valnonix.apps.vd.browser.util;

import android.net.Uri;

/**
 * Factory class for creating Uri.
 */
public class UriFactory
{
	/**
	 * Instance method rather than a static call, so a caller can hold and swap the factory.
	 */
	public Uri parseUri(String uri)
	{
		return Uri.parse(uri);
	}
}
