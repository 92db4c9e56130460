/*
 * Drives the floating download button for the current browser tab: it is shown while the tab has
 * detected media and hidden otherwise, and it animates only when that changes. The tint marks
 * media the user has not yet looked at, because a media change sets the tab inactive and a click
 * sets it active again. A click handles a single item at once or else opens the drawers.
 * handleMedia sends each item either to a playlist choice dialog or to the download dialog.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.ui;

import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.download.DownloadServiceClient;
import valnonix.apps.vd.helpers.DownloadDialogs;
import valnonix.apps.vd.playlist.MediaListFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public class DownloadButtonController {

    private TabManager browser;
    private FloatingActionButton fab;
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Visibility after the last updateVisibility call, so animations run only on a change.
     */
    private boolean wasVisible;
    private MasterActivity activity;


    public DownloadButtonController(MasterActivity activity, View parent, TabManager browser) {
        this.activity = activity;

        this.browser = browser;
        // Starts false, so if the tab already has media, the first update counts as a change and
        // animates the button in.
        wasVisible = false;
        fab = (FloatingActionButton) parent.findViewById(R.id.downloadButton);
        fab.setOnClickListener(new DownloadButtonClickListener());
        showAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fab_from_bottom_appear);
        hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fab_to_bottom_disappear);
    }

    /**
     * Makes the button appear without updating wasVisible; does nothing when the tab has no media.
     */
    public void show() {
        if (browser.currentTabHasMedia()) {
            fab.setVisibility(View.VISIBLE);
            fab.startAnimation(showAnimation);
        }
    }

    public void onMediaChanged() {
        // New or changed media sets the tab inactive, which getTintColor turns into the "new" tint
        // while media exists.
        browser.setCurrentTabActive(false);
        updateVisibility();
    }

    public void refresh() {
        updateVisibility();
    }

    public void onDownloadClicked() {
        browser.setCurrentTabActive(true);

        // a single detected item is handled directly, otherwise the drawer lists them
        if (browser.getCurrentMediaCount() == 1) {
            // With exactly one item, that item is handled at once; with zero, two or more items,
            // the drawers are toggled instead.
            handleMedia(browser.getCurrentTabMedia().get(0));
        } else {
            activity.toggleDrawers();
        }

        updateTint();
    }

    private void updateVisibility() {
        boolean isVisible = browser.currentTabHasMedia();

        // For example, going from 0 to 1 item shows the button and animates it in, while going
        // from 1 to 3 items changes only the tint.
        if (isVisible != wasVisible) {
            if (browser.currentTabHasMedia()) {
                fab.setVisibility(View.VISIBLE);
                fab.startAnimation(showAnimation);
            } else {
                fab.setVisibility(View.GONE);
                fab.startAnimation(hideAnimation);
            }
        }

        // The tint is recomputed on every call, even when the visibility stays the same.
        updateTint();
        wasVisible = isVisible;
    }

    private void updateTint() {
        ColorStateList csl = ColorStateList.valueOf(ContextCompat.getColor(activity, getTintColor()));
        fab.setBackgroundTintList(csl);
    }

    /**
     * The "new" tint is used only when the button is visible and the tab is not active.
     */
    private int getTintColor() {
        return browser.isCurrentTabActive() || !browser.currentTabHasMedia() ?
                R.color.browserDownloadButtonColorTint :
                R.color.browserNewDownloadButtonColorTint;
    }


    /**
     * hasSource and isUnsourced are opposites, so exactly one branch runs for any item.
     */
    public void handleMedia(final DetectedMedia media) {
        // Playlist items open a choice dialog; items without a source are downloaded from
        // their URL.
        if (media.hasSource()) {
            startDownloadDialog(media);
        } else if (media.isUnsourced()) {
            downloadMedia(media);
        }
    }

    private void startDownloadDialog(final DetectedMedia media) {
        AddDownloadDialog.MediaSelectedCallback callback = new AddDownloadDialog.MediaSelectedCallback() {
            @Override
            public void onSelected(MediaListFactory.MediaOption mediaOption) {
                // The chosen option's URL may be relative, so it is resolved against the media URL
                // before the download starts.
                new DownloadServiceClient().startDownloadFromUrl(UrlUtils.resolveUrlIfRelative(media.getUrl(), mediaOption.url));
            }
        };
        AddDownloadDialog.createMediaSelectDialog(activity, media.getSource(), callback).show();
    }

    private void downloadMedia(DetectedMedia media) {
        DownloadDialogs.showDownloadDialog(activity, media.getUrl());
    }

    private class DownloadButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onDownloadClicked();
        }
    }
}
