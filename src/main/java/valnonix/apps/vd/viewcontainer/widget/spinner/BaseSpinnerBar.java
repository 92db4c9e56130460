/*
 * Places a subclass's spinner in the toolbar in place of the title and removes it again on clear.
 * The spinner's adapter must implement SpinnerItems, since getSpinnerItems casts it.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import valnonix.apps.a.ui.ActionBarHelper;
import valnonix.apps.a.ui.ToolbarHolder;

public abstract class BaseSpinnerBar implements SpinnerBar {

    protected ActionBar actionBar;
    protected ToolbarHolder controller;


    public BaseSpinnerBar(ActionBar a, ToolbarHolder t) {
        actionBar = a;
        controller = t;
    }


    @Override
    public void attach() {
        ActionBarHelper.setupWithoutTitle(actionBar);

        // Both dimensions wrap content, so the spinner takes only the room its content needs
        // rather than the whole toolbar.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        controller.replaceInToolbar(getSpinner(), params);
    }


    @Override
    public void clear() {
        controller.clearToolbar();
    }


    protected SpinnerItems getSpinnerItems() {
        return (SpinnerItems) getSpinner().getAdapter();
    }


    protected abstract Spinner getSpinner();

}
