/*
 * Maps download file records to the columns id, fileId, url, path, downloaded, size, resumeAllowed
 * and isDownloadFinished, and back from a cursor that returns those eight columns in that order.
 */
package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.dm.model.DownloadInfo;

public class DownloadFileMapper {

    /**
     * Each getter fills the column of its name, for example getSize goes to size.
     * fromCursor reads by position, so keep both in the same order.
     */
    public static ContentValues toValues(DownloadInfo item) {

        ContentValues values = new ContentValues();
        values.put("id", item.getDownloadId());
        values.put("fileId", item.getFileId());
        values.put("url", item.getUrl());
        values.put("path", item.getPath());
        values.put("downloaded", item.getDownloaded());
        values.put("size", item.getSize());
        values.put("resumeAllowed", item.isResumeAllowed());
        values.put("isDownloadFinished", item.isFinished());
        return values;
    }

    public static List<DownloadInfo> fromCursor(Cursor cursor) {

        // Unlike the other mappers, the list starts at default capacity; it still grows to one
        // entry per row.
        List<DownloadInfo> items = new ArrayList<DownloadInfo>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            long fileId = cursor.getLong(1);
            String url = cursor.getString(2);
            String path = cursor.getString(3);
            long downloaded = cursor.getLong(4);
            long size = cursor.getLong(5);
            // The flags are read as longs and any nonzero value is true, so a stored 1 yields true
            // and 0 yields false, matching how SQLite keeps the booleans put by toValues.
            boolean resumeAllowed = cursor.getLong(6) != 0;
            boolean isDownloadFinished = cursor.getLong(7) != 0;
            items.add(new DownloadInfo(id, fileId, url, path, downloaded, size, resumeAllowed, isDownloadFinished));
            cursor.moveToNext();
        }
        // Closing here means the caller must not use the cursor afterwards.
        cursor.close();

        return items;
    }
}
