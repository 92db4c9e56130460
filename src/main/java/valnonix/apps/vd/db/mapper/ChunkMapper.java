package valnonix.apps.vd.db.mapper;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.dm.model.ProgressRecord;

public class ChunkMapper {

    /**
     * Getter names differ from columns; for example getLength fills chunkPos and getRemaining
     * fills downloaded.
     */
    public static ContentValues toValues(ProgressRecord download) {

        ContentValues values = new ContentValues();
        values.put("id", download.getDownloadId());
        values.put("partId", download.getEndId());
        values.put("chunkStart", download.getStart());
        values.put("chunkPos", download.getLength());
        values.put("chunkSize", download.getSpeed());
        values.put("nextChunkOff", download.getElapsed());
        values.put("downloaded", download.getRemaining());
        return values;
    }

    /**
     * Expects the seven columns of toValues in the same order. Column 4, stored from getSpeed, is
     * passed as chunkEnd. The cursor is closed on return.
     */
    public static List<ProgressRecord> fromCursor(Cursor cursor) {

        List<ProgressRecord> items = new ArrayList<ProgressRecord>(cursor.getCount());

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long downloadId = cursor.getLong(0);
            long endSectionId = cursor.getLong(1);
            long chunkStart = cursor.getLong(2);
            long chunkPos = cursor.getLong(3);
            long chunkEnd = cursor.getLong(4);
            long chunkNextOffset = cursor.getLong(5);
            long downloaded = cursor.getLong(6);
            ProgressRecord item = new ProgressRecord(downloadId, endSectionId, chunkStart,
                    chunkPos, chunkEnd, chunkNextOffset, downloaded);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }

}
