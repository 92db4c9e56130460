/*
 * Converts bookmark items to ContentValues for writing and back from a query cursor; fromCursor
 * reads id, name, url and icon by position, so the query must select them in the order toValues
 * puts them.
 */
package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.cache3.BookmarkItem;

public class BookmarkMapper {

    public static ContentValues toValues(BookmarkItem item) {

        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("name", item.getTitle());
        values.put("url", item.getUrl());
        values.put("icon", item.getIconName());
        return values;
    }

    public static List<BookmarkItem> fromCursor(Cursor cursor) {

        List<BookmarkItem> items = new ArrayList<>(cursor.getCount());

        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String title = cursor.getString(1);
            String url = cursor.getString(2);
            String iconName = cursor.getString(3);
            BookmarkItem item = new BookmarkItem(id, title, url, iconName);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }
}
