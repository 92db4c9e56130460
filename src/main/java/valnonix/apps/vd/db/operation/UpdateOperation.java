/*
 * Queued update of rows matching a where clause; the overloads accept one string, a string array,
 * one long or a long array and convert each to the string array that update binds.
 */
package valnonix.apps.vd.db.operation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.mapper.DbWriteQueue.Operation;

public class UpdateOperation implements Operation {

    private String table;

    private ContentValues values;

    /**
     * Tag under which a missing match is logged, supplied by the caller.
     */
    private String tag;

    private String whereClause;

    private String[] whereArgs;

    public UpdateOperation(String tag, String table, String whereClause, String whereArgs, ContentValues values) {
        this(tag, table, whereClause, new String[] { whereArgs }, values);
    }

    public UpdateOperation(String tag, String table, String whereClause, String[] whereArgs, ContentValues values) {
        this.tag = tag;
        this.table = table;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
        this.values = values;
    }

    public UpdateOperation(String tag, String table, String whereClause, long whereArgs, ContentValues values) {
        // A single long is wrapped in an array, so it takes the same conversion path as the array
        // overload.
        this(tag, table, whereClause, new long[]{whereArgs}, values);
    }

    public UpdateOperation(String tag, String table, String whereClause, long[] whereArgs, ContentValues values) {
        this(tag, table, whereClause, toStringArray(whereArgs), values);
    }

    @Override
    public void execute(SQLiteDatabase db) {
        int rows = db.update(table, values, whereClause, whereArgs);
        // Zero rows means nothing matched; this is logged with the arguments, for example [7], but
        // not thrown.
        if (rows == 0) {
            Logger.error(tag, "Update failed for Id == " + Arrays.toString(whereArgs));
        }
    }

    /**
     * Converts each element in order, so {3, 10} becomes {"3", "10"} for binding.
     */
    private static String[] toStringArray(long[] longArray) {
        String[] stringArray = new String[longArray.length];
        for (int i = 0; i < longArray.length; i++) {
            stringArray[i] = Long.toString(longArray[i]);
        }
        return stringArray;
    }
}
