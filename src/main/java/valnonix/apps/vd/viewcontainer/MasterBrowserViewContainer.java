/*
 * Sets up the shared browser container as an always-active browser with bookmarks and an address
 * bar, and decides what text typed into that bar loads. Entered text goes to UrlSubmitHandler.
 * Host-like input gets a scheme, YouTube URLs are refused with a message, plain words become a
 * search URL, and everything else is passed to loadUrl.
 */
package valnonix.apps.vd.viewcontainer;

import android.net.Uri;
import android.view.LayoutInflater;

import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.helpers.SearchUrls;
import valnonix.apps.vd.helpers.YoutubeHelper;
import valnonix.apps.vd.progress.ProgressListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.BrowserViewContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlKeyListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.views.NullViewProvider;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.views.ViewProvider;

public class MasterBrowserViewContainer extends BrowserViewContainer {
	
	public MasterBrowserViewContainer(MasterActivity activity, ToolbarHolder toolbarHolder, ProgressListener progressIndicator) {
		super(activity, toolbarHolder, progressIndicator);
	}
	
	@Override
	protected boolean isActive() {
		return true;
	}

	@Override
	protected boolean showsBookmarks() {
		return true;
	}

	@Override
	protected boolean showsAddressBar() {
		return true;
	}

	@Override
	protected UrlEdit createUrlEdit(LayoutInflater layoutInflater) {
		// Inflated with no parent. The cast requires the root element of browser_vc_url_edit to be
		// a UrlEdit; any other root throws ClassCastException here.
		return (UrlEdit)layoutInflater.inflate(R.layout.browser_vc_url_edit, null);
	}

	@Override
	public String getName() {
		return "Browser";
	}

	@Override
	protected int getTitleRes() {
		return R.string.browserViewContainerTitle;
	}
	
	@Override
	protected UrlKeyListener.OnUrlEnteredListener getUrlEnteredListener() {
		return new UrlSubmitHandler();
	}

	@Override
	protected ViewProvider createEmptyViewHolder(LayoutInflater layoutInflater) {
		return new NullViewProvider();
	}
	
	private class UrlSubmitHandler implements UrlKeyListener.OnUrlEnteredListener {
		@Override
		public void onUrlEntered(String url) {
			// Text with no scheme but a dot, such as "example.com", is treated as a host and gets
			// a scheme from UrlUtils.withHttpScheme, so the YouTube check below sees the completed
			// URL.
			if (!UrlUtils.hasScheme(url) && url.contains(".")) {
				url = UrlUtils.withHttpScheme(url);
			}
			if (YoutubeHelper.isYoutubeUrl(url)) {
				// A YouTube URL is never loaded; only the not-supported message is shown.
				YoutubeHelper.showYoutubeNotSupported(getActivity());
			} else {
				// Text with neither "://" nor a dot is sent to search, for example "cats".
				if (!url.contains("://") && !url.contains(".")) {
					url = SearchUrls.buildSearchUrl(Uri.encode(url));
				}
				loadUrl(url);
			}
		}
	}
}
