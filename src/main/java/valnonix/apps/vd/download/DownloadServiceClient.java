/*
 * Turns app events and user commands into Intents for DownloadService, each carrying an action
 * string from DownloadActions and a few named extras, and starts the service with them. Starting a
 * download does extra work on the caller's side first: a name is derived from the URL when none is
 * given, and a path in the download root is chosen. The file or directory is then created, and
 * only after that are the path and URL sent. Per-download commands send only the id, while
 * getDownloads reads the stored list straight from the DAO.
 */
package valnonix.apps.vd.download;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helpers.FileNameSanitizer;

public class DownloadServiceClient
{
	// Class constants...
	private static final String TAG = "DownloadServiceClient";


	// Instance variables...
	private Context context;


	public DownloadServiceClient()
	{
		// Uses the application instance as context, so the client can be built anywhere once the
		// application exists.
		this.context = MyApplication.getInstance();
	}


	public void onApplicationStart()
	{
		startServiceCompat(new Intent(DownloadActions.ACTION_ON_APPLICATION_START, null, context, DownloadService
				.class));
	}

	public void onApplicationEnterForeground()
	{
		startServiceCompat(new Intent(DownloadActions.ACTION_ON_APPLICATION_ENTER_FOREGROUND, null, context,
				DownloadService.class));
	}

	public void onConnectivityChange()
	{
		startServiceCompat(new Intent(DownloadActions.ACTION_CONNECTIVITY_CHANGE_IND, null, context,
				DownloadService.class));
	}

	public void onConnectivitySettingsChanged()
	{
		startServiceCompat(new Intent(DownloadActions.ACTION_CONNECTIVITY_NEW_SETTINGS_IND, null, context,
				DownloadService.class));
	}

	public void onBatteryChargingChanged(boolean isCharging)
	{
		startServiceCompat(createBatteryIntent(isCharging));
	}

	public void onBatterySettingsChanged()
	{
		startServiceCompat(new Intent(DownloadActions.ACTION_BATTERY_NEW_SETTINGS_IND, null, context, DownloadService
				.class));
	}

	public void onNotificationSettingsChanged()
	{
		startServiceCompat(new Intent(DownloadActions.ACTION_NOTIFICATIONS_NEW_SETTINGS_IND, null, context, DownloadService
				.class));
	}

	public void onScheduledJobStart(int jobId)
	{
		startServiceCompat(createScheduledJobIntent(DownloadActions.ACTION_SCHEDULED_JOB_START_IND, jobId));
	}

	public void onScheduledJobShutdown(int jobId)
	{
		startServiceCompat(createScheduledJobIntent(DownloadActions.ACTION_SCHEDULED_JOB_SHUTDOWN_IND, jobId));
	}

	public void onDownloadFinishedInternal(DownloadItem downloadItem)
	{
		startServiceCompat(createDownloadIntent(DownloadActions.ACTION_INTERNAL_DOWNLOAD_FINISHED_IND, downloadItem));
	}

	public void startDownloadFromUrl(String url)
	{
		startDownloadWithName(FileNameSanitizer.getSafeFileName(url), url);
	}

	public void startDownloadWithName(String fileName, String url)
	{
		// Path choice and file creation run on the caller's thread before the intent goes out. The
		// chosen name therefore exists on disk when the service gets it, unless creation failed.
		String filepath = resolveDownloadPath(fileName, url);
		startServiceCompat(createStartIntent(DownloadActions.ACTION_START_DOWNLOAD_REQ, filepath, url));
	}

	public void restartDownload(DownloadItem downloadItem)
	{
		// Only the download id travels in the intent.
		startServiceCompat(createDownloadIdIntent(DownloadActions.ACTION_RESTART_DOWNLOAD_REQ, downloadItem.getDownloadId()));
	}

	public void pauseDownload(DownloadItem downloadItem)
	{
		startServiceCompat(createDownloadIdIntent(DownloadActions.ACTION_PAUSE_DOWNLOAD_REQ, downloadItem.getDownloadId()));
	}

	public void resumeDownload(DownloadItem downloadItem)
	{
		startServiceCompat(createDownloadIdIntent(DownloadActions.ACTION_RESUME_DOWNLOAD_REQ, downloadItem.getDownloadId()));
	}

