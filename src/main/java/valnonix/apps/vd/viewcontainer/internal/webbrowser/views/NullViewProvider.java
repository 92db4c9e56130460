package valnonix.apps.vd.viewcontainer.internal.webbrowser.views;

import android.view.View;

/**
 * No-op provider: both methods return null, so callers must handle a missing view.
 */
public class NullViewProvider implements ViewProvider {

    @Override
    public View createView(int mode, int leftPadding, float widthPercent) {
        return null;
    }

    @Override
    public View getView() {
        return null;
    }
}
