package valnonix.apps.vd.viewcontainer.internal.webbrowser.views;

import android.view.View;

public interface ViewProvider {

    /**
     * Builds the view; the parameters are passed through unchanged to whatever layout the
     * implementation uses.
     */
    View createView(int mode, int leftPadding, float widthPercent);

    View getView();
}
