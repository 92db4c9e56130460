/*
 * Checks whether a table of the given name exists by looking it up in sqlite_master with a bound
 * parameter.
 */
package valnonix.apps.vd.cache2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TableChecker {
	public static boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
		// Any row at all counts as the table existing.
		boolean ret = cursor != null && cursor.getCount() > 0;
		cursor.close();
		return ret;
	}
}
