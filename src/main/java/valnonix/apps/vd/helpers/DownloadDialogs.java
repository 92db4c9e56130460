/*
 * Starts a download from a url in one of two ways. When the setting asks for it, the add-download
 * dialog is shown; otherwise the url goes straight to DownloadServiceClient. The suggested name
 * comes from the url through FileNameSanitizer unless a non-empty title is given.
 */
package valnonix.apps.vd.helpers;

import android.app.Activity;

import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.download.DownloadServiceClient;

public class DownloadDialogs {

    public static void showDownloadDialog(Activity activity, String url) {
        if (Settings.isShowDownloadDialog()) {
            AddDownloadDialog.createAddDownloadDialog(activity, FileNameSanitizer.getSafeFileName(url), url).show();
        } else {
            // No name is passed here, so naming is left to the download service.
            new DownloadServiceClient().startDownloadFromUrl(url);
        }
    }

    public static void showDownloadDialogWithTitle(Activity activity, String title, String url) {
        if (title == null || title.isEmpty()) {
            title = FileNameSanitizer.getSafeFileName(url);
        }

        if (Settings.isShowDownloadDialog()) {
            AddDownloadDialog.createAddDownloadDialog(activity, title, url).show();
        } else {
            new DownloadServiceClient().startDownloadWithName(title, url);
        }
    }
}
