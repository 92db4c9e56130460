package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.cache3.CacheEntry;

public class SubscriptionMapper {

    /**
     * Column names differ from getter names; fromCursor reads the same columns back by index in
     * this order.
     */
    public static ContentValues toValues(CacheEntry item) {

        ContentValues values = new ContentValues();
        values.put("id", item.getRowId());
        values.put("name", item.getName());
        values.put("attribution", item.getAttribution());
        values.put("url", item.getUrl());
        values.put("lastUpdateTime", item.getLastUpdateTime());
        values.put("expireTime", item.getTtl());
        return values;
    }

    /**
     * Reads columns by position, so the query must select them in the order id, name, attribution,
     * url, lastUpdateTime, expireTime. Closes the cursor before returning; callers must not reuse
     * it.
     */
    public static List<CacheEntry> fromCursor(Cursor cursor) {

        List<CacheEntry> items = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String url = cursor.getString(1);
            String title = cursor.getString(2);
            String path = cursor.getString(3);
            long createdAt = cursor.getLong(4);
            long ttl = cursor.getLong(5);
            CacheEntry item = new CacheEntry(id, url, title, path, createdAt, ttl);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }
}
