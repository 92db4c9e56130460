package valnonix.apps.vd;

import java.lang.reflect.Field;

import valnonix.apps.settings.PreferenceStore;
import valnonix.apps.vd.adblock.AdBlockPreferences;
import valnonix.apps.vd.adblock.MinerBlockPreferences;
import valnonix.apps.vd.ads.InterstitialAds;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.dm.notification.ForegroundNotificationProvider;
import valnonix.apps.vd.dm.notification.builder.ErrorNotificationChannelBuilder;
import valnonix.apps.vd.dm.notification.builder.FinishNotificationChannelBuilder;
import valnonix.apps.vd.dm.notification.builder.ProgressNotificationChannelBuilder;
import valnonix.apps.vd.filter.engine.AdBlockFilterEngine;
import valnonix.apps.vd.filter.engine.MinerBlockFilterEngine;

/**
 * Robolectric runs every test in one JVM, so the app's process-wide singletons (database helper
 * and write queue, DAOs, filter engines, interstitial gate, created notification channels, the settings readers bound to the first application's
 * preferences) outlive the application they were made for. {@link #restart()} drops them, as a new process starts
 * without them, and binds the settings readers to the current application; the app's files,
 * database and preferences stay. Call it before each test and to play an app restart inside one.
 */
public final class AppProcess {
    private AppProcess() {
    }

    public static void restart() {
        try {
            // Closed before it is dropped, so the previous test's open database is not left beside
            // the new one.
            DbHelper db = (DbHelper) get(DbHelper.class, "instance");
            if (db != null) {
                db.close();
            }
            set(DbHelper.class, "instance", null);
            set(DbHelper.class, "database", null);
            // Interrupted before it is dropped, so the old queue gets the signal to stop instead
            // of being left unreferenced.
            DbWriteQueue writes = (DbWriteQueue) get(DbWriteQueue.class, "instance");
            if (writes != null) {
                writes.interrupt();
            }
            set(DbWriteQueue.class, "instance", null);
            // Cleared so that each builder creates its channel again, as it would in a new
            // process.
            for (Class<?> channel : new Class<?>[] {ForegroundNotificationProvider.class,
                    ProgressNotificationChannelBuilder.class, FinishNotificationChannelBuilder.class,
                    ErrorNotificationChannelBuilder.class}) {
                set(channel, "channelCreated", false);
            }
            // Every declared field is set to null. DaoProvider may therefore hold only static,
            // non-final reference fields; an instance, final or primitive field makes this fail.
            for (Field field : DaoProvider.class.getDeclaredFields()) {
                set(DaoProvider.class, field.getName(), null);
            }
            set(AdBlockFilterEngine.class, "INSTANCE", null);
            set(MinerBlockFilterEngine.class, "INSTANCE", null);
            // The interstitial gate holds the application it was made for.
            InterstitialAds.release();
            // Each reader keeps its PreferenceStore object, and only the store's inner preferences
            // are swapped for the current application's.
            for (Class<?> reader : new Class<?>[] {Settings.class, AdBlockPreferences.class,
                    MinerBlockPreferences.class}) {
                Field prefs = PreferenceStore.class.getDeclaredField("prefs");
                prefs.setAccessible(true);
                prefs.set(get(reader, "prefs"), MyApplication.getInstance().getPrefs());
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field ends up here and fails the calling test, with the
            // reflection error as the cause.
            throw new AssertionError(e);
        }
    }

    /**
     * Reads static fields only, because the receiver is null.
     */
    private static Object get(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value)
            throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
