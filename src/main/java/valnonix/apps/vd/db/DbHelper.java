/*
 * Owns the app's single SQLite file and builds its schema by calling the static create and upgrade
 * hooks of each DAO in turn. One helper instance and one opened database are kept in static
 * fields. Every read or write request returns that same writable connection, which is opened on
 * first use and dropped only by close.
 */
package valnonix.apps.vd.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.db2.AdblockSubscriptionDao;
import valnonix.apps.vd.db2.AdblockWhitelistDao;
import valnonix.apps.vd.db2.BookmarkDao;
import valnonix.apps.vd.db2.DownloadDb;
import valnonix.apps.vd.db2.DownloadFileDb;
import valnonix.apps.vd.db2.DownloadPartDb;
import valnonix.apps.vd.db2.HistoryDb;

public class DbHelper extends SQLiteOpenHelper {
    private final static String TAG = "DbHelper";

    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this makes onUpgrade run on devices holding an older file; the DAOs compare
     * oldVersion against 3 and 1 to decide which tables to rebuild.
     */
    private static final int DATABASE_VERSION = 3;

    private static DbHelper instance;
    private static SQLiteDatabase database;

    private DbHelper() {
        super(MyApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DbHelper getInstance() {
        if (instance == null)
            instance = new DbHelper();
        return instance;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        openWritableDatabase();
        return database;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Reads share the writable connection, so callers never get a second handle to the file.
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        // Clearing the cached handle makes the next getWritableDatabase reopen the file instead of
        // returning the closed one.
        database = null;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Logger.debug(TAG, "DbHelper.onCreate");

        DownloadDb.onCreate(database);
        DownloadPartDb.onCreate(database);
        DownloadFileDb.onCreate(database);
        BookmarkDao.createSchema(database);
        HistoryDb.onCreate(database);
        AdblockSubscriptionDao.createSchema(database);
        AdblockWhitelistDao.createSchema(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.debug(TAG, "DbHelper.onUpgrade from version: " + oldVersion + ", to version: " + newVersion);

        DownloadDb.onUpgrade(database, oldVersion, newVersion);
        DownloadPartDb.onUpgrade(database, oldVersion, newVersion);
        DownloadFileDb.onUpgrade(database, oldVersion, newVersion);
        BookmarkDao.upgradeSchema(database, oldVersion, newVersion);
        HistoryDb.onUpgrade(database, oldVersion, newVersion);
        AdblockSubscriptionDao.upgradeSchema(database, oldVersion, newVersion);
        AdblockWhitelistDao.upgradeSchema(database, oldVersion, newVersion);
    }

    private void openWritableDatabase() {
        if (database == null)
            database = super.getWritableDatabase();
    }
}
