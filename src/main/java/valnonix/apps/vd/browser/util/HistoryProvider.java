package valnonix.apps.vd.browser.util;

import java.util.List;

import valnonix.apps.vd.db.DaoProvider;

public class HistoryProvider
{
	/**
	 * Entries are read from the adblock whitelist table.
	 */
	public List<String> getHistory()
	{
		return DaoProvider.getAdblockWhitelistDao().getHostnames();
	}
}
