/*
 * Builds the storage spinner's entries from the roots StorageFacade reports, showing each root's
 * last path segment and, in the drop-down, an icon by storage kind. The owning bar pushes in the
 * selected index. That index only sets which icon gets the accent tint and which path
 * getSelectedPath returns.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.storage.StorageFacade;
import valnonix.apps.files.FileUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

/**
 * Lists every storage root; paths holds the full paths and items holds the names shown, at the
 * same indices.
 */
public class StorageSpinnerAdapter extends BaseSpinnerAdapter {

    private List<String> paths;
    /**
     * Set by the bar through setSelectedIndex; it must stay within paths or getSelectedPath
     * throws.
     */
    private int selectedIndex;


    public StorageSpinnerAdapter(Context c, int idx) {
        super(c);
        selectedIndex = idx;
        loadItems();
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.sdcard_list_dropdown_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.title);
        textView.setText(getItemText(position));

        // A fresh tinted icon is built for each bound row, so a recycled row always shows the
        // current selection.
        Drawable icon = createIcon(position);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        return convertView;
    }


    @Override
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }


    @Override
    public String getSelectedPath() {
        return paths.get(selectedIndex);
    }


    private Drawable createIcon(int position) {
        Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(context, getIconRes(position)));
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        icon.mutate();
        DrawableCompat.setTint(icon, getTintColor(position));
        DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);
        return icon;
    }


    private int getIconRes(int position) {
        String path = paths.get(position);
        // The icon follows isSecondary from StorageFacade: true picks the sd-card icon, false the
        // phone icon.
        boolean isSdCard = new StorageFacade(MyApplication.getInstance()).isSecondary(path);
        return isSdCard ? R.drawable.ic_spinner_sd_card : R.drawable.ic_spinner_phone;
    }


    private int getTintColor(int position) {
        // The selected root's icon gets the accent colour, and every other row uses the normal
        // popup tint.
        return ContextCompat.getColor(context, position == selectedIndex
                ? R.color.accentColor : R.color.popupIconColorTint);
    }


    private void loadItems() {
        paths = new StorageFacade(MyApplication.getInstance()).getAllPaths();

        items = new ArrayList<>(paths.size());
        for (String path : paths) {
            String name = FileUtils.getLastPathSegment(path);
            // An empty last segment is shown as the separator itself, so no entry is blank, and
            // items and paths keep matching indices.
            items.add(name.length() != 0 ? name : FileUtils.SEPARATOR);
        }
    }

}
