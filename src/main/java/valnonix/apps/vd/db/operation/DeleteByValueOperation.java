/*
 * Queued delete of rows whose given column equals a value, passed as a bound argument rather than
 * placed in the SQL.
 */
package valnonix.apps.vd.db.operation;

import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.vd.db.mapper.DbWriteQueue.Operation;

public class DeleteByValueOperation implements Operation {

    private String table;

    private String column;

    private String value;

    public DeleteByValueOperation(String table, String column, String value) {
        this.table = table;
        this.column = column;
        this.value = value;
    }

    public DeleteByValueOperation(String table, String column, long value) {
        // For example, id 42 becomes the string "42" and is bound to the placeholder.
        this(table, column, Long.toString(value));
    }

    @Override
    public void execute(SQLiteDatabase db) {
        // Only the value is bound; the column name is concatenated into the clause.
        db.delete(table, column + "=?", new String[] { value });
    }
}
