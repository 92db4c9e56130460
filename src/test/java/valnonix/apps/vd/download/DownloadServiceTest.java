/*
 * Exercises DownloadService through the paths a user takes: the add dialog of the Downloads view,
 * DownloadServiceClient calls, and connectivity and battery broadcasts. The downloads run against
 * a local TestServer, and a ServiceRunner hands intents to the service and polls conditions. setUp
 * restarts the app process state, sets Wi-Fi on, grants storage permission and registers free
 * space for the download root. Tests compare finished files byte by byte and expect the download
 * table to be empty once a download is done. They also check notifications and channels, and the
 * behaviour across pause, resume, restart, a killed process, a lost connection and a low battery.
 * Responses held on CountDownLatches stop a transfer partway through its body, so a step can be
 * taken while a task is still running.
 */
package valnonix.apps.vd.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.dm.download.Download;
import valnonix.apps.vd.dm.model.DownloadItem;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private TestServer server;
    private final ServiceRunner runner = new ServiceRunner();

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        server = new TestServer();
        // Wi-Fi is turned on before any download starts, since one test turns it off and the state
        // is set through a static call.
        ServiceRunner.setWifi(true);
        // The user's answer to the app's storage permission request on first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Free space on the download volume, as the file system reports it.
        ShadowStatFs.registerStats(Settings.getDownloadDirectoryRoot(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Opening release lets any response still held on it end before the server closes.
        release.countDown();
        server.close();
    }

    /**
     * JUnit builds a new instance for each test, so each test gets its own closed latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Serves a body that supports ranges and stays held on release until a test or tearDown opens
     * it.
     */
    private TestServer.Response serveHeld(String path, byte[] body) {
        TestServer.Response response = server.serve(path, body, "application/octet-stream", true);
        response.hold = release;
        return response;
    }

    /**
     * Returns the single download row, or null when there are none or several.
     */
    private static DownloadItem only() {
        List<DownloadItem> items = DaoProvider.getDownloadDao().getAll();
        return items.size() == 1 ? items.get(0) : null;
    }

    /**
     * Walks the view tree depth-first and collects the text of each shown TextView, one per line,
     * so a test can look for a status message anywhere in the view.
     */
    private static String texts(View view) {
        if (view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The status column of the one row of the download table, read from SQLite itself. */
    private static int storedStatus() {
        // The status of the first download row comes with the count of stored parts. -1 is
        // returned when there is no row or no part yet, so a wait on a status also waits for the
        // parts to be written.
        try (Cursor cursor = DbHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT status, (SELECT count(*) FROM download_parts) FROM download", null)) {
            return cursor.moveToFirst() && cursor.getInt(1) > 0 ? cursor.getInt(0) : -1;
        }
    }

    /**
     * The fixed seed makes the bytes reproducible for a later comparison.
     */
    static byte[] bytes(int size, long seed) {
        byte[] body = new byte[size];
        new Random(seed).nextBytes(body);
        return body;
    }

    /**
     * The start extra opens the Downloads view. Idling the looper lets its posted setup finish
     * before the activity is used.
     */
    static MasterActivity downloadsView() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class)
                .putExtra("APP_START_VIEW", "SHOW_DOWNLOAD_VIEW_PARAM");
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Puts the URL on the clipboard, so the add dialog that the add button opens can prefill it.
     * The newest dialog is returned.
     */
    private AlertDialog addFromClipboard(MasterActivity activity, String url) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", url));
        activity.findViewById(R.id.downloadAddButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * True only when the table is empty and the file matches in length and bytes. The length check
     * runs first, so a file still being written is not read whole.
     */
    private boolean downloaded(File file, byte[] body) throws Exception {
        return DaoProvider.getDownloadDao().getAll().isEmpty() && file.length() == body.length
                && java.util.Arrays.equals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void urlFromTheAddDialogIsDownloadedMultiPartOrSingleStream() throws Exception {
        // Sizes are 3 MiB = 3145728 bytes and 2 MiB + 5 = 2097157 bytes. The first route supports
        // ranges, the second does not.
        byte[] ranged = bytes(3 * 1024 * 1024, 1);
        byte[] plain = bytes(2 * 1024 * 1024 + 5, 2);
        server.serve("/ranged.bin", ranged, "application/octet-stream", true);
        server.serve("/plain.bin", plain, "application/octet-stream", false);
        MasterActivity activity = downloadsView();
        File folder = new File(Settings.getDownloadDirectoryRoot());

        // An empty URL is refused: the dialog stays open with an error and nothing is sent.
        AlertDialog dialog = addFromClipboard(activity, "not a url");
        EditText url = dialog.findViewById(R.id.url);
        // Text that is not a URL must not be prefilled from the clipboard.
        assertEquals("", url.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.urlInputLayout)).getError());
        // Delivers any queued service intents, so the empty table check below would see a download
        // that had been sent.
        runner.deliver();
        assertTrue(DaoProvider.getDownloadDao().getAll().isEmpty());
        dialog.dismiss();

        // The clipboard URL is prefilled; OK downloads it, in parts since the server allows ranges.
        dialog = addFromClipboard(activity, server.url("/ranged.bin"));
        assertEquals(server.url("/ranged.bin"), ((EditText) dialog.findViewById(R.id.url)).getText().toString());
        assertEquals("ranged.bin", ((EditText) dialog.findViewById(R.id.filename)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(!dialog.isShowing());
        File rangedFile = new File(folder, "ranged.bin");
        runner.await("ranged download", () -> downloaded(rangedFile, ranged));
        // More than two requests means the ranged file was fetched in parts.
        assertTrue("parts requested", server.hits("/ranged.bin") > 2);

        dialog = addFromClipboard(activity, server.url("/plain.bin"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File plainFile = new File(folder, "plain.bin");
        runner.await("plain download", () -> downloaded(plainFile, plain));
        // Two requests in all for the file without ranges, against more than two for the ranged
        // one.
        assertEquals("one stream", 2, server.hits("/plain.bin"));

        // Each has its finished notification, whose tap opens the Files view, while the service's
        // own notification still opens the Downloads view.
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("SHOW_DOWNLOAD_VIEW_PARAM", shadowOf(shadowOf(nm).getNotification(500).contentIntent)
                .getSavedIntent().getStringExtra("APP_START_VIEW"));
        for (String name : new String[] {"ranged.bin", "plain.bin"}) {
            // The test expects ranged.bin under id 2000 and plain.bin under 2001, the order in
            // which they were added, and id 500 for the service's own notification.
            Notification finished = shadowOf(nm).getNotification(name.equals("ranged.bin") ? 2000 : 2001);
            assertEquals(name, shadowOf(finished).getContentTitle().toString());
            assertEquals("SHOW_FILE_VIEW_PARAM",
                    shadowOf(finished.contentIntent).getSavedIntent().getStringExtra("APP_START_VIEW"));
        }
        // "Vibrate on finish" is on by default, so its channel must be one that can vibrate.
        NotificationChannel channel = nm.getNotificationChannel("DOWNLOAD_FINISH_CHANNEL_ID");
        assertTrue(channel.shouldVibrate() && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);

        // A page's data url, such as a CSV export, is saved decoded and named by its type.
        new DownloadServiceClient().startDownloadFromUrl("data:text/csv,a;b%2Cc");
        File csv = new File(folder, "file.csv");
        runner.await("data url saved", () -> csv.isFile()
                && "a;b,c".equals(new String(Files.readAllBytes(csv.toPath()), "UTF-8")));

        // The dialog's neutral button hands a web page's address to the apps that view it.
        dialog = addFromClipboard(activity, server.url("/page"));
        // The neutral button must start an activity whose data is the address from the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(server.url("/page"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void runningDownloadIsRestoredFromSqliteWhenTheKilledServiceRestarts() throws Exception {
        byte[] body = bytes(3 * 1024 * 1024, 5);
        serveHeld("/restore.bin", body);
        downloadsView();
        new DownloadServiceClient().startDownloadFromUrl(server.url("/restore.bin"));
        // Waits until SQLite holds the row and at least one part, so the restart has stored state
        // to restore from.
        runner.await("running and stored", () -> storedStatus() == 2);

        // The system kills the process; its sticky service comes back with a null intent.
        Field field = DownloadService.class.getDeclaredField("activeTasks");
        field.setAccessible(true);
        List<Download> killed = new ArrayList<>(((Map<Long, Download>) field.get(runner.service())).values());
        runner.kill();
        AppProcess.restart();
        // After the restart the route is served again without a hold, so the restored download can
        // run to the end.
        server.serve("/restore.bin", body, "application/octet-stream", true);
        // Delivers a null intent to a new service, as the system does for a sticky service.
        runner.restartSticky();
        File file = new File(Settings.getDownloadDirectoryRoot(), "restore.bin");
        runner.await("restored download", () -> downloaded(file, body));

        // (The killed process's threads are only ended here, after the checks.)
        release.countDown();
        // Waits for each old task to end after its held read is released, so no thread of the
        // killed process outlives the test.
        for (Download task : killed) {
            task.waitForCompletion();
        }
    }

    @Test
    public void aDownloadResumedBeforeItsPausedTaskEndedCanBePausedAgain() throws Exception {
        byte[] body = bytes(3 * 1024 * 1024, 8);
        CountDownLatch first = new CountDownLatch(1);
        DownloadServiceClient client = startHeld("/again.bin", body, first);

        // Paused and resumed at once; the paused task ends (and reports it) while the resumed one runs.
        serveHeld("/again.bin", body);
        client.pauseDownload(only());
        // The stop is taken (the old task waits for its held read) before the user resumes.
        runner.await("pause taken", () -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                thread.getClass().getSimpleName().equals("StateUpdateThread") && thread.getState() == Thread.State.WAITING));
        client.resumeDownload(only());
        runner.await("running again", () -> only().isRunning());
        // Opening first lets the paused task's read end, so it finishes and reports while the
        // resumed task runs.
        first.countDown();
        runner.await("paused task ended", () -> !alive("StateUpdateThread"));
        client.pauseDownload(only());
        runner.await("paused again", () -> only().isPaused());

        // Served without a hold, so the second resume can run to the end.
        server.serve("/again.bin", body, "application/octet-stream", true);
        client.resumeDownload(only());
        File file = new File(Settings.getDownloadDirectoryRoot(), "again.bin");
        runner.await("finished", () -> downloaded(file, body));
    }

    @Test
    public void aDownloadRestartedWhileItsTaskRunsKeepsItsFile() throws Exception {
        byte[] body = bytes(3 * 1024 * 1024, 9);
        CountDownLatch first = new CountDownLatch(1);
        DownloadServiceClient client = startHeld("/re.bin", body, first);

        // The old task ends while the restarted download writes the same file.
        CountDownLatch second = new CountDownLatch(1);
        // The restarted request is held on second, so the new task is mid-body while the old task
        // ends.
        server.serve("/re.bin", body, "application/octet-stream", true).hold = second;
        client.restartDownload(only());
        runner.await("restarted", () -> only() != null && only().isRunning() && only().getDownloadedBytes() > 0);
        first.countDown();
        // The old task counts as ended when no thread of class StopDownloadThread remains.
        runner.await("old task ended", () -> !alive("StopDownloadThread"));
        // second opens only after the old task has gone, so the finished file must still match the
        // body after the old task's end.
        second.countDown();
        File file = new File(Settings.getDownloadDirectoryRoot(), "re.bin");
        runner.await("finished", () -> downloaded(file, body));
    }

    /** Starts a download from the Downloads view whose body holds at its half until {@code hold} opens. */
    private DownloadServiceClient startHeld(String path, byte[] body, CountDownLatch hold) throws Exception {
        // The response stops at its half until hold opens. The wait below needs downloaded bytes
        // above zero, so the task is in mid-transfer when the method returns.
        server.serve(path, body, "application/octet-stream", true).hold = hold;
        downloadsView();
        DownloadServiceClient client = new DownloadServiceClient();
        client.startDownloadFromUrl(server.url(path));
        runner.await("running", () -> only() != null && only().isRunning() && only().getDownloadedBytes() > 0);
        return client;
    }

    /**
     * Matches on the thread's class simple name, across all live threads.
     */
    private static boolean alive(String threadClass) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getSimpleName().equals(threadClass));
    }

    @Test
    public void waitingDownloadsResumeWhenTheConnectionOrTheChargerReturns() throws Exception {
        byte[] body = bytes(2 * 1024 * 1024, 6);
        // Held on release, so the connection drop happens while the body is in transfer.
        serveHeld("/lost.bin", body);
        MasterActivity activity = downloadsView();
        View view = activity.findViewById(R.id.contentFrame);
        new DownloadServiceClient().startDownloadFromUrl(server.url("/lost.bin"));
        runner.await("running", () -> only() != null && only().isRunning() && only().getDownloadedBytes() > 0);

        // The connection drops: the download waits, and says so.
        ServiceRunner.setWifi(false);
        // The broadcast makes the app re-read the connectivity state that setWifi just changed.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String waiting = activity.getString(R.string.downloadWaitingForConnectionErrorMsg);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Waiting requires three things together: the row's flag, the message shown in the content
        // view, and a retry alarm scheduled.
        runner.await("waiting for connection", () -> only().isWaitingForConnection() && texts(view).contains(waiting)
                && shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The retry alarm must be able to start the stopped service from the background.
        assertTrue(shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).isForegroundService());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel("DOWNLOAD_ERROR_CHANNEL_ID");
        assertTrue(channel.shouldVibrate() && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);

        // It comes back: the download resumes and completes.
        server.serve("/lost.bin", body, "application/octet-stream", true);
        ServiceRunner.setWifi(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        File lost = new File(Settings.getDownloadDirectoryRoot(), "lost.bin");
        runner.await("resumed after connection", () -> downloaded(lost, body));

        // Low battery, unplugged: a new download waits for the charger.
        byte[] other = bytes(2 * 1024 * 1024, 7);
        // No range support, so the second download is a single stream.
        server.serve("/charge.bin", other, "application/octet-stream", false);
        // Level 10 of scale 100 is 10%, and a plugged value of 0 means no charger. The broadcast
        // is sticky, so it is still there for a later read of the battery state.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        activity.sendStickyBroadcast(battery);
        new DownloadServiceClient().startDownloadFromUrl(server.url("/charge.bin"));
        String low = activity.getString(R.string.downloadBatteryLowErrorMsg);
        runner.await("waiting for charge", () -> only() != null && only().isWaitingForCharge() && texts(view).contains(low));

        // The same intent is sent with AC plugged as a new sticky state, followed by the
        // power-connected broadcast, and the waiting download must then finish.
        activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        File charge = new File(Settings.getDownloadDirectoryRoot(), "charge.bin");
        runner.await("resumed on charger", () -> downloaded(charge, other));
    }
}