	public void removeDownload(DownloadItem downloadItem)
	{
		startServiceCompat(createDownloadIdIntent(DownloadActions.ACTION_REMOVE_DOWNLOAD_REQ, downloadItem.getDownloadId()));
	}

	public List<DownloadItem> getDownloads()
	{
		return DaoProvider.getDownloadDao().getAll();
	}

	private void startServiceCompat(Intent intent)
	{
		// On Android 8.0 and newer, background apps may not call startService, so
		// startForegroundService is used. The service then has to call startForeground within a
		// few seconds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			this.context.startForegroundService(intent);
		}
		else
		{
			this.context.startService(intent);
		}
	}

	private String resolveDownloadPath(String fileName, String url)
	{
		String downloadDirectoryRoot = Settings.getDownloadDirectoryRoot();
		String filepath = resolveFilePath(downloadDirectoryRoot, fileName);
		createFileIfMissing(downloadDirectoryRoot, filepath, url);
		return filepath;
	}

	private String resolveFilePath(final String downloadDirectoryRoot, final String fileName)
	{
		try
		{
			return FileUtils.uniqueFile(downloadDirectoryRoot, fileName).getAbsolutePath();
		}
		catch (IOException e)
		{
			Logger.warnWithThrowable(TAG, e.getMessage(), e);
		}
		// Reached only after an IOException. Root, separator and name are joined plainly, with no
		// uniqueness step: "/sdcard/Videos" and "a.mp4" give "/sdcard/Videos/a.mp4".
		return downloadDirectoryRoot + FileUtils.SEPARATOR + fileName;
	}

	private void createFileIfMissing(String downloadDirectoryRoot, String filepath, String url)
	{
		try
		{
			// An m3u8 URL gets a directory to hold its segments, whatever the name typed for it;
			// any other target becomes an empty file.
			if (FileNameSanitizer.isM3u8File(url))
			{
				// mkdirs creates any missing parent directories along with the target.
				new File(filepath).mkdirs();
			}
			else
			{
				// The root is made first because createNewFile throws IOException when the parent
				// directory is missing. If the file already exists, createNewFile just returns
				// false, which is ignored.
				new File(downloadDirectoryRoot).mkdirs();
				new File(filepath).createNewFile();
			}
		}
		catch (IOException ex)
		{
			// Failures are only logged, and the start intent is still sent with this path.
			Logger.errorWithThrowable(TAG, "Exception while creating filepath: " + filepath, ex);
		}
	}

	private Intent createStartIntent(String action, String filepath, String url)
	{
		Intent intent = new Intent(action, null, context, DownloadService.class);
		// Extra keys are plain string literals, so the reading side has to use the same strings.
		intent.putExtra("FILEPATH_PARAM", filepath);
		intent.putExtra("URL_PARAM", url);
		return intent;
	}

	private Intent createDownloadIdIntent(String action, long downloadId)
	{
		Intent intent = new Intent(action, null, context, DownloadService.class);
		// The id is put as a long, so it must be read back with getLongExtra; the scheduled job id
		// below is an int.
		intent.putExtra("DOWNLOAD_ID_PARAM", downloadId);
		return intent;
	}

	private Intent createDownloadIntent(String action, DownloadItem downloadItem)
	{
		Intent intent = new Intent(action, null, context, DownloadService.class);
		// Since this compiles against putExtra, DownloadItem is Parcelable or Serializable. The
		// whole item is sent, unlike the id-only commands.
		intent.putExtra("DOWNLOAD_PARAM", downloadItem);
		return intent;
	}

	private Intent createBatteryIntent(boolean isCharging)
	{
		Intent intent = new Intent(DownloadActions.ACTION_BATTERY_CHARGER_STATE_CHANGE_IND, null, context, DownloadService.class);
		intent.putExtra("IS_BATTERY_CHARGING_PARAM", isCharging);
		return intent;
	}

	private Intent createScheduledJobIntent(String action, int scheduledJobId)
	{
		Intent intent = new Intent(action, null, context, DownloadService.class);
		intent.putExtra("SCHEDULED_JOB_ID_PARAM", scheduledJobId);
		return intent;
	}
}
