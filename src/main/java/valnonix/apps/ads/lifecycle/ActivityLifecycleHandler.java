/*
 * Maps activity lifecycle events onto a slot's visibility.
 */
package valnonix.apps.ads.lifecycle;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;

import valnonix.apps.ads.slots.SlotState;

public class ActivityLifecycleHandler implements LifecycleListener
{
    private Activity activity;
    private SlotState slotState;

    public ActivityLifecycleHandler(@NonNull Activity activity, @NonNull SlotState slotState)
    {
        this.activity = activity;
        this.slotState = slotState;
    }

    @Override
    public void resume()
    {
        // From Android N on, resume and pause go through show and hide, and the slot stays hidden
        // in multi-window mode; on older versions only onShown and onHidden are called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (activity.isInMultiWindowMode())
                slotState.hide();
            else
                slotState.show();
        }
        else {
            slotState.onShown();
        }
    }

    @Override
    public void pause()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            slotState.hide();
        }
        else {
            slotState.onHidden();
        }
    }

    /**
     * Hides the slot while the activity is in multi-window mode and shows it again when the
     * activity leaves that mode.
     */
    @Override
    public void onMultiWindowChanged(boolean isWindowed)
    {
        // API >= Build.VERSION_CODES.N
        if (isWindowed)
            slotState.hide();
        else
            slotState.show();
    }
}
