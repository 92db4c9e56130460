/*
 * Converts whitelisted host names between their database form and Java: one host becomes a single
 * value under the "hostname" column, and a query cursor becomes a list of strings.
 */
package valnonix.apps.vd.db.dao.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class WhitelistMapper {

    public static ContentValues toValues(String host) {

        ContentValues values = new ContentValues();
        values.put("hostname", host);
        return values;
    }

    /**
     * Reads the hostname from column 0 and closes the cursor when done.
     */
    public static List<String> fromCursor(Cursor cursor) {

        // Sized to the row count, so the list does not grow while filled.
        List<String> items = new ArrayList<>(cursor.getCount());

        // On an empty cursor isAfterLast is true at once, the loop is skipped and an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }
}
