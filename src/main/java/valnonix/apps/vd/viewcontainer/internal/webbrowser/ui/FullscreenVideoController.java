/*
 * Swaps the browser content for a fullscreen video view supplied by WebChromeClient, and back
 * again. show hides the toolbar root and the content and puts the view in the video container;
 * hide reverses this and tells the callback that the view is gone. A non-null customView is what
 * marks the fullscreen state.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.vd.R;

public class FullscreenVideoController {

    private ToolbarHolder controller;
    private View customView;
    private FrameLayout videoContainer;
    private RelativeLayout contentLayout;
    private WebChromeClient.CustomViewCallback callback;

    public FullscreenVideoController(View parent, ToolbarHolder controller) {
        contentLayout = (RelativeLayout) parent.findViewById(R.id.contentView);
        videoContainer = (FrameLayout) parent.findViewById(R.id.videoPlayerView);
        this.controller = controller;
    }

    public void show(View view, WebChromeClient.CustomViewCallback callback) {
        controller.hideRoot();

        this.callback = callback;
        this.customView = view;

        videoContainer.addView(customView);
        videoContainer.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        videoContainer.bringToFront();
    }

    public void hide() {
        // Calling hide while nothing is shown does nothing, so the callback is not notified twice.
        if (!isShowing()) {
            return;
        }

        customView.setVisibility(View.GONE);
        videoContainer.removeView(customView);
        // Clearing the view is what makes isShowing return false from here on.
        customView = null;
        videoContainer.setVisibility(View.GONE);
        callback.onCustomViewHidden();
        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.bringToFront();

        controller.showRoot();
    }

    public boolean isShowing() {
        return customView != null;
    }
}
