/*
 * Base slot tied to one container view whose visibility it toggles.
 */
package valnonix.apps.ads.slots;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewSlot extends SlotBase
{
    private ViewGroup container;

    public ViewSlot(@NonNull ViewGroup container)
    {
        this.container = container;
    }

    @Override
    public void show()
    {
        // Show acts only from GONE and hide only from VISIBLE, so repeated calls do not repeat
        // onShown or onHidden, and an INVISIBLE container is left alone.
        if (container.getVisibility() == View.GONE) {
            container.setVisibility(View.VISIBLE);
            onShown();
        }
    }

    @Override
    public void hide()
    {
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
            onHidden();
        }
    }

    protected ViewGroup getContainer() { return container; }

}
