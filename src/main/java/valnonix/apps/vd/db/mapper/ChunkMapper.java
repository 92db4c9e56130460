/*
 * Maps download progress records to and from the chunk table: toValues writes seven long fields
 * under their column names, and fromCursor rebuilds each record from the same seven columns read
 * by position.
 */
package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.dm.model.ProgressRecord;

public class ChunkMapper {

    /**
     * Getter names differ from some columns; for example getPosition fills chunkPos and getSize
     * fills chunkSize.
     */
    public static ContentValues toValues(ProgressRecord download) {

        ContentValues values = new ContentValues();
        values.put("id", download.getDownloadId());
        values.put("partId", download.getPartId());
        values.put("chunkStart", download.getStart());
        values.put("chunkPos", download.getPosition());
        values.put("chunkSize", download.getSize());
        values.put("nextChunkOff", download.getNextChunkOffset());
        values.put("downloaded", download.getDownloaded());
        return values;
    }

    /**
     * Expects the seven columns of toValues in the same order. The cursor is closed on return.
     */
    public static List<ProgressRecord> fromCursor(Cursor cursor) {

        // Sized from getCount so the list does not regrow; exactly one record is added per row.
        List<ProgressRecord> items = new ArrayList<ProgressRecord>(cursor.getCount());

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Every column is read with getLong, so index 0 becomes the download id and index 6
            // the downloaded count.
            long downloadId = cursor.getLong(0);
            long partId = cursor.getLong(1);
            long chunkStart = cursor.getLong(2);
            long chunkPos = cursor.getLong(3);
            long chunkSize = cursor.getLong(4);
            long chunkNextOffset = cursor.getLong(5);
            long downloaded = cursor.getLong(6);
            // The constructor takes the values in column order: download id, part id, start,
            // position, size, next offset, downloaded.
            ProgressRecord item = new ProgressRecord(downloadId, partId, chunkStart,
                    chunkPos, chunkSize, chunkNextOffset, downloaded);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }

}
