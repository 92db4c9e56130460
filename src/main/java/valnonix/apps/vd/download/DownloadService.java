/*
 * Runs the app's download queue as an Android service: each intent reaching onStartCommand is
 * parsed into an action and routed either to a request handler (start, restart, pause, resume,
 * remove) or to one of three inner controllers for connectivity, battery and notification
 * settings. Download rows live in the DownloadDb, while running transfers are MultiPartDownload
 * tasks held in the activeTasks map keyed by download id. A row is started only when its status is
 * pending and the map is below the configured limit. Task state changes reach update, which copies
 * them into a DownloadItem for DownloadServiceClient, and finished reports arrive as
 * INTERNAL_DOWNLOAD_FINISHED_IND, whose handler frees the slot, posts result notifications and
 * starts the next pending rows. Tasks are stopped on background threads so no handler waits for a
 * transfer to end, and after each command the service stops itself if no task is active.
 */
package valnonix.apps.vd.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import valnonix.apps.device.AlarmScheduler;
import valnonix.apps.device.Vibrate;
import valnonix.apps.device.permission.PermissionChecker;
import valnonix.apps.files2.FileDeleter;
import valnonix.apps.logging.Logger;
import valnonix.apps.mediastore.MediaScanner;
import valnonix.apps.ratings.RateUsPrefs;
import valnonix.apps.storage.StorageFacade;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadDb;
import valnonix.apps.vd.download.DownloadActions.Result;
import valnonix.apps.vd.dm.download.Download;
import valnonix.apps.vd.dm.download.MultiPartDownload;
import valnonix.apps.vd.dm.engine.progress.DownloadSizeCalculator;
import valnonix.apps.vd.dm.broadcast.DownloadBroadcaster;
import valnonix.apps.vd.dm.broadcast.ErrorMessages;
import valnonix.apps.vd.dm.job.OnBatteryChargedJobService;
import valnonix.apps.vd.dm.job.OnConnectionAvailableJob;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.dm.model.comparators.DownloadedBytesComparator;
import valnonix.apps.vd.dm.notification.NotificationBuilder;
import valnonix.apps.vd.dm.notification.NotificationBuilderFactory;
import valnonix.apps.vd.dm.notification.DownloadProgressNotificationBuilder;
import valnonix.apps.vd.dm.notification.ProgressNotificationBuilderFactory;
import valnonix.apps.vd.dm.notification.SimpleNotificationBuilder;
import valnonix.apps.vd.dm.notification.SimpleNotificationBuilderFactory;
import valnonix.apps.vd.dm.notification.ForegroundNotificationProvider;
import valnonix.apps.vd.dm.notification.ForegroundNotificationProviderFactory;
import valnonix.apps.vd.dm.notify.Notifier;
import valnonix.apps.vd.dm.notify.PeriodicNotifier;
import valnonix.apps.vd.dm.notify.SynchronizedNotifier;
import valnonix.apps.vd.helpers.BatteryStatus;
import valnonix.apps.vd.helpers.ConnectionChecker;

/**
 * Observer of its own Download tasks; the handlers run from onStartCommand, and the state below is
 * shared by the inner controllers and by the two worker threads at the end.
 */
public class DownloadService extends Service implements Observer {
    private static final String TAG = "DownloadService";

    /**
     * Id of the latest start request, kept so stopIfIdle can stop the service for it; it is null
     * after stopSelf has been called, which keeps stopIfIdle from calling it twice for the same
     * start.
     */
    private Integer startId;
    private DownloadDb downloadDatabase;
    /**
     * Running tasks keyed by download id; its size is checked against
     * Settings.getMaxActiveDownloads in createActiveTask and decides whether the service is idle.
     * Entries are removed before their task is stopped, so a slot counts as free at once.
     */
    private Map<Long, Download> activeTasks;
    private DownloadBroadcaster resultResponder;
    private PermissionChecker permissionChecker;
    private AlarmScheduler alarmScheduler;
    /**
     * Orders the pending rows in startQueuedDownloads, which then tries them front to back.
     */
    private DownloadedBytesComparator downloadComparator;

    private MediaScanner mediaScanner;

    private ConnectivityController connectivityController;
    private BatteryController batteryController;
    private ResumeScheduler resumeScheduler;
    private NotificationController notificationController;

    /**
     * Only fields that need no service Context are built here; the controllers use the application
     * instance, and the helpers bound to this service wait for onCreate.
     */
    public DownloadService() {
        downloadDatabase = DaoProvider.getDownloadDao();
        activeTasks = new HashMap<>(4);

        connectivityController = new ConnectivityController();
        batteryController = new BatteryController();
        resumeScheduler = new ResumeScheduler();
        notificationController = new NotificationController();

        downloadComparator = new DownloadedBytesComparator();
    }

    @Override
    public void update(Observable observable, Object arg) {
        Download task = (Download) observable;
        DownloadItem item = new DownloadItem(
                task.getId(),
                task.getState(),
                task.getErrorCode(),
                task.getPath(),
                task.getUrl(),
                task.getDownloadedBytes(),
                task.getFileSize());
        new DownloadServiceClient().onDownloadFinishedInternal(item);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "DownloadService.onCreate");

        alarmScheduler = new AlarmScheduler(this);

        resultResponder = new DownloadBroadcaster(this);
        mediaScanner = MyApplication.getInstance().getMediaScanner();
        permissionChecker = new PermissionChecker(this);

