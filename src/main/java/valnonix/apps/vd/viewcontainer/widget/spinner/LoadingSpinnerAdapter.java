/*
 * Spinner adapter holding a single placeholder entry, the initializing message, shown while real
 * items are unavailable. Selection calls are ignored and it reports no real path.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import valnonix.apps.vd.R;

public class LoadingSpinnerAdapter extends BaseSpinnerAdapter {


    public LoadingSpinnerAdapter(Context c) {
        super(c);
        loadPlaceholder();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Uses a loading-specific drop-down row layout, unlike the storage adapter.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.sdcard_list_dropdown_loading_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.title);
        textView.setText(getItemText(position));

        return convertView;
    }


    private void loadPlaceholder() {
        // Arrays.asList gives a fixed-size one-element list, so getCount is always 1 and position
        // 0 is the only valid index.
        items = Arrays.asList(context.getString(R.string.fileViewContainerSdCardNavListInitializing));
    }


    @Override
    public String getSelectedPath() {
        return "";
    }


    @Override
    public void setSelectedIndex(int index) {
        // nothing
    }

}
