/*
 * Fetches the ad-block whitelist's host names from the DAO on every call.
 */
package valnonix.apps.vd.browser.util;

import java.util.List;

import valnonix.apps.vd.db.DaoProvider;

public class WhitelistProvider
{
	public List<String> getHostnames()
	{
		return DaoProvider.getAdblockWhitelistDao().getHostnames();
	}
}
