/*
 * Queued operation that deletes every row of one table; the null where clause makes SQLite delete
 * all rows.
 */
package valnonix.apps.vd.db.operation;

import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.vd.db.mapper.DbWriteQueue.Operation;

public class DeleteAllOperation implements Operation {

    private String table;

    public DeleteAllOperation(String table) {
        this.table = table;
    }

    @Override
    public void execute(SQLiteDatabase db) {
        db.delete(table, null, null);
    }
}
