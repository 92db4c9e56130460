package valnonix.apps.vd.dm.notification.builder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.vd.activity.MasterActivity;

/**
 * Builds the tap actions that open MasterActivity at a given start view.
 */
public class PendingIntents {

    public static PendingIntent getFileViewIntent(Context context) {
        return buildActivityIntent(context, "SHOW_FILE_VIEW_PARAM");
    }

    public static PendingIntent getDownloadViewIntent(Context context) {
        return buildActivityIntent(context, "SHOW_DOWNLOAD_VIEW_PARAM");
    }

    private static PendingIntent buildActivityIntent(Context context, String startView) {
        Intent intent = new Intent(context, MasterActivity.class);
        intent.putExtra("APP_START_VIEW", startView);
        // Request code 0 and the same target mean both views share one PendingIntent;
        // FLAG_UPDATE_CURRENT replaces its extra with the latest start view.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
