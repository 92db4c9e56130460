/*
 * Holds an ordered list of gates and passes load and tryShow to the current gate only, with gates
 * added earlier tried first. Calling the exposed callback releases the current gate and loads the
 * next. release releases every gate and empties the chain.
 */
package valnonix.apps.ads.gate;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.ads.util.ActionCallback;

public class DisplayChain implements DisplayGate
{
    private List<DisplayGate> displays = new ArrayList<>(4);
    private int index = 0;

    @Override
    public void load()
    {
        DisplayGate displayer = current();
        if (displayer != null)
            displayer.load();
    }

    @Override
    public boolean tryShow()
    {
        DisplayGate displayer = current();
        // Returns false when no gates were added or every gate has been passed over.
        return displayer != null
            ? displayer.tryShow()
            : false;
    }

    @Override
    public void release()
    {
        for (DisplayGate displayer : displays) {
            displayer.release();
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


    protected void addDisplayer(DisplayGate displayer)
    {
        displays.add(displayer);
    }

    private void reset()
    {
        index = 0;
        displays.clear();
    }

    private DisplayGate current()
    {
        return index < displays.size()
            ? displays.get(index)
            : null;
    }

    private void advance()
    {
        if (index < displays.size()) {
            current().release();
            ++index;
        }

        if (index < displays.size()) {
            current().load();
        }
    }
}
