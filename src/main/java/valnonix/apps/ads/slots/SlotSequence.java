/*
 * Holds an ordered list of slots and passes load, show, hide and their callbacks to the current
 * slot only. Calling the exposed callback hands the place to the next slot. release hides and
 * releases every slot, then empties the sequence.
 */
package valnonix.apps.ads.slots;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.ads.util.ActionCallback;

public class SlotSequence implements SlotState
{
    private List<SlotState> slots = new ArrayList<>(4);
    private int index = 0;

    @Override
    public void load()
    {
        SlotState slot = current();
        if (slot != null)
            slot.load();
    }

    @Override
    public void show()
    {
        SlotState slot = current();
        if (slot != null)
            slot.show();
    }

    @Override
    public void hide()
    {
        SlotState slot = current();
        if (slot != null)
            slot.hide();
    }

    @Override
    public void onHidden()
    {
        SlotState slot = current();
        if (slot != null)
            slot.onHidden();
    }

    @Override
    public void onShown()
    {
        SlotState slot = current();
        if (slot != null)
            slot.onShown();
    }

    @Override
    public void release()
    {
        for (SlotState slot : slots) {
            slot.onHidden();
            slot.release();
        }

        reset();
    }

    @NonNull
    protected ActionCallback listener = new ActionCallback()
    {
        @Override
        public void perform()
        {
            advance();
        }
    };


    protected void addSlot(SlotState slot)
    {
        slots.add(slot);
    }

    private void reset()
    {
        index = 0;
        slots.clear();
    }

    private SlotState current()
    {
        return index < slots.size()
            ? slots.get(index)
            : null;
    }

    private void advance()
    {
        if (index < slots.size()) {
            // Example: with slots A and B at index 0, A gets onHidden and release and the index
            // moves to 1, then B gets onShown and load. Past the last slot, later calls do
            // nothing.
            current().onHidden();
            current().release();
            ++index;
        }

        if (index < slots.size()) {
            current().onShown();
            current().load();
        }
    }
}
