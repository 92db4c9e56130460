/*
 * Routes WebView chrome events to the browser's parts. Progress goes to both the progress
 * indicator and the client router, titles go to history when syncing is on, favicons go to the
 * bookmarks panel, and fullscreen video goes to the fullscreen controller. A popup is first
 * checked by the ad filter and then handled by the popup setting: it opens in a new tab by handing
 * that tab's WebView back through the window-creation message, asks first with a dialog, or is
 * refused. Geolocation prompts are answered from settings or a dialog, and file choosers go
 * through the activity-result router back to the WebView's callback.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.intent.IntentHelper;
import valnonix.apps.logging.Logger;
import valnonix.apps.ui.util.callback.ActivityResultRouter;
import valnonix.apps.a.uri.UrlCodec;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.adblock.AdBlockManager;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.progress.ProgressListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialog.BrowserDialogs;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.ClientRouter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.BookmarksPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.FullscreenVideoController;

public class BrowserChromeClient extends WebChromeClient {
	private static final String LOG_TAG = "BrowserChromeClient";

	/**
	 * Serves as the Context for toasts and dialogs, and is passed as both leading arguments to
	 * launchFileChooser.
	 */
	private MasterActivity activity;

	private TabManager tabManager;

	private BookmarksPanel bookmarksPanel;

	private ClientRouter pageStateListener;

	private FullscreenVideoController fullscreenHandler;

	private ProgressListener progressIndicator;

	/**
	 * Fixed at construction; when false, received titles are never written to history.
	 */
	private boolean syncHistory;

	/**
	 * A separate instance per client, consulted only to decide whether a popup is blocked.
	 */
	private AdBlockManager adFilter;

	public BrowserChromeClient(MasterActivity activity, TabManager tabManager, BookmarksPanel bookmarksPanel,
			ClientRouter pageStateListener, FullscreenVideoController fullscreenHandler, ProgressListener progressIndicator, boolean syncHistory) {
		this.activity = activity;
		this.tabManager = tabManager;
		this.bookmarksPanel = bookmarksPanel;
		this.pageStateListener = pageStateListener;
		this.fullscreenHandler = fullscreenHandler;
		this.progressIndicator = progressIndicator;
		this.syncHistory = syncHistory;
		this.adFilter = new AdBlockManager();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Both receivers get the same progress value, the indicator first and then the router.
		progressIndicator.onProgress(newProgress);
		pageStateListener.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		if (syncHistory) {
			// Keyed by the decoded original URL, the same key
			// BrowserWebViewClient.doUpdateVisitedHistory uses when it saves the history record,
			// so the title can join that entry.
			DaoProvider.getHistoryDao().saveTitle(UrlCodec.decodeSafely(view.getOriginalUrl()), title);
		}
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		// Unlike the title, the icon is keyed by the current URL as returned by getUrl.
		bookmarksPanel.updateThumbnail(view.getUrl(), icon);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback cb) {
		fullscreenHandler.show(view, cb);
	}

	@Override
	public void onHideCustomView() {
		fullscreenHandler.hide();
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
		// A popup the filter flags against the router's current main-frame URL is refused by
		// returning false, before the popup setting is read and without any toast.
		if (adFilter.isBlockedPopup(view.getUrl(), pageStateListener.getCurrentUrl())) {
			return false;
		}

		// Returning true tells the WebView that resultMsg will be sent later; only OPEN_IN_NEW_TAB
		// and ASK return true, and both paths lead to a sendToTarget call.
		switch (Settings.getPopupHandling()) {
			case OPEN_IN_NEW_TAB:
				openInNewTab(view.getUrl(), resultMsg);
				return true;
			case ASK:
				confirmOpenPopup(view.getUrl(), resultMsg);
				return true;
			case BLOCK_AND_SHOW_MSG:
				showPopupBlocked();
				return false;
			case BLOCK:
				return false;
			default:
				return false;
		}
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
		switch (Settings.getGeolocationHandling()) {
			case ALLOW:
				// The third argument asks the WebView to retain the decision for this origin, so
				// ALLOW and DENY are both remembered.
				cb.invoke(origin, true, true);
				break;
			case DENY:
				cb.invoke(origin, false, true);
				break;
			case ASK:
				BrowserDialogs.showGeolocationDialog(activity, origin, cb).show();
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// The router invokes this once the chooser activity returns; parseResult turns the result
		// code and intent into the URI array the page is waiting for.
		ActivityResultRouter.ResultCallback cb = new ActivityResultRouter.ResultCallback() {
			@Override
			public void onResult(int resultCode, Intent intent) {
				filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
			}
		};
		IntentHelper.launchFileChooser(activity, activity, fileChooserParams, cb);
		// Returning true tells the WebView that filePathCallback will be called, which the
		// callback above does.
		return true;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		if (message.sourceId() != null && message.sourceId().isEmpty()) {
			Logger.logConsole(LOG_TAG, message);
		}
		// Every console message is reported as handled, whether it was logged or not.
		return true;
	}

	// -- UTILITY METHODS

	private void openInNewTab(String url, final Message resultMsg) {
		// The WebView handed to the transport is that of whichever tab is current right after
		// addTab.
		tabManager.addTab(url);
		WebView newWebView = tabManager.getCurrentTab().getWebView();
		// resultMsg.obj carries the WebViewTransport the WebView supplied to onCreateWindow; the
		// popup is bound to the new WebView only when the message is sent after setWebView.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		Toast.makeText(activity, R.string.browserViewContainerPopUpWindowOpened, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Accepting opens the popup in a new tab, while denying sends resultMsg with no WebView set on
	 * the transport.
	 */
	private void confirmOpenPopup(final String url, final Message resultMsg) {
		DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openInNewTab(url, resultMsg);
			}
		};
		DialogInterface.OnClickListener denyListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				resultMsg.sendToTarget();
			}
		};

		DialogHelper.createTextDialogWithCancel(activity, -1,
				activity.getString(R.string.browserViewContainerPopUpWindowDialogTitle),
				activity.getString(R.string.browserViewContainerPopUpWindowDialogSummary, UrlUtils.stripScheme(url)),
				activity.getString(R.string.browserViewContainerPopUpWindowDialogPositiveButton),
				activity.getString(R.string.browserViewContainerPopUpWindowDialogNegativeButton), acceptListener,
				denyListener).show();
	}

	private void showPopupBlocked() {
		Toast.makeText(activity, R.string.browserViewContainerPopUpWindowBlocked, Toast.LENGTH_SHORT).show();
	}

}