        connectivityController.register();
        batteryController.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "DownloadService.onDestroy");

        connectivityController.release();
        batteryController.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setStartId(startId);
        startForegroundIfRequired();

        if (intent == null) {
            Logger.info(TAG, "Restoring " + TAG + " after system kill");
            restoreDownloads();
        } else {
            handleIntent(intent);
        }

        // Stops the service at once when the handled action left no task running, for example a
        // pause of the only active download.
        stopIfIdle();
        return Service.START_STICKY;
    }

    /**
     * Only the actions with parameters read the bundle, and those cases expect the extras to be
     * present; a missing int or long reads as 0 from Bundle, which then looks up download or job
     * id 0.
     */
    private void handleIntent(Intent intent) {
        DownloadActions.Action action = DownloadActions.parseAction(intent.getAction());
        Bundle bundle = intent.getExtras();

        switch (action) {
            case ON_APPLICATION_START:
                onApplicationStart();
                break;

            case ON_APPLICATION_ENTER_FOREGROUND:
                onApplicationEnterForeground();
                break;

            case BATTERY_CHARGER_STATE_CHANGE_IND:
                batteryController.onChargerStateChanged();
                break;

            case BATTERY_NEW_SETTINGS_IND:
                batteryController.onSettingsChanged();
                break;

            case NOTIFICATIONS_NEW_SETTINGS_IND:
                notificationController.refreshNotifications();
                break;

            case CONNECTIVITY_CHANGE_IND:
                connectivityController.onConnectivityChanged();
                break;

            case CONNECTIVITY_NEW_SETTINGS_IND:
                connectivityController.onSettingsChanged();
                break;

            case RESTORE_CONNECTION_LOST_DOWNLOADS_IND:
                connectivityController.onLowSignal();
                break;

            case SCHEDULED_JOB_START_IND:
                // Job start and shutdown carry the id of the scheduled job, compared in
                // handleJobStart and handleJobShutdown against the connectivity and battery job
                // ids.
                int startJobId = bundle.getInt("SCHEDULED_JOB_ID_PARAM");
                handleJobStart(startJobId);
                break;

            case SCHEDULED_JOB_SHUTDOWN_IND:
                int stopJobId = bundle.getInt("SCHEDULED_JOB_ID_PARAM");
                handleJobShutdown(stopJobId);
                break;

            case START_DOWNLOAD_REQ:
                String filePath = bundle.getString("FILEPATH_PARAM");
                String url = bundle.getString("URL_PARAM");
                startDownload(filePath, url);
                break;

            case RESTART_DOWNLOAD_REQ:
                long restartId = bundle.getLong("DOWNLOAD_ID_PARAM");
                restartDownload(restartId);
                break;

            case PAUSE_DOWNLOAD_REQ:
                long downloadId = bundle.getLong("DOWNLOAD_ID_PARAM");
                pauseDownload(downloadId);
                break;

            case RESUME_DOWNLOAD_REQ:
                long resumeId = bundle.getLong("DOWNLOAD_ID_PARAM");
                resumeDownload(resumeId);
                break;

            case REMOVE_DOWNLOAD_REQ:
                long removeId = bundle.getLong("DOWNLOAD_ID_PARAM");
                removeDownload(removeId);
                break;

            case INTERNAL_DOWNLOAD_FINISHED_IND:
                DownloadItem download = (DownloadItem) bundle.get("DOWNLOAD_PARAM");
                handleFinishedDownload(download);
                break;

            default:
                Logger.error(TAG, "Wrong msg type received: " + action.name());
                break;
        }
    }

    /**
     * Restores interrupted downloads first, then resumes rows that waited for a connection or a
     * charge if conditions now allow it; restoreDownloads does nothing while any task is active.
     */
    private void onApplicationStart() {
        restoreDownloads();
        connectivityController.onLowSignal();
        batteryController.onUnchargedCheck();
    }

    /**
     * Besides the connection retry, this is the only place where downloads waiting for storage
     * access are resumed, through the ResumeScheduler.
     */
    private void onApplicationEnterForeground() {
        connectivityController.onLowSignal();
        resumeScheduler.resumeWaitingDownloads();
    }

    /**
     * The connectivity job exists from N on and the battery job from O on, so each id is matched
     * only on those versions; a matching connectivity id returns early and skips the battery
     * check. Any other id is ignored.
     */
    private void handleJobStart(int jobId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                jobId == OnConnectionAvailableJob.connectionJobId()) {
            connectivityController.rescheduleConnectivityJob(jobId);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                jobId == OnBatteryChargedJobService.batteryJobId()) {
            batteryController.rescheduleChargerJob(jobId);
        }
    }

    /**
     * Mirrors handleJobStart: shutting down the connectivity job stops downloads that need a
     * connection and clears its recorded id, and shutting down the battery job does the same for
     * the charge rule.
     */
    private void handleJobShutdown(int jobId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                jobId == OnConnectionAvailableJob.connectionJobId()) {
            connectivityController.stopConnectivityJobs();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                jobId == OnBatteryChargedJobService.batteryJobId()) {
            batteryController.stopChargerJob();
        }
    }

    /**
     * Brings the database back in line after the process died, when rows still marked running have
     * no task left. Rows that isReady accepts are queued again through activateItem; the others
     * are marked failed with ERROR_CANNOT_RESUME and their partial file is deleted. Rows marked
     * successful are removed, while paused, pending and failed rows stay as they are.
     */
    private void restoreDownloads() {
        // Only restore when no download task is running
        if (hasActiveTasks()) {
            return;
        }

        for (DownloadItem item : getDownloads()) {
            int status = item.getStatus();
            if (status == DownloadManager.STATUS_RUNNING) {
                if (downloadDatabase.isReady(item)) {
                    activateItem(item);
                } else {
                    downloadDatabase.updateStatus(item.getDownloadId(), DownloadManager.STATUS_FAILED, DownloadManager.ERROR_CANNOT_RESUME);
                    new FileDeleter(item.getPath()).run();
                }
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                downloadDatabase.remove(item);
            }
        }
    }

    /**
     * Requests are keyed by URL: a second request for a URL already stored answers OK with the
     * existing id and neither adds a row nor starts anything, even when the file path differs. For
     * a new URL the row is added first so it has an id, prepareDownload may then mark it failed,
     * and startQueuedDownloads picks it up only if it is still pending. Any exception is reported
     * as NOK without an id.
     */
    private void startDownload(String filePath, String url) {
        try {
            if (!downloadDatabase.containsUrl(url)) {
                DownloadItem item = new DownloadItem(filePath, url);
                downloadDatabase.add(item);
                prepareDownload(item);
                startQueuedDownloads();
                resultResponder.sendStatusWithId(Result.OK, item.getDownloadId());
            } else {
                DownloadItem item = downloadDatabase.getByUrl(url);
                resultResponder.sendStatusWithId(Result.OK, item.getDownloadId());
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Exception while staring download", ex);
            resultResponder.sendStatus(Result.NOK);
        }
    }

    /**
     * The old row, task and file are released and a new row with the same path and URL is added,
     * so the restarted download gets a new id while the result is reported under the old one.
     * Because the new row carries the URL, the old task's StopDownloadThread keeps the file at
     * that path. startItemTask is called directly and returns false when the item is not pending
     * or the limit is reached.
     */
    private void restartDownload(long oldId) {
        try {
            DownloadItem oldItem = downloadDatabase.getById(oldId);
            releaseDownload(oldItem);

            DownloadItem newItem = new DownloadItem(oldItem.getPath(), oldItem.getUrl());
            downloadDatabase.add(newItem);
            prepareDownload(newItem);
            startItemTask(newItem);
            resultResponder.sendRestartResult(Result.OK, oldId);
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Exception while restarting download", ex);
            resultResponder.sendRestartResult(Result.NOK, oldId);
        }
    }

    /**
     * Outcomes: NOK for an item isActive rejects; a paused task when the active one can resume; a
     * paused row without any task when the item is only pending; otherwise, as for a running task
     * that cannot resume, PAUSE_NOT_SUPPORTED.
     */
    private void pauseDownload(long downloadId) {
        try {
            DownloadItem item = downloadDatabase.getById(downloadId);

            if (!item.isActive()) {
                resultResponder.sendPauseResult(Result.NOK, downloadId);
                return;
            }

            Download task = getActiveTask(item.getDownloadId());

            if (task != null && task.isResumable()) {
                // The entry leaves the map before startQueuedDownloads so the freed slot can go to
                // the next pending row while the old task is still stopping on its thread.
                removeActiveTask(item.getDownloadId());
                downloadDatabase.setStatus(item.getDownloadId(), DownloadManager.STATUS_PAUSED);
                notificationController.hideProgressNotification(downloadId);

                // Stopping waits for the task to finish, so it runs on its own thread; the
                // database already holds the paused status.
                new StateUpdateThread(task, DownloadManager.STATUS_PAUSED).start();
                startQueuedDownloads();
                resultResponder.sendPauseResult(Result.OK, downloadId);
                return;
            }

            if (item.isPending()) {
                downloadDatabase.setStatus(item.getDownloadId(), DownloadManager.STATUS_PAUSED);
                resultResponder.sendPauseResult(Result.OK, downloadId);
                return;
            }

            resultResponder.sendPauseResult(Result.PAUSE_NOT_SUPPORTED, downloadId);

        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Exception while pausing download", ex);
            resultResponder.sendPauseResult(Result.NOK, downloadId);
        }
    }

    private void resumeDownload(long downloadId) {
        try {
            DownloadItem item = downloadDatabase.getById(downloadId);
            Result result = resumeItem(item);
            resultResponder.sendResumeResult(result, downloadId);
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Exception while resuming download", ex);
            resultResponder.sendResumeResult(Result.NOK, downloadId);
        }
    }

    /**
     * Only paused or failed rows can be resumed; pending, running or finished rows get NOK and are
     * left untouched.
     */
    private Result resumeItem(DownloadItem item) {
        return isStartable(item) ? activateItem(item) : Result.NOK;
    }

    /**
     * markQueued sets pending in database and object before prepareDownload, so a failing check
     * can overwrite it and keep the row out of the queue; with downloads not allowed on the
     * current network, for example, the row ends failed with 2004 and startQueuedDownloads skips
     * it. The old result notification is hidden first, and prepareDownload may post a new error
     * one. OK reports that the row was queued, not that a task started.
     */
    private Result activateItem(DownloadItem item) {
        markQueued(item);
        notificationController.hideResultNotification(item.getDownloadId());
        prepareDownload(item);
        startQueuedDownloads();
        return Result.OK;
    }

    /**
     * releaseDownload takes the task out of the map, so startQueuedDownloads can reuse the slot;
     * OK is sent before the background stop completes.
     */
    private void removeDownload(long downloadId) {
        try {
            DownloadItem item = downloadDatabase.getById(downloadId);
            releaseDownload(item);
            startQueuedDownloads();
            resultResponder.sendRemoveResult(Result.OK, downloadId);

        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Exception while removing download", ex);
            resultResponder.sendRemoveResult(Result.NOK, downloadId);
        }
    }

    /**
     * exists is read before a successful row is removed below, so that download still gets its
     * result notification. A successful file goes to the media scanner, its row is removed and a
     * positive action recorded; a finished download waiting for a connection triggers the network
     * check. The id is broadcast only for finished downloads, while the progress notification is
     * hidden, queued rows start and the idle check runs for every report.
     */
    private void handleFinishedDownload(DownloadItem download) {
        boolean exists = downloadDatabase.contains(download.getDownloadId());
        if (download.isFinished()) {

            if (download.isSuccessful()) {
                mediaScanner.scanFile(download.getPath());
                downloadDatabase.remove(download.getDownloadId());
                new RateUsPrefs(this).recordPositiveAction();

            } else if (download.isWaitingForConnection()) {
                connectivityController.onNetworkCheck();
            }

            resultResponder.sendDownloadId(download.getDownloadId());
        }

        notificationController.hideProgressNotification(download.getDownloadId());
        // The slot is freed before startQueuedDownloads runs, so the next queued item can use it.
        // A stopped task's late report leaves a task resumed under the same id in place.
        Download task = getActiveTask(download.getDownloadId());
        if (task != null && task.getState() == download.getStatus()) {
            removeActiveTask(download.getDownloadId());
        }

        // A download removed through releaseDownload has no row any more, so its report posts no
        // result notification.
        if (exists && download.isFinished()) {
            notificationController.showResultNotification(download);
        }

        startQueuedDownloads();
        stopIfIdle();
    }

    /**
     * Used by the controllers to stop a download and mark it failed with their code. With an
     * active task, the stop happens when the task can resume or prioritized is set: the entry
     * leaves the map, the row is failed with errorCode and the task is stopped with the same state
     * on a thread. Without a task only rows that are not running are failed, such as a pending
     * row. A running task that cannot resume and is not prioritized keeps going with its row
     * untouched.
     */
    private void setItemState(DownloadItem item, int errorCode, boolean prioritized) {
        Download task = getActiveTask(item.getDownloadId());
        if (task != null && (task.isResumable() || prioritized)) {
            removeActiveTask(item.getDownloadId());
            downloadDatabase.updateStatus(item.getDownloadId(),
                    DownloadManager.STATUS_FAILED,
                    errorCode);
            notificationController.hideProgressNotification(item.getDownloadId());

            new StateUpdateThread(task, DownloadManager.STATUS_FAILED, errorCode).start();

        } else if (!item.isRunning()) {
            downloadDatabase.updateStatus(item.getDownloadId(),
                    DownloadManager.STATUS_FAILED,
                    errorCode);
        }
    }

    private List<DownloadItem> getDownloads() {
        return downloadDatabase.getAll();
    }

    private boolean isStartable(DownloadItem item) {
        return item.isPaused() || item.isFailed();
    }

    private void startForegroundIfRequired() {
        // On O and later the service enters the foreground state on each command, with the fixed
        // id 500 from NotificationController.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationController.startForegroundNotification();
        }
    }

    private void setStartId(int startId) {
        this.startId = startId;
    }

    /**
     * stopSelf(startId) stops the service only when startId is the most recent start id, so a
     * command that arrived later keeps it alive; the id is cleared until the next command sets it
     * again.
     */
    private void stopIfIdle() {
        if (startId != null && !hasActiveTasks()) {
            stopSelf(startId);
            startId = null;
        }
    }

    /**
     * Reads pending rows from the database each time, so rows queued by markQueued or by a new
     * request are seen. Rows are tried in the comparator's order and the loop stops at the first
     * one that cannot start. Trace: with a limit of 2, one active task and three pending rows, the
     * first row starts, createActiveTask returns null for the second, and the second and third
     * wait.
     */
    private void startQueuedDownloads() {
        List<DownloadItem> pendingDownloads = downloadDatabase.getByStatus(DownloadManager.STATUS_PENDING);

        Collections.sort(pendingDownloads, downloadComparator);

        while (pendingDownloads.size() > 0) {
            if (startItemTask(pendingDownloads.get(0))) {
                pendingDownloads.remove(0);
            } else {
                break;
            }
        }
    }

    /**
     * Refuses items whose in-memory status is not pending, which covers a restart that
     * prepareDownload marked failed. On success the task is in the map and started, and a progress
     * notification is posted if settings allow.
     */
    private boolean startItemTask(DownloadItem item) {
        if (!(item.isPending())) {
            return false;
        }

        MultiPartDownload task = createActiveTask(item);
        if (task != null) {
            task.start();
            notificationController.showProgressNotification(item);
            return true;
        }

        return false;
    }

    /**
     * The entry is removed at once, while a running task is stopped on a background thread. That
     * thread also removes the row, deletes the file (unless a restart gave its URL and path to a new
     * download) and hides notifications again after the task has finished writing.
     */
    private void releaseDownload(DownloadItem item) {
        Download task = removeActiveTask(item.getDownloadId());
        if (task != null) {
            new StopDownloadThread(task).start();
        }
        downloadDatabase.remove(item);
        new FileDeleter(item.getPath()).run();
        notificationController.hideNotifications(item.getDownloadId());
    }

    /**
     * Both copies are set because prepareDownload and startItemTask read the object, while
     * startQueuedDownloads reads the database.
     */
    private void markQueued(DownloadItem item) {
        downloadDatabase.setStatus(item.getDownloadId(), DownloadManager.STATUS_PENDING);
        item.setStatus(DownloadManager.STATUS_PENDING);
    }

    /**
     * The checks run in this order and each overwrites status and code, so the last failing one
     * wins: with no allowed connection and a battery that must wait for a charge the row ends with
     * 2005, and a missing storage permission on a removable path turns it into 2006.
     * showResultNotification acts only on successful or failed items, so a pending item gets no
     * notification here.
     */
    private void prepareDownload(DownloadItem item) {
        checkConnectivityRequirement(item);
        checkBatteryRequirement(item);
        checkStorage(item);
        notificationController.showResultNotification(item);
    }

    private void checkConnectivityRequirement(DownloadItem item) {
        // When downloads are not allowed, the row is failed with 2004 in both copies and a
        // connectivity job is requested, which is scheduled only on N and later.
        if (!ConnectionChecker.isDownloadAllowed()) {
            downloadDatabase.updateStatus(item.getDownloadId(),
                    DownloadManager.STATUS_FAILED,
                    2004);

            item.setStatusAndCode(
                    DownloadManager.STATUS_FAILED,
                    2004);

            connectivityController.ensureConnectivityJob();
        }
    }

    private void checkBatteryRequirement(DownloadItem item) {
        // Same pattern with code 2005 and a charger job, which updateChargerJob schedules only on
        // O and later.
        if (BatteryStatus.shouldWaitForCharge()) {
            downloadDatabase.updateStatus(item.getDownloadId(),
                    DownloadManager.STATUS_FAILED,
                    2005);

            item.setStatusAndCode(
                    DownloadManager.STATUS_FAILED,
                    2005);

            batteryController.scheduleChargerJob();
        }
    }

    private void checkStorage(DownloadItem item) {
        // Fails only a path on removable storage, and only while storage permission is missing;
        // otherwise the item is left unchanged.
        if (!permissionChecker.hasStoragePermission()) {
            StorageFacade storage = new StorageFacade(MyApplication.getInstance());
            if (storage.isRemovable(item.getPath())) {
                downloadDatabase.updateStatus(item.getDownloadId(),
                        DownloadManager.STATUS_FAILED,
                        2006);

                item.setStatusAndCode(
                        DownloadManager.STATUS_FAILED,
                        2006);
            }
        }
    }

    private MultiPartDownload createActiveTask(DownloadItem item) {
        // Returns null when the map already holds Settings.getMaxActiveDownloads tasks or more,
        // for example 3 of 3; otherwise the task is built with the configured connection count and
        // the service as last argument, and is put into the map before startItemTask starts it.
        if (activeTasks.size() >= Settings.getMaxActiveDownloads()) {
            return null;
        }

        MultiPartDownload task = new MultiPartDownload(item.getDownloadId(),
                item.getUrl(),
                item.getPath(),
                Settings.getMaxConnections(),
                this);

        activeTasks.put(task.getId(), task);
        return task;
    }

    private Download getActiveTask(long downloadId) {
        return activeTasks.get(downloadId);
    }

    /**
     * Returns the removed task, or null when none was active, which releaseDownload uses to decide
     * whether a stop thread is needed.
     */
    private Download removeActiveTask(long downloadId) {
        Download task = activeTasks.get(downloadId);
        activeTasks.remove(downloadId);
        return task;
    }

    private boolean hasActiveTasks() {
        return activeTasks.size() > 0;
    }

    /**
     * Resumes rows waiting for storage access once isReady accepts them; it runs when the app
     * enters the foreground.
     */
    private class ResumeScheduler {
        public void resumeWaitingDownloads() {
            for (DownloadItem item : getDownloads()) {
                if (item.isWaitingForStorageAccess() && downloadDatabase.isReady(item)) {
                    resumeItem(item);
                }
            }
        }
    }

    /**
     * Remembers whether wifi and mobile were connected at the last snapshot; hasChanged is true
     * only when one of them was connected then and is not now. A newly connected interface does
     * not count: wifi off at the snapshot and on now gives false.
     */
    private static class NetworkState {
        private boolean wifiWasConnected;
        private boolean mobileWasConnected;

        public NetworkState() {
            snapshot();
        }

        public void snapshot() {
            wifiWasConnected = ConnectionChecker.isWifiConnected();
            mobileWasConnected = ConnectionChecker.isMobileConnected();
        }

        public boolean hasChanged() {
            return wifiLost() || mobileLost();
        }

        private boolean wifiLost() {
            return wifiWasConnected && !ConnectionChecker.isWifiConnected();
        }

        private boolean mobileLost() {
            return mobileWasConnected && !ConnectionChecker.isMobileConnected();
        }
    }

    /**
     * Stops pending and running downloads when the current connection does not allow downloading,
     * and resumes those waiting for a connection when it does. Changes come from the receiver,
     * from intents, from the scheduled job and from the three-minute alarm of onNetworkCheck;
     * connectivityJobId is -1 when no job is recorded.
     */
    private class ConnectivityController {
        private NetworkState networkState;
        private BroadcastReceiver connectivityReceiver;
        private int connectivityJobId;

        public ConnectivityController() {
            networkState = new NetworkState();
            connectivityJobId = -1;
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Registering for CONNECTIVITY_ACTION delivers the current sticky broadcast at
                    // once; skipping it avoids acting on a state that has not changed.
                    if (!isInitialStickyBroadcast()) {
                        onConnectivityChanged();
                    }
                }
            };
        }

        public void release() {
            cancelConnectivityJob();
            unregister();
        }

        /**
         * Marks pending and running rows failed with 2004, with prioritized set so even tasks that
         * cannot resume are stopped. scheduleJob becomes true once any row is handled, so a caller
         * passing true schedules the job even when no row was pending or running.
         */
        private void stopDownloads(boolean scheduleJob) {
            for (DownloadItem item : getDownloads()) {
                if (item.isPendingOrRunning()) {
                    setItemState(item, 2004, true);
                    scheduleJob = true;
                }
            }
            if (scheduleJob) {
                scheduleConnectionJob();
            }
        }

        /**
         * Re-evaluates connectivity as if it had just changed and records the job id, warning when
         * an older id is still recorded.
         */
        public void rescheduleConnectivityJob(int jobId) {
            onConnectivityChanged();
            setConnectivityJobId(jobId);
        }

        public void register() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                registerReceiver(connectivityReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        private void handleConnectivity(boolean disconnected) {
            if (disconnected) {
                stopDownloadsForConnection();
            } else {
                restoreLowSignalDownloads();
            }
        }

        public void unregister() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                unregisterReceiver(connectivityReceiver);
            }
        }

        public void onSettingsChanged() {
            boolean disconnected = !ConnectionChecker.isDownloadAllowed();
            handleConnectivity(disconnected);
        }

        /**
         * The snapshot is taken after acting, so a later onNetworkCheck compares against the state
         * at this change.
         */
        public void onConnectivityChanged() {
            boolean disconnected = !ConnectionChecker.isDownloadAllowed();
            handleConnectivity(disconnected);
            networkState.snapshot();
        }

        public void onLowSignal() {
            if (ConnectionChecker.isDownloadAllowed()) {
                Logger.debug(TAG, "Trying to restore downloads stopped due to low connection signal");
                restoreLowSignalDownloads();
            }
        }

        /**
         * On job shutdown, downloads needing a connection are stopped without forcing a new job,
         * though stopDownloads still schedules one if any row was stopped.
         */
        public void stopConnectivityJobs() {
            stopDownloadsForConnection();
            clearConnectivityJobId();
        }

        /**
         * Tells a lost interface from a weak one: if wifi or mobile went down since the last
         * snapshot, pending and running rows go through stopDownloads and a job is scheduled;
         * otherwise an alarm three minutes ahead sends RESTORE_CONNECTION_LOST_DOWNLOADS_IND,
         * which calls onLowSignal and resumes connection-waiting downloads if downloading is then
         * allowed.
         */
        public void onNetworkCheck() {
            if (networkState.hasChanged()) {
                Logger.debug(TAG, "Network interface went down");
                stopDownloads(true);

            } else {
                Logger.debug(TAG, "Network signal is low - staring check connection timer");
                alarmScheduler.scheduleExactWhileIdle(getCheckTime(), getCheckIntent());
            }
        }

        public void ensureConnectivityJob() {
            scheduleConnectionJob();
        }

        private void restoreLowSignalDownloads() {
            for (DownloadItem item : getDownloads()) {
                if (item.isWaitingForConnection() && downloadDatabase.isReady(item)) {
                    resumeItem(item);
                }
            }
        }

        private void stopDownloadsForConnection() {
            stopDownloads(false);
        }

        private long getCheckTime() {
            // Trace: at a wall-clock time of 1,000,000 ms the check is set for 1,180,000 ms.
            return System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        }

        private PendingIntent getCheckIntent() {
            // Request code 0 and an equal intent make every check yield the same PendingIntent,
            // updated in place through FLAG_UPDATE_CURRENT.
            Intent intent = new Intent(DownloadActions.ACTION_RESTORE_CONNECTION_LOST_DOWNLOADS_IND,
                    null, DownloadService.this, DownloadService.class);

            // The alarm usually fires after the service has stopped, with the app in the
            // background, where only a foreground service start is allowed from O on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return PendingIntent.getForegroundService(
                        DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return PendingIntent.getService(
                    DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        private void scheduleConnectionJob() {
            // The connection job exists from N on; below N nothing is scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                OnConnectionAvailableJob.scheduleConnectionAvailable();
            }
        }

        private void setConnectivityJobId(int jobId) {
            if (connectivityJobId != -1) {
                Logger.warn(TAG, "registering new active connectivity job when old job is still active");
            }
            connectivityJobId = jobId;
        }

        private void clearConnectivityJobId() {
            connectivityJobId = -1;
        }

        private void cancelConnectivityJob() {
            // On release, a recorded job id is sent through the broadcaster and then cleared.
            if (connectivityJobId != -1) {
                resultResponder.sendJobId(connectivityJobId);
                clearConnectivityJobId();
            }
        }
    }

    /**
     * Stops pending and running downloads when BatteryStatus says to wait for a charge, and
     * resumes those waiting for a charge once it no longer does. chargerReceiver reacts to
     * ACTION_BATTERY_CHANGED only by stopping, while powerReceiver, used on O and later, handles
     * plugging and unplugging in both directions. chargerJobId is -1 when no job is recorded.
     */
    private class BatteryController {
        private BroadcastReceiver chargerReceiver;
        private BroadcastReceiver powerReceiver;
        private int chargerJobId;

        public BatteryController() {
            chargerJobId = -1;

            chargerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // ACTION_BATTERY_CHANGED is sticky, so registration delivers the current value
                    // at once; that first delivery is skipped.
                    if (!isInitialStickyBroadcast()) {
                        onBatteryChanged();
                    }
                }
            };
            powerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isInitialStickyBroadcast()) {
                        onChargerStateChanged();
                    }
                }
            };
        }

        public void release() {
            cancelChargerJob();
            unregister();
        }

        private void onChargingState(boolean waitForCharge) {
            if (waitForCharge) {
                stopDownloadsForCharge();
            } else {
                restoreChargeRequiredDownloads();
            }
        }

        public void rescheduleChargerJob(int jobId) {
            onChargerStateChanged();
            setChargerJobId(jobId);
        }

        public void register() {
            // On O and later the same powerReceiver is registered once for each of the two power
            // actions; the battery receiver is registered on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(powerReceiver,
                        new IntentFilter(Intent.ACTION_POWER_CONNECTED));
                registerReceiver(powerReceiver,
                        new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            }

            registerReceiver(chargerReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        public void unregister() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unregisterReceiver(powerReceiver);
            }

            unregisterReceiver(chargerReceiver);
        }

        public void onSettingsChanged() {
            onChargingState(BatteryStatus.shouldWaitForCharge());
        }

        /**
         * Only stops; resuming after charging goes through onChargerStateChanged,
         * onSettingsChanged or onUnchargedCheck.
         */
        public void onBatteryChanged() {
            if (BatteryStatus.shouldWaitForCharge()) {
                stopDownloadsForCharge();
            }
        }

        public void onChargerStateChanged() {
            onChargingState(BatteryStatus.shouldWaitForCharge());
        }

        public void scheduleChargerJob() {
            updateChargerJob();
        }

        public void onUnchargedCheck() {
            if (!BatteryStatus.shouldWaitForCharge()) {
                restoreChargeRequiredDownloads();
            }
        }

        public void stopChargerJob() {
            stopDownloadsForCharge();
            clearChargerJobId();
        }

        private void restoreChargeRequiredDownloads() {
            for (DownloadItem item : getDownloads()) {
                if (item.isWaitingForCharge() && downloadDatabase.isReady(item)) {
                    resumeItem(item);
                }
            }
        }

        /**
         * Passes prioritized as false, so running tasks that cannot resume keep going; the charger
         * job is updated only when at least one row was handled.
         */
        private void stopDownloadsForCharge() {
            boolean scheduleJob = false;

            for (DownloadItem item : getDownloads()) {
                if (item.isPendingOrRunning()) {
                    setItemState(item, 2005, false);
                    scheduleJob = true;
                }
            }

            if (scheduleJob) {
                updateChargerJob();
            }
        }

        /**
         * From O on, schedules the charged job while downloads must wait, and force-schedules it
         * when they need not wait but the battery is low; below O nothing is scheduled.
         */
        private void updateChargerJob() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (BatteryStatus.shouldWaitForCharge()) {
                    OnBatteryChargedJobService.scheduleBatteryCharged();
                } else if (BatteryStatus.isBatteryLow()) {
                    OnBatteryChargedJobService.forceScheduleBatteryCharged();
                }
            }
        }

        private void setChargerJobId(int jobId) {
            if (chargerJobId != -1) {
                Logger.warn(TAG, "registering new active charger job when old job is still active");
            }
            chargerJobId = jobId;
        }

        private void clearChargerJobId() {
            chargerJobId = -1;
        }

        private void cancelChargerJob() {
            if (chargerJobId != -1) {
                resultResponder.sendJobId(chargerJobId);
                clearChargerJobId();
            }
        }
    }

    /**
     * Progress and result notifications go through one queue, a SynchronizedNotifier around a
     * PeriodicNotifier driven by RefreshCondition; the foreground notification goes straight to
     * startForeground. Each download has a progress id and a result id taken from separate bands.
     */
    private class NotificationController {
        private ForegroundNotificationProvider foregroundNotifier;
        private DownloadProgressNotificationBuilder progressNotifier;
        private SimpleNotificationBuilder finishedNotifier;
        private NotificationBuilder errorNotifier;

        private Notifier notificationQueue;

        public NotificationController() {
            foregroundNotifier = ForegroundNotificationProviderFactory.create(MyApplication.getInstance());
            progressNotifier = ProgressNotificationBuilderFactory.create(MyApplication.getInstance());
            finishedNotifier = SimpleNotificationBuilderFactory.create(MyApplication.getInstance());
            errorNotifier = NotificationBuilderFactory.createBuilder(MyApplication.getInstance());

            notificationQueue = createNotificationQueue();
        }

        public void startForegroundNotification() {
            startForeground(foregroundId(), foregroundNotifier.build());
        }

        /**
         * With progress notifications enabled, each pending or running row gets one; when
         * disabled, the progress notification of every row is cancelled.
         */
        public void refreshNotifications() {
            if (Settings.isShowProgressNotification()) {
                showAllNotifications();
            } else {
                hideAllNotifications();
            }
        }

        /**
         * Returns true only when a notification was posted, which RefreshCondition combines across
         * rows. The percent comes from DownloadSizeCalculator for the item as given.
         */
        public boolean showProgressNotification(DownloadItem item) {
            if (Settings.isShowProgressNotification() && NotificationFilter.isNotifiable(item)) {
                Notification notification = progressNotifier
                        .setTitle(item.getFileName())
                        .setPending(item.isPending())
                        .setProgress(DownloadSizeCalculator.getPercent(item))
                        .build();

                postNotification(toProgressId(item.getDownloadId()), notification);
                return true;
            } else {

                return false;
            }
        }

        public void hideProgressNotification(long downloadId) {
            cancelNotification(toProgressId(downloadId));
        }

        /**
         * Finish and error notifications share the result id, so a later one replaces an earlier
         * one for that download. Vibration is limited to N_MR1 and below and follows its own
         * settings, whether or not a notification was shown.
         */
        public void showResultNotification(DownloadItem item) {
            if (Settings.isShowFinishNotification() && item.isSuccessful()) {
                Notification notification = buildFinishedNotification(item);
                postNotification(toFinishedId(item.getDownloadId()), notification);
            }

            if (Settings.isShowErrorNotification() && item.isFailed()) {
                Notification notification = buildErrorNotification(item);
                postNotification(toFinishedId(item.getDownloadId()), notification);
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
            if (Settings.isVibrateOnFinish() && item.isSuccessful()) {
                new Vibrate(DownloadService.this).vibrate();
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
            if (Settings.isVibrateOnError() && item.isFailed()) {
                new Vibrate(DownloadService.this).vibrate();
            }
        }

        public void hideResultNotification(long downloadId) {
            cancelNotification(toFinishedId(downloadId));
        }

        public void hideNotifications(long downloadId) {
            hideProgressNotification(downloadId);
            hideResultNotification(downloadId);
        }

        private void showAllNotifications() {
            for (DownloadItem item : getDownloads()) {
                showProgressNotification(item);
            }
        }

        private void hideAllNotifications() {
            for (DownloadItem item : getDownloads()) {
                hideProgressNotification(item.getDownloadId());
            }
        }

        private void postNotification(int id, Notification notification) {
            notificationQueue.show(id, notification);
        }

        private void cancelNotification(int notificationId) {
            notificationQueue.cancel(notificationId);
        }

        private Notification buildFinishedNotification(DownloadItem item) {
            return finishedNotifier
                    .setTitle(item.getFileName())
                    .build();
        }

        private Notification buildErrorNotification(DownloadItem item) {
            return errorNotifier
                    .setTitle(item.getFileName())
                    .setText(ErrorMessages.messageFor(item))
                    .build();
        }

        /**
         * Synchronized wrapping matters because the queue is used both from service handlers and
         * from the StopDownloadThread and StateUpdateThread workers.
         */
        private Notifier createNotificationQueue() {
            NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notifier.UpdateCondition refreshCondition = new RefreshCondition();
            return new SynchronizedNotifier(new PeriodicNotifier(notificationManager, refreshCondition));
        }

        /**
         * Notification ids come from separate bands: 500 for the foreground notification, -1000-id
         * for progress and id+2000 for results, so progress ids never meet the others.
         */
        private int toProgressId(long downloadId) {
            // Trace: download id 7 gives progress id -1007 and result id 2007.
            return -1000 - (int) downloadId;
        }

        private int foregroundId() {
            return 500;
        }

        private int toFinishedId(long downloadId) {
            return (int) downloadId + 2000;
        }

        /**
         * Each call reposts progress for every pending or running row and cancels it for the
         * others; it returns false when nothing was posted, for example with progress
         * notifications disabled or no pending or running rows.
         */
        private class RefreshCondition implements Notifier.UpdateCondition {
            @Override
            public boolean shouldContinue(Notifier sender) {
                boolean shown = false;

                for (DownloadItem item : getDownloads()) {
                    if (NotificationFilter.isNotifiable(item)) {
                        shown |= showProgressNotification(item);
                    } else {
                        hideProgressNotification(item.getDownloadId());
                    }
                }

                return shown;
            }
        }
    }

    private static class NotificationFilter {
        /**
         * Pending and running rows are the ones given progress notifications, both in refresh and
         * when a single one is shown.
         */
        public static boolean isNotifiable(DownloadItem item) {
            return item.isPending() || item.isRunning();
        }
    }

    private class StopDownloadThread extends Thread {
        private final String logTag = StopDownloadThread.class.getSimpleName();
        private Download task;

        StopDownloadThread(Download task) {
            this.task = task;
        }

        @Override
        public void run() {
            // The task is stopped with the failed state; exceptions are only logged, so the
            // cleanup below still runs.
            try {
                task.stop(DownloadManager.STATUS_FAILED);
                task.waitForCompletion();
                Logger.debug(logTag, "Download " + task.getId() + " stopped");
            } catch (Exception ex) {
                Logger.errorWithThrowable(logTag, ex.getMessage(), ex);
            }
            // The row is usually gone already, since releaseDownload removed it too.
            downloadDatabase.remove(task.getId());
            if (!downloadDatabase.containsUrl(task.getUrl())) {
                new FileDeleter(task.getPath()).run();
            }
            notificationController.hideNotifications(task.getId());
        }
    }

    /**
     * Stops a task with a new state and an error code, 0 for a pause, waits for it and then hides
     * its progress notification again, because the caller's hide came before the task had stopped.
     */
    private class StateUpdateThread extends Thread {
        private final String logTag = StateUpdateThread.class.getSimpleName();
        private Download task;
        private int newState;
        private int errorCode;

        StateUpdateThread(Download task, int newState, int errorCode) {
            this.task = task;
            this.newState = newState;
            this.errorCode = errorCode;
        }

        StateUpdateThread(Download task, int newState) {
            this(task, newState, 0);
        }

        @Override
        public void run() {
            try {
                task.stop(newState, errorCode);
                task.waitForCompletion();
                Logger.debug(logTag, "Download " + task.getId() +
                        " stopped, new state: " + newState +
                        ", errorCode: " + errorCode);
            } catch (Exception ex) {
                Logger.errorWithThrowable(logTag, ex.getMessage(), ex);
            }

            notificationController.hideProgressNotification(task.getId());
        }
    }
}
