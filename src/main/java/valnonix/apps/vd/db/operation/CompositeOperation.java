package valnonix.apps.vd.db.operation;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.mapper.DbWriteQueue.Operation;

/**
 * Runs its children in one transaction of its own. Inside a batch transaction this nests, so a
 * failing child rolls back the enclosing batch too; its exception is passed on to the caller.
 */
public class CompositeOperation implements Operation {

    private static final String TAG = "CompositeOperation";

    private List<Operation> operations = new ArrayList<Operation>();

    public void add(Operation operation) {
        operations.add(operation);
    }

    @Override
    public void execute(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            executeAll(db);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Can't execute batch operation", ex);
            throw ex;
        } finally {
            try {
                db.endTransaction();
            } catch (IllegalStateException ex) {
                Logger.errorWithThrowable(TAG, "Exception while closing transaction", ex);
            }
        }
    }

    private void executeAll(SQLiteDatabase db) {
        for (Operation operation : operations) {
            operation.execute(db);
        }
    }
}
