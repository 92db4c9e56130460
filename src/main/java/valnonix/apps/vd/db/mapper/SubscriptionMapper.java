/*
 * Maps ad-block subscriptions to six columns and back, pairing id, name, attribution, url,
 * lastUpdateTime and expireTime with the constructor's arguments in the same order.
 */
package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.cache3.AdblockSubscription;

public class SubscriptionMapper {

    /**
     * Getters match the column names but for getRowId (id) and getTtl (expireTime); fromCursor
     * reads the same columns back by index in this order.
     */
    public static ContentValues toValues(AdblockSubscription item) {

        ContentValues values = new ContentValues();
        values.put("id", item.getRowId());
        values.put("name", item.getName());
        values.put("attribution", item.getAttribution());
        values.put("url", item.getUrl());
        values.put("lastUpdateTime", item.getLastUpdateTime());
        values.put("expireTime", item.getTtl());
        return values;
    }

    public static List<AdblockSubscription> fromCursor(Cursor cursor) {

        // Sized to the row count; one subscription is added per row and the cursor is closed
        // afterwards.
        List<AdblockSubscription> items = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String name = cursor.getString(1);
            String attribution = cursor.getString(2);
            String url = cursor.getString(3);
            long lastUpdateTime = cursor.getLong(4);
            // The expireTime column becomes the ttl argument, mirroring getTtl in toValues.
            long ttl = cursor.getLong(5);
            AdblockSubscription item = new AdblockSubscription(id, name, attribution, url, lastUpdateTime, ttl);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }
}
