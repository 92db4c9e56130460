/*
 * Robolectric tests of the Downloads list inside MasterActivity, run against a local TestServer,
 * with ServiceRunner passing the app's start requests to a live DownloadService. Before each test
 * the app is reset, Wi-Fi is reported up, write permission is granted and free space is registered
 * for the download root. Downloads are then started through DownloadServiceClient, and the tests
 * poll with runner.await until the on-screen rows and the download DAO reach the expected state.
 * Responses made by serveHeld wait on the shared release latch, which keeps a download
 * mid-transfer while its buttons are tested.
 */
package valnonix.apps.vd.viewcontainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.download.DownloadServiceClient;
import valnonix.apps.vd.download.ServiceRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadViewContainerTest {
    private TestServer server;
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Attached as the hold of every response made by serveHeld and counted down only in tearDown,
     * so during a test a held path never ends on its own; the test re-registers the path when it
     * needs the transfer to finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private MasterActivity activity;

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        server = new TestServer();
        ServiceRunner.setWifi(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Gives the shadow StatFs block counts for the download root, so a space check on that
        // path sees room for the 3 MiB body.
        ShadowStatFs.registerStats(Settings.getDownloadDirectoryRoot(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Released before the server closes, so a response still waiting on the latch can end even
        // when the test failed midway.
        release.countDown();
        server.close();
    }

    /**
     * Only rows currently on screen are ListView children, so null means the download is scrolled
     * away or gone from the list; the await conditions use null as "removed".
     */
    private View row(String name) {
        ListView list = activity.findViewById(R.id.downloadList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.name))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean rowShows(String name, String status) {
        View row = row(name);
        // A missing row counts as not showing the status, so a condition built on it simply keeps
        // polling.
        return row != null && text(row, R.id.status).contains(status);
    }

    /**
     * Collects, depth first, the text of each shown TextView, one per line. A hidden TextView adds
     * nothing, and a view that is neither a TextView nor a group adds an empty string.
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

    private TestServer.Response serveHeld(String path, byte[] body) {
        TestServer.Response response = server.serve(path, body, "application/octet-stream", true);
        response.hold = release;
        return response;
    }

    @Test
    public void listShowsDownloadsAndPauseResumeRestartCancelActOnThem() throws Exception {
        byte[] body = new byte[3 * 1024 * 1024];
        // Seed 3 gives the same body on every run; the saved file is compared with it byte for
        // byte.
        new Random(3).nextBytes(body);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class)
                .putExtra("APP_START_VIEW", "SHOW_DOWNLOAD_VIEW_PARAM");
        ActivityController<MasterActivity> controller =
                Robolectric.buildActivity(MasterActivity.class, start).setup();
        activity = controller.get();
        // A pause and resume while visible (a dialog, multi-window) keeps one set of receivers.
        controller.pause().resume();
        // Counts registered receivers whose classes are nested in DownloadViewContainer. After the
        // extra pause and resume the count must still be 6, which fails if resume registers a
        // second set.
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == DownloadViewContainer.class) {
                receivers++;
            }
        }
        assertEquals(6, receivers);
        View root = activity.findViewById(R.id.contentFrame);
        assertTrue(texts(root).contains(activity.getString(R.string.powerSavingOnMsg)));

        // A running download shows its progress; pause stops it, resume finishes it.
        serveHeld("/a.bin", body);
        new DownloadServiceClient().startDownloadFromUrl(server.url("/a.bin"));
        // A status containing "%)" (the end of a percentage) plus a bar above zero proves some
        // bytes arrived while the rest of the held response is still pending.
        runner.await("a.bin running", () -> rowShows("a.bin", "%)")
                && ((ProgressBar) row("a.bin").findViewById(R.id.progressBar)).getProgress() > 0);
        row("a.bin").findViewById(R.id.pauseButton).performClick();
        runner.await("a.bin paused", () -> rowShows("a.bin", activity.getString(R.string.downloadPaused))
                && row("a.bin").findViewById(R.id.resumeButton).getVisibility() == View.VISIBLE);
        // Registered again without a hold, so the request made on resume can run to the end.
        server.serve("/a.bin", body, "application/octet-stream", true);
        row("a.bin").findViewById(R.id.resumeButton).performClick();
        File a = new File(Settings.getDownloadDirectoryRoot(), "a.bin");
        // A finished download leaves both the list and the DAO, so the test waits for both before
        // reading the file.
        runner.await("a.bin done", () -> row("a.bin") == null && DaoProvider.getDownloadDao().getAll().isEmpty());
        assertArrayEquals(body, Files.readAllBytes(a.toPath()));

        // A failed one shows why; restart runs it again, cancel removes it and its file.
        server.fail("/b.bin", 404);
        new DownloadServiceClient().startDownloadFromUrl(server.url("/b.bin"));
        String notFound = activity.getString(R.string.downloadRemoteFileNotFoundErrorMsg);
        runner.await("b.bin failed", () -> rowShows("b.bin", notFound)
                && row("b.bin").findViewById(R.id.restartButton).getVisibility() == View.VISIBLE);
        // Served held so that after restart b.bin stays running, with its partial file on disk,
        // while cancel is tested.
        serveHeld("/b.bin", body);
        row("b.bin").findViewById(R.id.restartButton).performClick();
        runner.await("b.bin running again", () -> rowShows("b.bin", "%)"));
        File b = new File(Settings.getDownloadDirectoryRoot(), "b.bin");
        assertTrue(b.exists());
        row("b.bin").findViewById(R.id.cancelButton).performClick();
        runner.await("b.bin removed", () -> row("b.bin") == null && DaoProvider.getDownloadDao().getAll().isEmpty());
        // Cancel must also delete the partial file that the running download had created.
        assertFalse(b.exists());
    }

    @Test
    public void aRowScrolledIntoViewShowsItsOwnDownload() throws Exception {
        // b01..b12 fail as not found, a0 otherwise; a0 is added last, so its id is the highest.
        DownloadServiceClient client = new DownloadServiceClient();
        for (String name : "b01 b02 b03 b04 b05 b06 b07 b08 b09 b10 b11 b12 a0".split(" ")) {
            // a0 gets 403 rather than 404, so its row must not show the not-found message; only
            // the b rows should.
            server.fail("/" + name + ".bin", name.equals("a0") ? 403 : 404);
            client.startDownloadFromUrl(server.url("/" + name + ".bin"));
        }
        // Waits until the DAO holds all 13 downloads with that status, so every row exists before
        // the activity opens.
        runner.await("all failed", () -> DaoProvider.getDownloadDao().getByStatus(16).size() == 13);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class)
                .putExtra("APP_START_VIEW", "SHOW_DOWNLOAD_VIEW_PARAM");
        activity = Robolectric.buildActivity(MasterActivity.class, start).setup().get();
        runner.deliver();

        // Scrolling to the end hands the rows of the first items to the last ones; the timed
        // refresh then runs.
        ListView list = activity.findViewById(R.id.downloadList);
        for (int position = 1; position <= 12; position++) {
            // Moving the selection one position at a time scrolls the list, so row views that
            // showed the first items are reused for later ones.
            list.setSelection(position);
            runner.deliver();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("b12.bin", text(list.getChildAt(list.getChildCount() - 1), R.id.name));
        // Proves the list really scrolled away from the top.
        assertTrue(list.getFirstVisiblePosition() > 0);
        String notFound = activity.getString(R.string.downloadRemoteFileNotFoundErrorMsg);
        // Each visible row must show not-found exactly when its name starts with b, so a reused
        // row never keeps the status of the item it showed before.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(text(row, R.id.name), text(row, R.id.name).startsWith("b"),
                    text(row, R.id.status).contains(notFound));
        }
    }
}
