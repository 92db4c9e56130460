/*
 * Lazily wraps a MasterBrowserViewContainer built from the activity, toolbar holder and progress
 * listener passed in, and exposes applyUserAgent on it.
 */
package valnonix.apps.vd.viewcontainer.delegate;

import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.progress.ProgressListener;
import valnonix.apps.vd.viewcontainer.MasterBrowserViewContainer;
import valnonix.apps.vd.viewcontainer.ViewContainer;

public class MasterViewContainer extends DelegatingViewContainer {

    /**
     * Held only to pass into the container when it is first built.
     */
    private MasterActivity activity;
    private ToolbarHolder toolbarHolder;
    private ProgressListener progressIndicator;


    public MasterViewContainer(MasterActivity a, ToolbarHolder t, ProgressListener s) {
        activity = a;
        toolbarHolder = t;
        progressIndicator = s;
    }


    public void applyUserAgent() {
        // Before attach there is no browser yet, so the call is dropped rather than queued.
        if (isAttached()) {
            ((MasterBrowserViewContainer) getContainer()).applyUserAgent();
        }
    }

    @Override
    protected ViewContainer createContainer() {
        // The cast in applyUserAgent relies on this being the only container type created here.
        return new MasterBrowserViewContainer(activity, toolbarHolder, progressIndicator);
    }

}
