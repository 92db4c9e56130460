/*
 * Maps history entries to name, url and orderNumber columns and back, reading them by position in
 * that order.
 */
package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.cache3.HistoryEntry;

public class HistoryMapper {

    public static ContentValues toValues(HistoryEntry item) {

        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("url", item.getUrl());
        // The entry's id is stored as orderNumber and comes back as the third constructor
        // argument.
        values.put("orderNumber", item.getId());
        return values;
    }

    public static List<HistoryEntry> fromCursor(Cursor cursor) {

        List<HistoryEntry> items = new ArrayList<>(cursor.getCount());

        // An empty cursor gives an empty list; the cursor is closed once every row is read.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(0);
            String url = cursor.getString(1);
            int orderNumber = cursor.getInt(2);
            HistoryEntry item = new HistoryEntry(name, url, orderNumber);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }
}
