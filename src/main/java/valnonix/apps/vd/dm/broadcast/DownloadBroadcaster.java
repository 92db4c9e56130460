/*
 * Turns download-manager results into Android broadcasts sent through the stored Context. Each
 * public method picks an action constant from DownloadActions and one of the private builders. A
 * status goes in as the Result enum's name() string under "RESPONSE_STATUS_PARAM", a download id
 * as a long under "DOWNLOAD_ID_PARAM", and a job id as an int under "SCHEDULED_JOB_ID_PARAM". The
 * start response can be sent with or without an id, while the restart, pause, resume and remove
 * responses always carry one.
 */
package valnonix.apps.vd.dm.broadcast;

import android.content.Context;
import android.content.Intent;

import valnonix.apps.vd.download.DownloadActions;

public class DownloadBroadcaster {
    private Context context;

    public DownloadBroadcaster(Context context) {
        this.context = context;
    }

    /**
     * The intent has no "DOWNLOAD_ID_PARAM" extra, so a receiver reading that key gets its own
     * default value.
     */
    public void sendStatus(DownloadActions.Result status) {
        context.sendBroadcast(buildStatusIntent(DownloadActions.ACTION_START_DOWNLOAD_RESP, status));
    }

    public void sendStatusWithId(DownloadActions.Result status, long downloadId) {
        context.sendBroadcast(buildStatusIntentWithId(DownloadActions.ACTION_START_DOWNLOAD_RESP, status, downloadId));
    }

    /**
     * This sends the restart response action.
     */
    public void sendRestartResult(DownloadActions.Result status, long downloadId) {
        context.sendBroadcast(buildStatusIntentWithId(DownloadActions.ACTION_RESTART_DOWNLOAD_RESP, status, downloadId));
    }

    /**
     * This sends the pause response action.
     */
    public void sendPauseResult(DownloadActions.Result status, long downloadId) {
        context.sendBroadcast(buildStatusIntentWithId(DownloadActions.ACTION_PAUSE_DOWNLOAD_RESP, status, downloadId));
    }

    public void sendResumeResult(DownloadActions.Result status, long downloadId) {
        context.sendBroadcast(buildStatusIntentWithId(DownloadActions.ACTION_RESUME_DOWNLOAD_RESP, status, downloadId));
    }

    /**
     * This sends the remove response action.
     */
    public void sendRemoveResult(DownloadActions.Result status, long downloadId) {
        context.sendBroadcast(buildStatusIntentWithId(DownloadActions.ACTION_REMOVE_DOWNLOAD_RESP, status, downloadId));
    }

    /**
     * The finished indication carries only the id and no status extra.
     */
    public void sendDownloadId(long downloadId) {
        context.sendBroadcast(buildIdIntent(DownloadActions.ACTION_DOWNLOAD_FINISHED_IND, downloadId));
    }

    public void sendJobId(int jobId) {
        context.sendBroadcast(buildJobIntent(jobId));
    }

    /**
     * Because status.name() is called here, a null status throws NullPointerException before
     * anything is broadcast.
     */
    private Intent buildStatusIntent(String action, DownloadActions.Result status) {
        Intent intent = new Intent(action);
        intent.putExtra("RESPONSE_STATUS_PARAM", status.name());
        return intent;
    }

    /**
     * Reusing buildStatusIntent keeps the status extra identical across all responses that also
     * carry an id.
     */
    private Intent buildStatusIntentWithId(String action, DownloadActions.Result status, long downloadId) {
        Intent intent = buildStatusIntent(action, status);
        intent.putExtra("DOWNLOAD_ID_PARAM", downloadId);
        return intent;
    }

    private Intent buildIdIntent(String action, long downloadId) {
        Intent intent = new Intent(action);
        intent.putExtra("DOWNLOAD_ID_PARAM", downloadId);
        return intent;
    }

    private Intent buildJobIntent(int jobId) {
        Intent intent = new Intent(DownloadActions.ACTION_JOB_FINISHED_IND);
        intent.putExtra("SCHEDULED_JOB_ID_PARAM", jobId);
        return intent;
    }
}
