/*
 * Toolbar spinner listing storage roots, with the entry that contains the current path selected.
 * User picks go to the PathSelectionListener with the chosen root's path. selectPath moves the
 * selection from code without telling the listener. The bar and its adapter each keep a selected
 * index, and every change updates both.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

import valnonix.apps.storage.StorageFacade;
import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.files.FileUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public class StorageSpinnerBar extends BaseSpinnerBar {

    private PathSelectionListener listener;
    private Spinner spinner;
    private int selectedIndex;


    public StorageSpinnerBar(ActionBar a, ToolbarHolder t,
                             String path, PathSelectionListener l) {
        super(a, t);
        listener = l;
        // Computed before initSpinner, which hands it to the adapter and to the first
        // setSelection.
        selectedIndex = indexOfPath(path);
        initSpinner();
    }


    @Override
    public void selectPath(String path) {
        // indexOfPath falls back to 0, so a path under no root selects the first root.
        int i = indexOfPath(path);
        if (i != -1) {
            // selectedIndex is updated before setSelection, so the resulting onItemSelected sees
            // an equal position and does not tell the listener.
            selectedIndex = i;
            getSpinnerItems().setSelectedIndex(i);
            spinner.setSelection(selectedIndex);
        }
    }


    @Override
    protected Spinner getSpinner() {
        return spinner;
    }


    private void initSpinner() {
        Context c = controller.getContext();
        spinner = (Spinner) LayoutInflater.from(c).inflate(R.layout.sdcard_list, null);
        spinner.setAdapter(new StorageSpinnerAdapter(c, selectedIndex));
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener());
        spinner.setSelection(selectedIndex);
    }


    // Index of the storage root that is the longest prefix of the path, or 0 if none matches.
    private int indexOfPath(String path) {
        List<String> paths = new StorageFacade(MyApplication.getInstance()).getAllPaths();
        path = FileUtils.withTrailingSeparator(path);

        String longestPath = "";

        for (String p : paths) {
            String p2 = FileUtils.withTrailingSeparator(p);
            // For example, with roots /a and /a/b and path /a/b/c, both roots are prefixes and
            // /a/b wins as the longer one.
            if (path.startsWith(p2) && p2.length() > longestPath.length()) {
                longestPath = p;
            }
        }

        int i = paths.indexOf(longestPath);
        return i != -1 ? i : 0;
    }


    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Skips positions already recorded, which filters out callbacks caused by setSelection
            // in initSpinner and selectPath.
            if (position != selectedIndex) {
                selectedIndex = position;
                getSpinnerItems().setSelectedIndex(position);
                listener.onPathSelected(getSpinnerItems().getSelectedPath());
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // nothing
        }
    }


    public interface PathSelectionListener {
        void onPathSelected(String path);
    }

}
