/*
 * Base adapter for toolbar spinners that show one text title per entry from the items list, with
 * the position doubling as the item id. Subclasses must fill items before the spinner queries the
 * adapter, and they supply the drop-down view and implement SpinnerItems.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import valnonix.apps.vd.R;

public abstract class  BaseSpinnerAdapter extends BaseAdapter implements SpinnerAdapter, SpinnerItems {

    protected Context context;

    protected List<String> items;


    public BaseSpinnerAdapter(Context c) {
        context = c;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given and only a fresh row is inflated; either way
        // its title is reset to this position's text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.sdcard_list_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.title);
        textView.setText(getItemText(position));

        return convertView;
    }


    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    public String getItemText(int position) {
        return items.get(position);
    }

}
