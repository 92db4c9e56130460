/*
 * Shows the downloads screen: a list of downloads, an error banner, a power-saving banner, a
 * storage view and an add button. While resumed, a handler re-posts a task every refreshInterval
 * ms that refreshes the active downloads and the error and storage views. A broadcast receiver
 * reloads the whole list on each response from the download service. onResume starts both the
 * timer and the receiver, and onPause stops both. The add button opens a download dialog, filled
 * in with the clipboard text when that text is an http or https URL.
 */
package valnonix.apps.vd.viewcontainer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.device.DeviceInfo;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadServiceClient;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helpers.ConnectionChecker;
import valnonix.apps.vd.helpers.IntentLauncher;
import valnonix.apps.vd.viewcontainer.internal.EmptySpaceView;
import valnonix.apps.vd.viewcontainer.internal.MessageView;
import valnonix.apps.vd.viewcontainer.internal.StorageHelper;
import valnonix.apps.vd.viewcontainer.internal.downloadlist.DownloadListAdapter;

public class DownloadViewContainer extends ViewContainer {

	public static final String TAG = "DownloadViewContainer";

	private FragmentActivity activity;
	private View             rootView;

	private DownloadListAdapter downloadAdapter;

	private ErrorMessageHolder errorHolder;

	private EmptySpaceView emptySpaceView;

	private FloatingActionButton addButton;
	private Animation            addAnimation;
	private PowerSavingHolder powerSavingHolder;


