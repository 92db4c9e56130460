/*
 * Handles long presses on a WebView by reading its hit-test result and opening a dialog for a
 * phone number, email address, image, link or image link. Link types are resolved asynchronously:
 * requestFocusNodeHref fills a message's data bundle, and a handler shows the dialog once a URL is
 * present. Returning true consumes the press, while unsupported types return false so default
 * handling continues.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;
import valnonix.apps.a.uri.MailtoUtils;
import valnonix.apps.a.uri.TelUtils;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialog.BrowserDialogs;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public class WebViewLongClickListener implements View.OnLongClickListener {
	private static final String LOG_TAG = "WebViewLongClickListener";

	private Activity activity;
	private TabManager tabManager;

	public WebViewLongClickListener(Activity activity, TabManager tabManager) {
		this.activity = activity;
		this.tabManager = tabManager;
	}

	@Override
	public boolean onLongClick(View v) {
		// The listener must be attached to a WebView, since the cast would fail on any other view.
		WebView webView = (WebView) v;

		WebView.HitTestResult hitTestResult = webView.getHitTestResult();
		if (hitTestResult == null) {
			return false;
		}

		switch (hitTestResult.getType()) {
			case HitTestResult.PHONE_TYPE:
				return handlePhone(hitTestResult);
			case HitTestResult.EMAIL_TYPE:
				return handleEmail(hitTestResult);
			case HitTestResult.IMAGE_TYPE:
				return handleImage(webView, hitTestResult);
			case HitTestResult.SRC_ANCHOR_TYPE:
				return handleAnchor(webView, hitTestResult);
			case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				return handleImageAnchor(webView, hitTestResult);
			default:
				return handleUnsupported(hitTestResult);
		}
	}

	private boolean handleAnchor(WebView webView, HitTestResult hitTestResult) {
		Logger.debug(LOG_TAG, "Anchor HitTestResult type, with data: " + hitTestResult.getExtra());

		// A Handler created here binds to the calling thread's looper, so the reply is handled on
		// the UI thread after onLongClick has already returned true.
		Handler handler = new TitledUrlHandler();
		Message message = handler.obtainMessage();
		webView.requestFocusNodeHref(message);
		return true;
	}

	private boolean handleImageAnchor(WebView webView, HitTestResult hitTestResult) {
		Logger.debug(LOG_TAG, "Image anchor HitTestResult type, with data: " + hitTestResult.getExtra());

		Handler handler = new ImageUrlHandler();
		Message message = handler.obtainMessage();
		webView.requestFocusNodeHref(message);
		return true;
	}

	private boolean handleImage(WebView webView, HitTestResult hitTestResult) {
		Logger.debug(LOG_TAG, "Image HitTestResult type, with data: " + hitTestResult.getExtra());
		String url = hitTestResult.getExtra();

		// Title fallbacks in order: the file name taken from the URL path, then the page title,
		// then the URL itself.
		String title = FileUtils.getFileName(UrlUtils.getPath(url));
		if (title == null || title.isEmpty()) {
			title = webView.getTitle();
		}
		if (title == null || title.isEmpty()) {
			title = url;
		}

		BrowserDialogs.showImageDialog(activity, tabManager, title, url).show();
		return true;
	}

	private boolean handleEmail(HitTestResult hitTestResult) {
		Logger.debug(LOG_TAG, "Email HitTestResult type, with data: " + hitTestResult.getExtra());
		String email = MailtoUtils.toMailto(hitTestResult.getExtra());
		BrowserDialogs.showEmailDialog(activity, email).show();
		return true;
	}

	private boolean handlePhone(HitTestResult hitTestResult) {
		Logger.debug(LOG_TAG, "Phone HitTestResult type, with data: " + hitTestResult.getExtra());
		String tel = TelUtils.toTel(hitTestResult.getExtra());
		BrowserDialogs.showPhoneDialog(activity, tel).show();
		return true;
	}

	private boolean handleUnsupported(HitTestResult hitTestResult) {
		Logger.debug(LOG_TAG, "Unsupported HitTestResult type: " + hitTestResult.getType() + " - discarding");
		return false;
	}

	private class ImageUrlHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String url = msg.getData().getString("url", "");
			String src = msg.getData().getString("src", "");
			// An empty url means the WebView supplied no href, so no dialog is shown.
			if (!url.isEmpty()) {
				BrowserDialogs.showImageLinkDialog(activity, tabManager, src, url).show();
			}
		}
	}

	private class TitledUrlHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String title = msg.getData().getString("title", "");
			String url = msg.getData().getString("url", "");
			if (!url.isEmpty()) {
				BrowserDialogs.showLinkDialog(activity, tabManager, title, url).show();
			}
		}
	}
}
