/*
 * Runs the download manager as a JobScheduler job that starts while the device is charging, or
 * almost at once when force-scheduled. On start, it registers a receiver for the job-finished
 * broadcast and tells the download service, through DownloadServiceClient, that job 1 has begun.
 * The job then stays running until that broadcast carries the matching job id; at that point
 * jobFinished is called and the receiver is removed. A stop from the system or the service's
 * destruction also removes the receiver, and a stop reports the shutdown to the download service.
 */
package valnonix.apps.vd.dm.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadServiceClient;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OnBatteryChargedJobService extends JobService {
    private final static String TAG = OnBatteryChargedJobService.class.getSimpleName();
    private BatteryJobFinishedReceiver finishedReceiver;

    private class BatteryJobFinishedReceiver extends BroadcastReceiver {
        private JobParameters jobParameters;

        public BatteryJobFinishedReceiver(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The connection job listens for the same action, so the id in the extra decides which
            // job this broadcast closes. A mismatch is logged, and the receiver stays registered.
            int receivedJobId = intent.getExtras().getInt("SCHEDULED_JOB_ID_PARAM");
            if (receivedJobId == jobParameters.getJobId()) {
                Logger.debug(TAG, "Received OnBatteryCharged finished indication");
                // false asks the scheduler not to reschedule this run.
                OnBatteryChargedJobService.this.jobFinished(jobParameters, false);
                unregisterJobFinishedReceiver();
            } else
                Logger.error(TAG, "Received job finished indication for a different job: " + receivedJobId);
        }
    }

    public static void scheduleBatteryCharged() {
        Logger.debug(TAG, "Scheduling OnBatteryCharging job");
        JobInfo.Builder builder = new JobInfo.Builder(batteryJobId(), new ComponentName(getAppContext(), OnBatteryChargedJobService.class));
        // Charging is the only constraint, so the job waits until the device is plugged in.
        builder.setRequiresCharging(true);
        JobScheduler jobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static void forceScheduleBatteryCharged() {
        Logger.debug(TAG, "Force scheduling new battery job");
        JobInfo.Builder builder = new JobInfo.Builder(batteryJobId(), new ComponentName(getAppContext(), OnBatteryChargedJobService.class));
        // With no constraints and a 500 ms deadline, the job runs at once or nearly so. Scheduling
        // under the same id replaces any pending charging job.
        builder.setOverrideDeadline(500);
        JobScheduler jobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "OnBatteryChargedJobService.onDestroy");
        unregisterJobFinishedReceiver();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug(TAG, "OnBatteryChargedJobService.onStartJob");
        registerJobFinishedReceiver(params);
        new DownloadServiceClient().onScheduledJobStart(batteryJobId());
        // true keeps the job alive after returning, until the receiver calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug(TAG, "OnBatteryChargedJobService.onStopJob");
        unregisterJobFinishedReceiver();
        new DownloadServiceClient().onScheduledJobShutdown(batteryJobId());
        // false means the interrupted job is not retried by the scheduler.
        return false;
    }

    private void registerJobFinishedReceiver(JobParameters jobParameters) {
        // A second start while a receiver is active is ignored, so the receiver keeps the first
        // run's parameters.
        if (this.finishedReceiver == null) {
            finishedReceiver = new BatteryJobFinishedReceiver(jobParameters);
            registerReceiver(finishedReceiver, new IntentFilter(DownloadActions.ACTION_JOB_FINISHED_IND));
        } else
            Logger.error(TAG, "registerJobFinishedResponseReceiver called while an receiver is already active, ignoring call");
    }

    private void unregisterJobFinishedReceiver() {
        if (this.finishedReceiver != null) {
            unregisterReceiver(finishedReceiver);
            finishedReceiver = null;
        }
    }

    private static Context getAppContext() {
        return MyApplication.getInstance();
    }

    public static int batteryJobId() {
        return 1;
    }
}
