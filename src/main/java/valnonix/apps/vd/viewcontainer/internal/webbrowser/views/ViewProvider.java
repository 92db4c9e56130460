/*
 * Creates a view for a given width, height and scale, and hands out a view through getView.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.views;

import android.view.View;

public interface ViewProvider {

    View createView(int width, int height, float scale);

    View getView();
}
