/*
 * Keeps the adblock whitelist in memory and mirrors changes to a one-column table. The constructor
 * loads all stored hosts once, and afterwards reads come only from the sets. Each add or remove
 * updates memory immediately and then queues the matching insert or delete on the shared
 * DbWriteQueue, so the table lags behind memory until the queue runs.
 */
package valnonix.apps.vd.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.a.uri.HostUtils;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.db.dao.mapper.WhitelistMapper;
import valnonix.apps.vd.db.operation.DeleteByValueOperation;
import valnonix.apps.vd.db.operation.InsertOperation;

public class AdblockWhitelistDao {
    private static final String KEY_TABLE_NAME = "adblock_whitelist";
    private static final String KEY_HOSTNAME = "hostname";

    /**
     * Hosts exactly as added; the table's primary key on hostname matches this set's uniqueness.
     */
    private Set<String> whitelist = new HashSet<>();
    /**
     * Derived from whitelist through stripSubdomainPrefix, so two entries can collapse into one
     * value and this set can be smaller. It is rebuilt in full after every change.
     */
    private Set<String> hostnames = new HashSet<>();
    private DbWriteQueue writer;

    private AdblockWhitelistDao() {
        writer = DbWriteQueue.getInstance();
        loadWhitelist();
    }

    public synchronized void addHost(String hostname) {
        // Adding a host that is already present does nothing and queues no write.
        if (!whitelist.contains(hostname)) {
            whitelist.add(hostname);
            refreshHostnames();
            ContentValues values = WhitelistMapper.toValues(hostname);
            writer.enqueue(new InsertOperation(KEY_TABLE_NAME, values));
        }
    }

    public synchronized List<String> getHosts() {
        // Returns a copy, so callers can iterate while another thread changes the whitelist.
        List<String> result = new ArrayList<>(whitelist);
        return result;
    }

    public synchronized List<String> getHostnames() {
        List<String> result = new ArrayList<>(hostnames);
        return result;
    }

    public synchronized void removeHost(String hostname) {
        if (whitelist.remove(hostname)) {
            refreshHostnames();
            DeleteByValueOperation operation = new DeleteByValueOperation(
                    KEY_TABLE_NAME, KEY_HOSTNAME, hostname);
            writer.enqueue(operation);
        }
    }

    private void loadWhitelist() {
        List<String> resultSet = queryWhitelist();
        whitelist.addAll(resultSet);
        refreshHostnames();
    }

    private void refreshHostnames() {
        hostnames.clear();
        for (String hostname : whitelist) {
            hostnames.add(HostUtils.stripSubdomainPrefix(hostname));
        }
    }

    private List<String> queryWhitelist() {
        Cursor cursor = DbHelper.getInstance().getReadableDatabase().query(
                KEY_TABLE_NAME,
                null, null, null, null, null, null);
        return WhitelistMapper.fromCursor(cursor);
    }

    private static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + KEY_TABLE_NAME + " (" +
                KEY_HOSTNAME + " TEXT PRIMARY KEY" +
                ");");
    }

    private static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE_NAME);
    }

    public static void createSchema(SQLiteDatabase database) {
        createTable(database);
    }

    public static void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrades from versions below 3 drop the table, so any stored hosts are lost.
        if (3 > oldVersion) {
            dropTable(database);
            createTable(database);
        }
    }
}
