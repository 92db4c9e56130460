/*
 * Handles WebView download requests by opening the app's download dialog, titled with the file
 * name from the Content-Disposition header when one can be extracted, or untitled otherwise.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.app.Activity;
import android.webkit.DownloadListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.helpers.DownloadDialogs;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.viewcontainer.MasterBrowserViewContainer;

public class WebDownloadListener implements DownloadListener {

	private static final String LOG_TAG = MasterBrowserViewContainer.class.getSimpleName();
	/**
	 * Needs the literal "attachment;" and requires the name to run to the end of the header, with
	 * an optional quote that must be matched by the closing one; group 2 is the name, so
	 * attachment; filename="report.pdf" yields report.pdf while an inline header does not match.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
			Pattern.CASE_INSENSITIVE);

	private Activity activity;

	public WebDownloadListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// URLs flagged by isBlobUrl are dropped silently, with no dialog at all.
		if (FileNameSanitizer.isBlobUrl(url)) {
			return;
		}

		String filename = parseFileName(contentDisposition);
		// A missing, unparseable or empty name falls back to the untitled dialog.
		if (filename == null || filename.length() <= 0) {
			DownloadDialogs.showDownloadDialog(activity, url);
			return;
		}

		DownloadDialogs.showDownloadDialogWithTitle(activity, filename, url);
	}

	private String parseFileName(String contentDisposition) {
		if (contentDisposition == null) {
			return null;
		}

		if (contentDisposition.length() == 0) {
			return null;
		}

		try {
			String filename = null;
			Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
			if (m.find()) {
				filename = m.group(2);
			}
			// Names containing a forward or back slash are discarded, so the untitled dialog is
			// used.
			if ((filename != null) && (filename.contains("/") || filename.contains("\\"))) {
				filename = null;
			}
			return filename;
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Can't parse contentDisposition: " + contentDisposition
					+ ", because of exception: " + e.getMessage());
		}

		return null;
	}
}
