/*
 * Queued insert that replaces any existing row with the same unique key.
 */
package valnonix.apps.vd.db.operation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.mapper.DbWriteQueue.Operation;

public class InsertOperation implements Operation {

    private static final String TAG = "InsertOperation";

    private String table;

    private ContentValues contentValues;

    public InsertOperation(String table, ContentValues contentValues) {
        this.table = table;
        this.contentValues = contentValues;
    }

    @Override
    public void execute(SQLiteDatabase db) {
        // CONFLICT_REPLACE deletes a conflicting row and inserts the new one, so reinserting a
        // record with the same id overwrites it.
        long id = db.insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure instead of throwing, so a failed insert is
        // only logged and does not trigger the batch fallback.
        if (id == -1) {
            Logger.error(TAG, "Insert failed for " + "contentValues == { " + contentValues + " }");
        }
    }

}
