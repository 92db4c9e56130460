/*
 * Toolbar spinner bar that shows only the loading placeholder adapter; path selection does nothing
 * and no selection listener is set.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.widget.Spinner;

import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.vd.R;

public class LoadingSpinnerBar extends BaseSpinnerBar {

    private Spinner spinner;


    public LoadingSpinnerBar(ActionBar a, ToolbarHolder t) {
        super(a, t);
        initSpinner();
    }


    @Override
    protected Spinner getSpinner() {
        return spinner;
    }


    @Override
    public void selectPath(String path) {
        // nothing
    }


    private void initSpinner() {
        Context c = controller.getContext();
        // Inflated with no parent, so its layout params come from BaseSpinnerBar.attach when it is
        // put in the toolbar.
        spinner = (Spinner) LayoutInflater.from(c).inflate(R.layout.sdcard_list, null);
        spinner.setAdapter(new LoadingSpinnerAdapter(c));
    }
}
