/*
 * Maps download items to seven columns and back; fromCursor expects id, path, url, downloaded,
 * size, status and errorCode in that order.
 */
package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.dm.model.DownloadItem;

public class DownloadInfoMapper {

    /**
     * The value of getSize is stored in size and comes back as the size argument in
     * fromCursor.
     */
    public static ContentValues toValues(DownloadItem item) {

        ContentValues values = new ContentValues();
        values.put("id", item.getDownloadId());
        values.put("path", item.getPath());
        values.put("url", item.getUrl());
        values.put("downloaded", item.getDownloadedBytes());
        values.put("size", item.getSize());
        values.put("status", item.getStatus());
        // The status code getter fills the errorCode column, which fromCursor reads back as the
        // errorCode argument.
        values.put("errorCode", item.getStatusCode());
        return values;
    }

    public static List<DownloadItem> fromCursor(Cursor cursor) {
        List<DownloadItem> items = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String path = cursor.getString(1);
            String url = cursor.getString(2);
            long downloaded = cursor.getLong(3);
            long size = cursor.getLong(4);
            // Status and error code are read as ints; the other numbers are longs.
            int status = cursor.getInt(5);
            int errorCode = cursor.getInt(6);
            // The constructor takes status and error code right after the id, so its argument
            // order differs from the column order.
            DownloadItem item = new DownloadItem(id, status, errorCode, path, url, downloaded, size);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }
}
