/*
 * Static helpers that leave a container holding one given view, or no views.
 */
package valnonix.apps.ads.util;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils
{
    public static void setSingleChild(@NonNull ViewGroup container, @NonNull View view)
    {
        // Re-adds the view only if it is not already the first child.
        if (container.getChildCount() == 0 || container.getChildAt(0) != view) {
            container.removeAllViews();
            container.addView(view);
        }
    }

    public static void clearChildren(@NonNull ViewGroup container)
    {
        container.removeAllViews();
    }
}
