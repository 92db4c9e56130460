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
        return buildActivityIntent(context, "SHOW_FILE_VIEW_PARAM", 1);
    }

    public static PendingIntent getDownloadViewIntent(Context context) {
        return buildActivityIntent(context, "SHOW_DOWNLOAD_VIEW_PARAM", 0);
    }

    private static PendingIntent buildActivityIntent(Context context, String startView, int requestCode) {
        Intent intent = new Intent(context, MasterActivity.class);
        intent.putExtra("APP_START_VIEW", startView);
        // A request code per view keeps one PendingIntent per start view; with a shared one,
        // FLAG_UPDATE_CURRENT would replace its extra with the latest start view.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
