/*
 * Serializes database writes on one background thread: callers on any thread enqueue Operation
 * objects, and the singleton thread, started by its constructor, takes them in batches and runs
 * each batch in one transaction on the helper's writable database. If any operation throws, the
 * transaction ends without being marked successful, so the batch rolls back, and the batch is then
 * rerun one operation at a time outside a transaction, where a failing write does not stop the
 * others. Enqueue order is kept within and across batches because there is a single consumer.
 */
package valnonix.apps.vd.db.mapper;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.DbHelper;

public class DbWriteQueue extends Thread {

    private static final String TAG = "DbWriteQueue";

    private static DbWriteQueue instance;

    /**
     * Synchronized so concurrent first calls create, and thereby start, only one thread.
     */
    public static synchronized DbWriteQueue getInstance() {
        if (instance == null) {
            instance = new DbWriteQueue();
        }
        return instance;
    }

    private LinkedBlockingQueue<Operation> queue = new LinkedBlockingQueue<Operation>();

    private DbWriteQueue() {
        start();
    }

    /**
     * Blocks only if the queue is full; on interruption the operation is still added (the queue
     * is unbounded) and the interrupt is kept.
     */
    public void enqueue(Operation operation) {
        try {
            queue.put(operation);
        } catch (InterruptedException e) {
            queue.add(operation);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Counts operations still waiting in the queue, not those in the batch being executed.
     */
    public int pendingCount() {
        return queue.size();
    }

    /**
     * Drops operations not yet taken; a batch already taken still runs.
     */
    public void clear() {
        queue.clear();
    }

    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            processLoop();
        } catch (InterruptedException e) {
            Logger.error(TAG, "Db operations processing interrupted.");
        }
    }

    private void processLoop() throws InterruptedException {
        // Runs until take is interrupted, which ends the thread through the catch in run.
        while (true) {
            List<Operation> batch = takeBatch();
            executeBatch(batch);
        }
    }

    // Blocks until one operation is available, then drains whatever else is pending.
    private List<Operation> takeBatch() throws InterruptedException {
        // The capacity is only a hint read before take, so it may be zero or out of date.
        List<Operation> batch = new ArrayList<Operation>(pendingCount());
        Operation first = queue.take();
        queue.drainTo(batch);
        List<Operation> fullBatch = new ArrayList<Operation>(batch.size() + 1);
        fullBatch.add(first);
        fullBatch.addAll(batch);
        return fullBatch;
    }

    private void executeBatch(List<Operation> batch) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        boolean fallback = false;
        try {
            int pending = batch.size();
            // For example, 60 operations drained in one pass log this warning but still run in one
            // transaction.
            if (pending >= 50) {
                Logger.warn(TAG, "Possible db operations overload. Pending operations: " + pending);
            }
            db.beginTransaction();
            executeAll(db, batch);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Can't execute operations in batch transaction. Fallback to one by one execution.", ex);
            fallback = true;
        } finally {
            try {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // it rolls back every write of the batch, which the fallback then redoes.
                db.endTransaction();
            } catch (IllegalStateException ex) {
                Logger.errorWithThrowable(TAG, "Exception while closing transaction", ex);
            }
        }
        // Once the failed transaction is closed, retry the operations without one.
        if (fallback) {
            // In this retry, an operation that throws again is logged and the rest still run.
            for (Operation operation : batch) {
                try {
                    operation.execute(DbHelper.getInstance().getWritableDatabase());
                } catch (Exception ex) {
                    Logger.errorWithThrowable(TAG, "Can't execute operation", ex);
                }
            }
        }
    }

    private void executeAll(SQLiteDatabase db, List<Operation> pending) {
        for (Operation operation : pending) {
            operation.execute(db);
        }
    }

    /**
     * Implementations receive the writable database and may throw; inside a batch a throw rolls
     * back the whole batch.
     */
    public interface Operation {

        void execute(SQLiteDatabase db);
    }
}