	/**
	 * The setup calls create every view holder that the lifecycle methods later use, so they must
	 * finish before onStart or onResume runs.
	 */
	public DownloadViewContainer(FragmentActivity activity) {
		this.activity = activity;
		this.rootView = activity.getLayoutInflater().inflate(R.layout.download_vc, null, false);

		setupList(rootView);
		setupMessageViews(rootView, activity);
		setupEmptySpaceView(rootView, activity);
		setupAddButton(rootView);
		setupBannerAd(rootView, getName());
	}



	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		startUpdates();
		registerReceivers();
		// A zero delay still queues refreshContent on the message loop, so it runs after onResume
		// returns instead of inside it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshContent();
			}
		}, 0);
		activity.setTitle(R.string.downloadViewContainerTitle);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes the storage view and power message when shown, and plays the add-button
		// animation.
		emptySpaceView.update();
		// The power-saving banner is updated only here; neither the timer nor the broadcasts
		// refresh it.
		powerSavingHolder.update();
		startAddAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Updates and receivers start in onResume and stop here, so each resume starts them once.
		stopUpdates();
		unregisterReceivers();
	}

	@Override
	public View getView() {
		return rootView;
	}


	private void setupList(View rootView) {
		downloadAdapter = new DownloadListAdapter(activity);
		ListView downloadList = (ListView) rootView.findViewById(R.id.downloadList);

		downloadList.setAdapter(downloadAdapter);

		// The ListView switches to this view by itself whenever the adapter has no items.
		downloadList.setEmptyView(rootView.findViewById(R.id.downloadEmptyView));
	}



	private void setupAddButton(View view) {
		addButton = (FloatingActionButton) view.findViewById(R.id.downloadAddButton);
		addButton.setOnClickListener(new AddClickListener());

		// Loaded once and replayed on every onStart.
		addAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fab_from_bottom_appear);
	}

	private void startAddAnimation() {
		addButton.startAnimation(addAnimation);
	}

	private void setupMessageViews(View rootView, Activity activity) {
		powerSavingHolder  = new PowerSavingHolder(activity, (FrameLayout) rootView.findViewById(R.id.messageContainer));
		errorHolder       = new ErrorMessageHolder(activity, (FrameLayout) rootView.findViewById(R.id.errorMessageContainer));
	}

	private void setupEmptySpaceView(View view, Activity activity) {
		emptySpaceView = new EmptySpaceView(activity, view);
	}

	/**
	 * Full adapter reload, used on resume and for every broadcast; the periodic timer uses
	 * forceRefresh instead.
	 */
	private void refreshContent() {
		downloadAdapter.reload();
		errorHolder.update();
		emptySpaceView.update();
	}


	private void forceRefresh() {
		downloadAdapter.refreshActiveDownloads();
		errorHolder.update();
		emptySpaceView.update();
	}




	/**
	 * Created while the container is built, so it posts to that thread's looper, and the refresh
	 * task runs there.
	 */
	private Handler handler = new Handler();


	/**
	 * One shared instance, so removeCallbacks in stopUpdates can find and cancel the pending post.
	 */
	private Runnable refreshRunnable = new RefreshTask();

	// Low-end devices refresh the list less often
	private final long refreshInterval = (new DeviceInfo(MyApplication.getInstance()).isLowEndDevice()) ? 1000 : 100;

	/**
	 * Because the task re-posts itself before refreshing, the interval counts from the start of
	 * each run; stopUpdates removes the queued post and ends the chain.
	 */
	private class RefreshTask implements Runnable {

		/**
		 * Starting at zero means the first run always logs, since far more than a second has
		 * passed since the epoch.
		 */
		private long lastRefreshTime = 0;

		@Override
		public void run() {
			handler.postDelayed(refreshRunnable, refreshInterval);
			forceRefresh();
			logRefresh();
		}

		/**
		 * Limits logging to about once a second; with the 100 ms interval, roughly one run in ten
		 * logs.
		 */
		private void logRefresh() {
			long timePassed = System.currentTimeMillis() - lastRefreshTime;

			if (timePassed >= 1000) {
				Logger.verbose(TAG, "DownloadListUpdateTimedTask");
				lastRefreshTime = System.currentTimeMillis();
			}
		}
	}

	private void startUpdates() {
		// post with no delay runs the first refresh at once; each later run is spaced by the task
		// itself.
		handler.post(refreshRunnable);
	}

	private void stopUpdates() {
		handler.removeCallbacks(refreshRunnable);
	}




	/**
	 * One receiver is registered under all six filters, so the single unregisterReceiver call in
	 * onPause removes every registration.
	 */
	private BroadcastReceiver receiver = new DownloadReceiver();

	/**
	 * Each filter is named for the action it lets through; the receiver only depends on the
	 * action set.
	 */
	private IntentFilter startFilter    = new IntentFilter(DownloadActions.ACTION_START_DOWNLOAD_RESP);
	private IntentFilter restartFilter  = new IntentFilter(DownloadActions.ACTION_RESTART_DOWNLOAD_RESP);
	private IntentFilter removeFilter   = new IntentFilter(DownloadActions.ACTION_REMOVE_DOWNLOAD_RESP);
	private IntentFilter pauseFilter    = new IntentFilter(DownloadActions.ACTION_PAUSE_DOWNLOAD_RESP);
	private IntentFilter resumeFilter   = new IntentFilter(DownloadActions.ACTION_RESUME_DOWNLOAD_RESP);
	private IntentFilter finishedFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_FINISHED_IND);

	private class DownloadReceiver extends BroadcastReceiver {

		private final String logTag = DownloadReceiver.class.getSimpleName();
		@Override
		public void onReceive(Context context, Intent intent) {
			// Parse errors or an intent with no extras throw here; the exception is logged and
			// refreshContent is skipped for that broadcast.
			try {
				// Short-circuiting means the status extra is read only for pause and resume
				// responses, so other actions need not carry it.
				if (isPauseResponse(intent) && isPauseNotSupported(intent)) {
					Toast.makeText(context, context.getString(R.string.downloadPauseNotSupported), Toast.LENGTH_SHORT).show();

				} else if (isResumeResponse(intent) && isResumeFailed(intent)) {
					Toast.makeText(context, context.getString(R.string.downloadResumeFailed), Toast.LENGTH_SHORT).show();
				}

				// Every matching broadcast, whether start, restart, remove, pause, resume or
				// finished, ends in a full reload.
				refreshContent();
			} catch (Exception e) {
				Logger.errorWithThrowable(logTag, "Exception while handling msgType: " + intent.getAction(), e);
			}
		}

		private boolean isPauseResponse(Intent intent) throws Exception {
			return DownloadActions.parseAction(intent.getAction()) == DownloadActions.Action.PAUSE_DOWNLOAD_RESP;
		}

		private boolean isPauseNotSupported(Intent intent) throws Exception {
			// The result is read from the "RESPONSE_STATUS_PARAM" extra; an unparseable value
			// throws and is caught in onReceive.
			return DownloadActions.parseResult(intent.getExtras().getString("RESPONSE_STATUS_PARAM"))
					== DownloadActions.Result.PAUSE_NOT_SUPPORTED;
		}

		private boolean isResumeResponse(Intent intent) throws Exception {
			return DownloadActions.parseAction(intent.getAction()) == DownloadActions.Action.RESUME_DOWNLOAD_RESP;
		}

		private boolean isResumeFailed(Intent intent) throws Exception {
			return DownloadActions.parseResult(intent.getExtras().getString("RESPONSE_STATUS_PARAM"))
					== DownloadActions.Result.NOK;
		}
	}

	/**
	 * Called from onResume and undone in onPause, so each resume registers the receiver once.
	 */
	private void registerReceivers() {
		activity.registerReceiver(receiver, startFilter);
		activity.registerReceiver(receiver, restartFilter);
		activity.registerReceiver(receiver, removeFilter);
		activity.registerReceiver(receiver, pauseFilter);
		activity.registerReceiver(receiver, resumeFilter);
		activity.registerReceiver(receiver, finishedFilter);
	}

	private void unregisterReceivers() {
		activity.unregisterReceiver(receiver);
	}

	@Override
	public String getName() {
		return "Downloads";
	}

	private class AddClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String clipboardText = getClipboardText();

			if (clipboardText != null) {
				AddDownloadDialog.createAddDownloadDialog(activity, clipboardText).show();
			} else {
				AddDownloadDialog.createAddDownloadDialog(activity).show();
			}
		}

		private String getClipboardText() {
			ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

			// Checking for a clip and a nonzero item count guards getItemAt(0); getText is null
			// for a clip without text, which gives null.
			if (clipboardManager.hasPrimaryClip() &&
					clipboardManager.getPrimaryClip().getItemCount() != 0) {
				CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).getText();
				return text != null ? validUrlOrNull(text.toString()) : null;
			} else {
				return null;
			}
		}

		private String validUrlOrNull(String text) {
			return UrlUtils.isHttpOrHttps(text) ? text : null;
		}
	}

	/**
	 * update shows at most one banner, checked in order: unusable storage, no connection,
	 * downloads not allowed, low battery; if none applies, the banner is hidden.
	 */
	private static class ErrorMessageHolder extends MessageView {

		private Context context;
		private DownloadServiceClient downloadManager = new DownloadServiceClient();


		public ErrorMessageHolder(Activity activity, FrameLayout messageContainer) {
			super(activity.getLayoutInflater(), messageContainer );
			this.context = activity;
		}


		@Override
		public void update() {
			// Fetched once per update and shared by every check below.
			List<DownloadItem> items = downloadManager.getDownloads();

			if (StorageHelper.isStorageUnusable()) {
				StorageHelper.showStorageNotMounted(this);
			} else if (hasNoConnection(items)) {
				showSettingsMessage(R.string.noConnectionMsg, openSystemSettingsListener);
			} else if (hasNoDownloadConnection(items)) {
				showSettingsMessage(R.string.noDownloadConnectionMsg, openSettingsListener);
			} else if (hasLowBattery(items)) {
				showSettingsMessage(R.string.batteryLowMsg, openSettingsListener);
			} else {
				hide();
			}
		}

		private boolean hasNoConnection(List<DownloadItem> items) {
			// With no connection, opens system settings; the next check opens the app's own settings.
			return !ConnectionChecker.isOnline() && hasConnectionLostDownloads(items);
		}

		/**
		 * Because both connection checks need a download waiting for a connection, this branch
		 * runs only when the device is online and the checker still disallows downloading.
		 */
		private boolean hasNoDownloadConnection(List<DownloadItem> items) {
			return !ConnectionChecker.isDownloadAllowed() && hasConnectionLostDownloads(items);
		}

		/**
		 * True if any download waits for charging; an empty list gives false.
		 */
		private boolean hasLowBattery(List<DownloadItem> items) {
			for (DownloadItem item : items ) {
				if (item.isWaitingForCharge()) {
					return true;
				}
			}
			return false;
		}

		private boolean hasConnectionLostDownloads(List<DownloadItem> items) {
			for (DownloadItem item : items ) {
				if (item.isWaitingForConnection()) {
					return true;
				}
			}
			return false;
		}

		private View.OnClickListener openSettingsListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IntentLauncher.openSettings(context);
			}
		};

		/**
		 * Opens the system settings screen, unlike openSettingsListener, which opens the app's own
		 * settings.
		 */
		private View.OnClickListener openSystemSettingsListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
			}
		};
	}

	/**
	 * Shows a dismissible banner on Android M and later while the setting allows it and the app is
	 * not exempt from battery optimizations.
	 */
	private static class PowerSavingHolder extends MessageView {

		private Context context;


		public PowerSavingHolder(Activity activity, FrameLayout messageContainer) {
			super(activity.getLayoutInflater(), messageContainer );
			this.context = activity;
		}


		@Override
		public void update() {
			if (shouldShowMessage()) {
				showCancelMessage(R.string.powerSavingOnMsg, R.id.cancelButton, cancelClickListener);
			} else {
				hide();
			}

		}

		private boolean shouldShowMessage() {
			// The version check comes first, so isIgnoringBatteryOptimizations, added in API 23,
			// is never called on older systems.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& Settings.isShowPowerSavingMsg() && isBatteryOptimized();
		}

		@TargetApi(Build.VERSION_CODES.M)
		private boolean isBatteryOptimized() {
			return !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
		}

		private View.OnClickListener cancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning the setting off makes later update calls hide the banner for good.
				Settings.disablePowerSavingMsg();
				reset();
			}
		};

	}
}
