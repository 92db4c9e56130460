/*
 * Gives the rest of the app typed, static access to its stored preferences through one
 * PreferenceStore. Each getter reads a key with a built-in default, and the few setters write keys
 * back. Enum settings are stored by constant name and parsed back with a fallback. Loading the
 * class also writes the download root once if it was never stored. The class also keeps the paths
 * where the delete-files message was dismissed, and rewrites fixed server URLs to an override.
 */
package valnonix.apps.vd.common;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import valnonix.apps.files.FileUtils;
import valnonix.apps.settings.PreferenceStore;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.helpers.AlbumPath;

public class Settings
{
	// Class constants...
	private static final String TAG = "Settings";
	/**
	 * Built while the class loads, so MyApplication.getInstance() must already return the
	 * application when any Settings member is first used.
	 */
	private static final PreferenceStore prefs = new PreferenceStore(MyApplication.getInstance().getPrefs());

	static
	{
		// Runs after prefs is set because static initializers run in textual order. If no root was
		// ever stored, the computed default is written once, so later reads come from the
		// preference.
		if (!hasDownloadDirectoryRoot())
		{
			setDownloadDirectoryRoot(getDownloadDirectoryRoot());
		}
	}

	public static String getBrowserStartPage()
	{
		String value = prefs.getString("browserStartPage", "www.google.com");
		// On Android P and newer an http scheme is stripped, letting withDefaultScheme put its own
		// scheme back. The check sees a lowercased copy so mixed-case schemes are still matched.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
		{
			if (UrlUtils.isHttp(value.toLowerCase()))
			{
				value = UrlUtils.stripScheme(value);
			}
		}
		value = UrlUtils.withDefaultScheme(value);
		return value;
	}

	public static boolean isHistoryEnabled()
	{
		// A size of zero or less turns history off.
		return getBrowserHistorySize() > 0;
	}

	public static int getBrowserHistorySize()
	{
		return prefs.getInt("browserHistorySize", "250");
	}

	public static PopupHandling getPopupHandling()
	{
		try
		{
			// An unset key gives "", which valueOf rejects just like any name not in the enum, so
			// the catch returns BLOCK_AND_SHOW_MSG. The other enum settings follow the same
			// pattern with their own fallbacks.
			return PopupHandling.valueOf(prefs.getString("browserPopupHandling", ""));
		}
		catch (Exception ex)
		{
			return PopupHandling.BLOCK_AND_SHOW_MSG;
		}
	}

	public static GeolocationHandling getGeolocationHandling()
	{
		try
		{
			return GeolocationHandling.valueOf(prefs.getString("browserGeolocationRequestHandling", ""));
		}
		catch (Exception ex)
		{
			return GeolocationHandling.ASK;
		}
	}

	public static String getBrowserUserAgent()
	{
		return prefs.getString("browserUserAgent", "DEFAULT");
	}

	public static boolean isDefaultUserAgent()
	{
		// "DEFAULT" is also the getter's fallback, so an unset agent counts as default. The
		// comparison is case-sensitive.
		return getBrowserUserAgent().equals("DEFAULT");
	}

	public static boolean isShowDownloadDialog()
	{
		return prefs.getBoolean("browserShowDownloadDialog", true);
	}

	public static boolean isClearDataOnExit()
	{
		return prefs.getBoolean("browserClearDataOnExit", false);
	}

	public static boolean isConfirmDelete()
	{
		return prefs.getBoolean("fileConfirmDelete", true);
	}

	public static boolean isShowCurrentFilePath()
	{
		return prefs.getBoolean("fileShowCurrentFilePath", true);
	}

	public static boolean isShowHiddenFiles()
	{
		return prefs.getBoolean("fileShowHiddenFiles", false);
	}

	public static boolean isUpdateGallery()
	{
		return prefs.getBoolean("fileUpdateGallery", true);
	}

	public static int getMaxActiveDownloads()
	{
		return prefs.getInt("downloadMaxActiveDownloads", "2");
	}

	public static void setMaxActiveDownloads(int maxActiveDownloads)
	{
		prefs.setInt("downloadMaxActiveDownloads", maxActiveDownloads);
	}

	public static int getMaxConnections()
	{
		return prefs.getInt("downloadMaxConnections", "12");
	}

	public static void setMaxConnections(int maxConnections)
	{
		prefs.setInt("downloadMaxConnections", maxConnections);
	}

	public static int getBatteryThreshold()
	{
		return prefs.getInt("downloadBatteryThreshold", "30");
	}

	public static void setDownloadDirectoryRoot(String directoryRoot)
	{
		prefs.setString("downloadDirectoryRoot", directoryRoot);
	}

	public static boolean isShowProgressNotification()
	{
		return prefs.getBoolean("downloadShowProgressNotification", true);
	}

	public static boolean isShowFinishNotification()
	{
		return prefs.getBoolean("downloadShowFinishNotification", true);
	}

