/*
 * Hands out one shared instance of each database access object, creating it on first request. Each
 * getter holds the class-wide lock while it checks and fills its static field, so concurrent first
 * calls still produce a single instance. The instance is built by createDao, which calls the
 * type's private no-argument constructor through reflection. Those constructors load their tables,
 * so the first call of a getter runs database reads on the calling thread.
 */
package valnonix.apps.vd.db;

import java.lang.reflect.Constructor;

import valnonix.apps.vd.db2.AdblockSubscriptionDao;
import valnonix.apps.vd.db2.AdblockWhitelistDao;
import valnonix.apps.vd.db2.BookmarkDao;
import valnonix.apps.vd.db2.DownloadDb;
import valnonix.apps.vd.db2.DownloadFileDb;
import valnonix.apps.vd.db2.DownloadPartDb;
import valnonix.apps.vd.db2.HistoryDb;

public class DaoProvider {
    /**
     * Null until the matching getter first runs; after that the same object is returned for the
     * life of the process.
     */
    private static DownloadDb downloadDao;
    private static DownloadPartDb downloadPartDao;
    private static DownloadFileDb downloadFileDao;
    private static BookmarkDao bookmarkDao;
    private static HistoryDb historyDao;
    private static AdblockSubscriptionDao adblockSubscriptionDao;
    private static AdblockWhitelistDao adblockWhitelistDao;

    public static synchronized DownloadDb getDownloadDao() {
        if (downloadDao == null)
            downloadDao = createDao(DownloadDb.class);

        return downloadDao;
    }

    public static synchronized DownloadPartDb getDownloadPartDao() {
        if (downloadPartDao == null)
            downloadPartDao = createDao(DownloadPartDb.class);

        return downloadPartDao;
    }

    public static synchronized DownloadFileDb getDownloadFileDao() {
        if (downloadFileDao == null)
            downloadFileDao = createDao(DownloadFileDb.class);

        return downloadFileDao;
    }

    public static synchronized BookmarkDao getBookmarkDao() {
        if (bookmarkDao == null)
            bookmarkDao = createDao(BookmarkDao.class);

        return bookmarkDao;
    }

    public static synchronized HistoryDb getHistoryDao() {
        if (historyDao == null)
            historyDao = createDao(HistoryDb.class);

        return historyDao;
    }

    public static synchronized AdblockSubscriptionDao getAdblockSubscriptionDao() {
        if (adblockSubscriptionDao == null)
            adblockSubscriptionDao = createDao(AdblockSubscriptionDao.class);

        return adblockSubscriptionDao;
    }

    public static synchronized AdblockWhitelistDao getAdblockWhitelistDao() {
        if (adblockWhitelistDao == null)
            adblockWhitelistDao = createDao(AdblockWhitelistDao.class);

        return adblockWhitelistDao;
    }

    /**
     * setAccessible unlocks the private constructor. Any failure, such as a missing no-argument
     * constructor or an exception while the DAO loads its data, is rethrown unchecked with the
     * cause attached. The field stays null, so a later call tries again.
     */
    private static <DaoType> DaoType createDao(Class<DaoType> cls) {
        try {
            Constructor<DaoType> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to create DAO, because of exception", e);
        }
    }
}
