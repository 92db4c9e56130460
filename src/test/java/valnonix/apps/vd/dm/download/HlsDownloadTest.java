/*
 * Runs HLS downloads end to end under Robolectric. A local TestServer serves the playlists and
 * random-byte segments, the add-download dialog on a MasterActivity starts each download, and
 * runServices hands every queued started-service intent to one DownloadService controller. Finish
 * reports are taken from the internal finished intents into finished. awaitFinished polls every 20
 * ms, driving the service and the main looper each round, until a report with the wanted URL and
 * status appears. The tests check the joined file's name and bytes, which playlists and segments
 * are requested, and the status codes for a page that is not a playlist, an encrypted playlist and
 * failed segments.
 */
package valnonix.apps.vd.dm.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.dialog.AddDownloadDialog;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.download.DownloadServiceClient;

/**
 * HLS from the add-download dialog: variant chooser, segments downloaded and joined in playlist
 * order, playlist errors. The started DownloadService is run by hand, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {
    /**
     * The folder is removed after each test, so each test starts with an empty download root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestServer server;
    private File root;
    private MasterActivity activity;
    private ServiceController<DownloadService> service;
    /**
     * Raised for each delivered intent, so every startCommand gets a new start id.
     */
    private int startId;
    /**
     * Reports are removed once awaitFinished matches them, so a later wait cannot match the same
     * report twice.
     */
    private final List<DownloadItem> finished = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        server = new TestServer();
        // Storage permission granted and the device on Wi-Fi, which downloads need by default.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The connectivity shadow reports a connected Wi-Fi network before any download is added.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        root = tmp.newFolder("downloads");
        // The root is set before the activity is built, so every download in the test lands in the
        // temporary folder.
        Settings.setDownloadDirectoryRoot(root.getAbsolutePath());
        activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        service = Robolectric.buildService(DownloadService.class).create();
        // Delivers any intents already queued by the activity's start before a test begins.
        runServices();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void masterPlaylistShowsTheChooserAndTheChosenVariantIsDownloaded() throws Exception {
        // The labels expect 1024-based units: 2097152 / 1048576 = 2.00 Mbps and 800000 / 1024 =
        // 781.25, shown as 781 kbps. The higher variant is expected first, although the playlist
        // lists it second.
        server.serve("/hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2097152,RESOLUTION=1280x720\nhigh/index.m3u8\n");
        server.serve("/hls/high/index.m3u8", "#EXTM3U\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts\n");
        byte[] a = segment("/hls/high/a.ts", 3000, null);
        byte[] b = segment("/hls/high/b.ts", 2000, null);
        // Snapshot of the threads that existed before the download, so idlePoolWorkers counts only
        // threads started by it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        AlertDialog addDialog = confirmAddDialog(server.url("/hls/master.m3u8"), null);
        AlertDialog chooser = awaitDialogAfter(addDialog);
        ListView list = chooser.getListView();
        assertEquals("720p 2.00 Mbps", list.getAdapter().getItem(0).toString());
        assertEquals("360p 781 kbps", list.getAdapter().getItem(1).toString());
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DownloadItem item = awaitFinished(server.url("/hls/high/index.m3u8"), 8);
        // The joined file takes the chosen variant playlist's name, index, with .ts in place of
        // .m3u8, and holds segment a followed by segment b.
        assertEquals(new File(root, "index.ts").getAbsolutePath(), item.getPath());
        assertArrayEquals(concat(a, b), Files.readAllBytes(new File(root, "index.ts").toPath()));
        // Only the chosen variant's playlist may be fetched.
        assertEquals(0, server.hits("/hls/low/index.m3u8"));
        // The segment workers end with the download.
        awaitTrue(() -> idlePoolWorkers(before) == 0);
    }

    @Test
    public void segmentsAreJoinedInPlaylistOrderAfterPauseAndResume() throws Exception {
        server.serve("/vod/movie.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n#EXTINF:4,\ns3.ts\n#EXT-X-ENDLIST\n");
        // Sizes differ, so an order by size is not the playlist order; s3 waits until resumed.
        CountDownLatch gate = new CountDownLatch(1);
        // Segment sizes of 1000, 5000 and 3000 bytes mean that joining by size or by finish time
        // would give a different byte sequence than s1, s2, s3.
        byte[] s1 = segment("/vod/s1.ts", 1000, null);
        byte[] s2 = segment("/vod/s2.ts", 5000, null);
        byte[] s3 = segment("/vod/s3.ts", 3000, gate);

        String url = server.url("/vod/movie.m3u8");
        confirmAddDialog(url, null);
        final DownloadItem[] running = new DownloadItem[1];
        // running is a one-element array because the lambda cannot assign a local. The wait ends
        // once s3 has been requested, which holds it on gate, and the file table counts two
        // finished segments for the download.
        awaitTrue(() -> server.hits("/vod/s3.ts") == 1 && (running[0] = row(url)) != null
                && DaoProvider.getDownloadFileDao().countFinished(running[0].getDownloadId())[0] == 2);

        DownloadServiceClient client = new DownloadServiceClient();
        // Order: pause, wait for the paused report, then open the gate so the held s3 response can
        // end, and only then resume, so s3 is fetched again by the resumed download.
        client.pauseDownload(running[0]);
        awaitFinished(url, 4);
        gate.countDown();
        client.resumeDownload(running[0]);

        DownloadItem item = awaitFinished(url, 8);
        File joined = new File(root, "movie.ts");
        assertEquals(joined.getAbsolutePath(), item.getPath());
        assertArrayEquals(concat(s1, s2, s3), Files.readAllBytes(joined.toPath()));
        // The playlist must not be left beside the joined file.
        assertFalse(new File(root, "movie.m3u8").exists());
    }

    @Test
    public void aTextThatIsNoPlaylistAndAnEncryptedPlaylistReportTheirErrors() throws Exception {
        // An HTML body under an .m3u8 path must raise the corrupted-playlist toast and must not
        // create a download row.
        server.serve("/page.m3u8", "<html><body>no playlist</body></html>");
        // An AES-128 key line must end the download with status code 2008 before any segment is
        // requested.
        server.serve("/secret.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:4,\ne1.ts\n");
        segment("/e1.ts", 100, null);

        confirmAddDialog(server.url("/page.m3u8"), null);
        String corrupted = activity.getString(R.string.m3u8FileCorrupted);
        awaitTrue(() -> corrupted.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row(server.url("/page.m3u8")));

        confirmAddDialog(server.url("/secret.m3u8"), null);
        DownloadItem item = awaitFinished(server.url("/secret.m3u8"), 16);
        assertEquals(2008, item.getStatusCode());
        assertEquals(0, server.hits("/e1.ts"));
    }

    @Test
    public void aRenamedDownloadThatFailedOnASegmentRestartsIntoItsSegmentFolder() throws Exception {
        server.serve("/r/clip.m3u8", "#EXTM3U\n#EXTINF:4,\nc1.ts\n#EXTINF:4,\nc2.ts\n");
        byte[] c1 = segment("/r/c1.ts", 1500, null);
        // The second segment answers 404, so the first run fails with status code 1002 after c1 is
        // fetched.
        server.fail("/r/c2.ts", 404);

        // The typed name has no .m3u8, the URL has.
        String url = server.url("/r/clip.m3u8");
        confirmAddDialog(url, "my clip");
        DownloadItem failed = awaitFinished(url, 16);
        assertEquals(1002, failed.getStatusCode());

        // Serving c2 before the restart lets the restarted download finish. The joined file uses
        // the typed name with .ts added, and it holds c1 followed by c2.
        byte[] c2 = segment("/r/c2.ts", 2500, null);
        new DownloadServiceClient().restartDownload(failed);
        DownloadItem item = awaitFinished(url, 8);
        File joined = new File(root, "my clip.ts");
        assertEquals(joined.getAbsolutePath(), item.getPath());
        assertArrayEquals(concat(c1, c2), Files.readAllBytes(joined.toPath()));
    }

    @Test
    public void aSegmentWhoseReconnectGetsTheWholeBodyFailsInsteadOfAppendingIt() throws Exception {
        server.serve("/d/drop.m3u8", "#EXTM3U\n#EXTINF:4,\nd1.ts\n");
        byte[] d1 = new byte[100000];
        new Random(4).nextBytes(d1);
        CountDownLatch hold = new CountDownLatch(1);
        // The first response for the segment is held on hold. The returned Response lets the test
        // cut it after the download has started.
        TestServer.Response first = server.serve("/d/d1.ts", d1, "video/mp2t", true);
        first.hold = hold;

        String url = server.url("/d/drop.m3u8");
        confirmAddDialog(url, null);
        // Waits for the first GET for the segment, so that first is the response in flight.
        awaitTrue(() -> server.hits("GET /d/d1.ts") == 1);
        // The connection drops halfway, and the server answers the reconnect's range with all bytes.
        server.serve("/d/d1.ts", d1, "video/mp2t", false);
        // cut is set before hold opens, so the released response ends partway through the body.
        first.cut = true;
        hold.countDown();

        DownloadItem item = awaitFinished(url, 16);
        // The download must end with status code 1008 rather than write the full body after the
        // bytes it already has.
        assertEquals(1008, item.getStatusCode());
    }

    /** Threads started since the given ones that idle in a thread pool, waiting for work. */
    private static long idlePoolWorkers(Set<Thread> before) {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> !before.contains(thread.getKey()))
                .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("getTask"))
                        && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("take")))
                .count();
    }

    /** Opens the add-download dialog for the URL, optionally types a name, and presses OK. */
    private AlertDialog confirmAddDialog(String url, String typedName) {
        // The main looper is idled after show so the dialog's views exist before the name field is
        // set, and after the click so work posted by OK runs before the caller continues.
        AlertDialog dialog = AddDownloadDialog.createAddDownloadDialog(activity, url);
        dialog.show();
        idle();
        if (typedName != null) {
            ((EditText) dialog.findViewById(R.id.filename)).setText(typedName);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private AlertDialog awaitDialogAfter(final Dialog previous) throws Exception {
        // Compares by identity with previous, so the add dialog itself is never returned, and also
        // waits until the new dialog is showing.
        awaitTrue(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private byte[] segment(String path, int size, CountDownLatch gate) {
        byte[] body = new byte[size];
        // Seeding by the path's hash gives each path its own reproducible bytes. The body is
        // returned so the joined file can be compared with it.
        new Random(path.hashCode()).nextBytes(body);
        // The gate, when not null, keeps this segment's response waiting until the test opens it.
        server.serve(path, body, "video/mp2t", true).gate = gate;
        return body;
    }

    /** Hands every intent sent to the service to it, as the system would, keeping finish reports. */
    private void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService consumes queued intents, so intents the service starts while
        // handling one are picked up by the same loop until none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (DownloadActions.ACTION_INTERNAL_DOWNLOAD_FINISHED_IND.equals(intent.getAction())) {
                // The finish report is recorded before the intent is delivered, so it is kept
                // whatever the service does with it.
                finished.add((DownloadItem) intent.getSerializableExtra("DOWNLOAD_PARAM"));
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    /** The download row of the URL; rows of earlier tests may still be listed. */
    private static DownloadItem row(String url) {
        // Returns the first row whose URL is exactly the given one, or null when none matches.
        for (DownloadItem item : new DownloadServiceClient().getDownloads()) {
            if (item.getUrl().equals(url)) {
                return item;
            }
        }
        return null;
    }

    private DownloadItem awaitFinished(final String url, final int status) throws Exception {
        final DownloadItem[] found = new DownloadItem[1];
        // Removing the match and returning at once ends the iteration, so the list is never walked
        // again after it changes.
        awaitTrue(() -> {
            for (DownloadItem item : finished) {
                if (item.getUrl().equals(url) && item.getStatus() == status) {
                    found[0] = item;
                    finished.remove(item);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void awaitTrue(BooleanSupplier condition) throws Exception {
        // Deadline of 20 seconds. Each round first runs runServices, so progress of the download
        // depends on this polling.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // The failure message lists the collected reports and the current rows as path,
                // status/statusCode.
                fail("timed out; reports: " + describe(finished) + " rows: "
                        + describe(new DownloadServiceClient().getDownloads()));
            }
            Thread.sleep(20);
        }
    }

    private static String describe(List<DownloadItem> items) {
        StringBuilder text = new StringBuilder();
        for (DownloadItem item : items) {
            text.append(item.getPath()).append(' ').append(item.getStatus()).append('/')
                    .append(item.getStatusCode()).append("; ");
        }
        return text.toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as dialog and view updates posted by the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