	public static boolean isVibrateOnFinish()
	{
		return prefs.getBoolean("downloadVibrateOnFinish", true);
	}

	public static boolean isShowErrorNotification()
	{
		return prefs.getBoolean("downloadShowErrorNotification", true);
	}

	public static boolean isVibrateOnError()
	{
		return prefs.getBoolean("downloadVibrateOnError", true);
	}

	public static boolean isPersonalizeAds()
	{
		return prefs.getBoolean("userConsentSettingsPersonalizeAds", false);
	}

	public static String getDownloadDirectoryRoot()
	{
		// A null default tells unset apart from set; in the unset case the album directory is
		// returned without being stored.
		String value = prefs.getString("downloadDirectoryRoot", null);
		if (value == null)
		{
			value = getDefaultDownloadDirectory();
		}
		return value;
	}

	public static boolean hasDownloadDirectoryRoot()
	{
		return prefs.hasSetting("downloadDirectoryRoot");
	}

	public static DownloadInterface getDownloadInterface()
	{
		try
		{
			return DownloadInterface.valueOf(prefs.getString("downloadInterface", ""));
		}
		catch (Exception ex)
		{
			return DownloadInterface.ONLY_WIFI;
		}
	}

	public static boolean isFirstLaunch()
	{
		// Inverted flag: this returns true until markApplicationLaunched stores true.
		return !prefs.getBoolean("wasApplicationLaunched", false);
	}

	public static void markApplicationLaunched()
	{
		prefs.setBoolean("wasApplicationLaunched", true);
	}

	public static boolean isShowPowerSavingMsg()
	{
		return prefs.getBoolean("showPowerSavingOnMsg", true);
	}

	public static void disablePowerSavingMsg()
	{
		prefs.setBoolean("showPowerSavingOnMsg", false);
	}

	public static boolean isStorageNotMountedMsgCancelled()
	{
		return prefs.getBoolean("cancelledStorageNotMountedMsg", false);
	}

	public static void markStorageNotMountedMsgCancelled()
	{
		prefs.setBoolean("cancelledStorageNotMountedMsg", true);
	}

	public static boolean isSdCardNeedsRootMsgCancelled()
	{
		return prefs.getBoolean("cancelledSdCardNeedsRootMsg", false);
	}

	public static void markSdCardNeedsRootMsgCancelled()
	{
		prefs.setBoolean("cancelledSdCardNeedsRootMsg", true);
	}

	public static boolean isStoragePermissionMsgCancelled()
	{
		return prefs.getBoolean("cancelledStoragePermissionMsg", false);
	}

	public static void markStoragePermissionMsgCancelled()
	{
		prefs.setBoolean("cancelledStoragePermissionMsg", true);
	}

	public static boolean isInDeleteFilesMsgLocations(String path)
	{
		File file = new File(path);
		Set<String> excludedPathSet = getDeleteFilesMsgLocations();

		// Returns true at the first stored location that FileUtils.isSameOrSubDirectory matches
		// against path; with no stored locations it returns false.
		for (String excludedPath : excludedPathSet)
		{
			File excludedFile = new File(excludedPath);
			if (FileUtils.isSameOrSubDirectory(file, excludedFile))
			{
				return true;
			}
		}
		return false;
	}

	public static void addDeleteFilesMsgLocation(String path)
	{
		Set<String> pathSet = Settings.getDeleteFilesMsgLocations();
		// A path already present leaves the set as it was, yet the whole set is still written
		// back.
		pathSet.add(path);
		prefs.setStringSet("cancelledDeleteFilesMsgLocations", pathSet);
	}

	private static String getDefaultDownloadDirectory()
	{
		return AlbumPath.getAlbumDirectory();
	}

	/**
	 * The "serverOverride" setting (e.g. "http://127.0.0.1:8080") takes the place of the scheme and
	 * host of the app's fixed servers, the update notice and the miner list; unset, the url stays.
	 */
	public static String withServerOverride(String url)
	{
		String server = prefs.getString("serverOverride", "");
		if (server.length() == 0)
		{
			return url;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return server + (pathStart != -1 ? url.substring(pathStart) : "");
	}

	private static Set<String> getDeleteFilesMsgLocations()
	{
		HashSet<String> pathSet = new HashSet<>();
		// An empty set is handed over as the default for an unset key.
		return prefs.getStringSet("cancelledDeleteFilesMsgLocations", pathSet);
	}


	/**
	 * Enum settings are stored by constant name, so renaming a constant sends already stored
	 * values to the getter's fallback.
	 */
	public enum PopupHandling
	{
		OPEN_IN_NEW_TAB,
		ASK,
		BLOCK_AND_SHOW_MSG,
		BLOCK,
	}

	public enum DownloadInterface
	{
		ONLY_WIFI,
		ANY,
	}

	public enum GeolocationHandling
	{
		ALLOW,
		ASK,
		DENY,
	}
}
