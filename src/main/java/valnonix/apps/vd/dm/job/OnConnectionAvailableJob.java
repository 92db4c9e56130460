/*
 * Mirrors the charging job for network availability. Job 0 waits for an allowed connection; on
 * start, it registers a job-finished receiver and reports the start to the download service. The
 * run ends when a finished broadcast names job 0, or when the system stops the job, which also
 * sends a shutdown notice. onDestroy removes any receiver still registered.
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
import valnonix.apps.vd.helpers.ConnectionChecker;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OnConnectionAvailableJob extends JobService {
    private final static String TAG = OnConnectionAvailableJob.class.getSimpleName();
    private ConnectionJobFinishedReceiver finishedReceiver;

    private class ConnectionJobFinishedReceiver extends BroadcastReceiver {
        private JobParameters jobParameters;

        public ConnectionJobFinishedReceiver(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both job services listen for the same action, so only a broadcast whose extra holds
            // this job's id finishes the run.
            int receivedJobId = intent.getExtras().getInt("SCHEDULED_JOB_ID_PARAM");
            if (receivedJobId == jobParameters.getJobId()) {
                Logger.debug(TAG, "Received OnConnectionAvailableJob finished indication");
                OnConnectionAvailableJob.this.jobFinished(jobParameters, false);
                unregisterJobFinishedReceiver();
            } else
                Logger.error(TAG, "Received job finished indication for a different job: " + receivedJobId);
        }
    }

    public static void scheduleConnectionAvailable() {
        Logger.debug(TAG, "Scheduling OnConnectionAvailable job");
        JobInfo.Builder builder = new JobInfo.Builder(connectionJobId(), new ComponentName(getAppContext(), OnConnectionAvailableJob.class));
        // The allowed network type is read once here and stored in the JobInfo: any network if
        // ConnectionChecker permits it, otherwise only unmetered. A later change to that setting
        // takes effect only when this method is called again.
        builder.setRequiredNetworkType(ConnectionChecker.isAnyNetworkAllowed() ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED);
        JobScheduler jobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "OnConnectionAvailableJob.onDestroy");
        unregisterJobFinishedReceiver();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug(TAG, "OnConnectionAvailableJob.onStartJob");
        registerJobFinishedReceiver(params);
        // Reports id 0, the same id the receiver expects in the finished broadcast.
        new DownloadServiceClient().onScheduledJobStart(connectionJobId());
        // true keeps the job running after return until the receiver calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug(TAG, "OnConnectionAvailableJob.onStopJob");
        unregisterJobFinishedReceiver();
        new DownloadServiceClient().onScheduledJobShutdown(connectionJobId());
        // Returning false drops the stopped run instead of asking the scheduler to retry it.
        return false;
    }

    private void registerJobFinishedReceiver(JobParameters jobParameters) {
        // A duplicate start is logged and ignored, leaving the first receiver and its parameters
        // in place.
        if (this.finishedReceiver == null) {
            finishedReceiver = new ConnectionJobFinishedReceiver(jobParameters);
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

    public static int connectionJobId() {
        // Differs from batteryJobId, which is 1, because JobScheduler treats jobs with the same id
        // as one job.
        return 0;
    }
}
