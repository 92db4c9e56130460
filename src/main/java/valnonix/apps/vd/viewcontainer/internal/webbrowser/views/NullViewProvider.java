/*
 * A ViewProvider that creates nothing: both methods return null, so callers must handle a missing
 * view.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.views;

import android.view.View;

public class NullViewProvider implements ViewProvider {

    @Override
    public View createView(int width, int height, float scale) {
        return null;
    }

    @Override
    public View getView() {
        return null;
    }
}
