/*
 * Tints the icon of every item in a menu with one color resource and skips items that have no
 * icon.
 */
package valnonix.apps.menutint;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;

public class MenuTinter {

    public static void tintMenuIcons(Context context, Menu menu, int tintColorResId) {
        int tintColor = ContextCompat.getColor(context, tintColorResId);
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                Drawable wrapped = DrawableCompat.wrap(drawable);
                // Mutating gives this drawable its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                drawable.mutate();
                DrawableCompat.setTint(wrapped, tintColor);
                menu.getItem(i).setIcon(drawable);
            }
        }
    }
}
