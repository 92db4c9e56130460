/*
 * Drives ExternalDownloadActivity under Robolectric with the two intents another app can send it:
 * shared text carrying a URL, and a view intent on a master playlist served by a TestServer. Each
 * test reads the dialogs the activity shows through ShadowDialog and clicks their buttons. It then
 * checks that the activity finishes only after the user has dismissed or answered them. setUp
 * restarts AppProcess and opens a new TestServer for every test, and tearDown closes it.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.download.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class ExternalDownloadActivityTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Drains the application's queue of started services and returns the first intent for
     * DownloadService with the START_DOWNLOAD_REQ action, or null once the queue is empty; every
     * other intent read along the way is consumed and lost to later reads.
     */
    private static Intent nextStartDownload() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())
                    && "START_DOWNLOAD_REQ".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void sharedTextOpensTheAddDialogAndDismissingItFinishes() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, server.url("/shared.mp4"));
        ExternalDownloadActivity activity =
                Robolectric.buildActivity(ExternalDownloadActivity.class, share).setup().get();
        // The add dialog appears during setup, with the shared text already copied into its URL
        // field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(server.url("/shared.mp4"), ((EditText) dialog.findViewById(R.id.url)).getText().toString());
        assertFalse(activity.isFinishing());

        // The main looper is idled so that work the click posted runs before isFinishing is
        // checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedMasterPlaylistOffersItsVariantsBeforeFinishing() throws Exception {
        server.serve("/live/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo/index.m3u8\n");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/live/master.m3u8")));
        ExternalDownloadActivity activity =
                Robolectric.buildActivity(ExternalDownloadActivity.class, view).setup().get();
        Dialog add = ShadowDialog.getLatestDialog();
        ((AlertDialog) add).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The playlist is fetched off the main thread, so this polls for up to 30 seconds,
        // sleeping 20 ms and idling the main looper each round, until a dialog other than the add
        // dialog is the latest one.
        long end = System.currentTimeMillis() + 30000;
        while (ShadowDialog.getLatestDialog() == add && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(add, chooser);
        // Two rows, one for each EXT-X-STREAM-INF line in the served master playlist.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertFalse(activity.isFinishing());

        // OK takes the first (best) variant; then the activity is done.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = nextStartDownload();
        // The relative hi/index.m3u8 is resolved against the master's directory /live/, giving
        // /live/hi/index.m3u8 on the same server.
        assertEquals(server.url("/live/hi/index.m3u8"), start.getStringExtra("URL_PARAM"));
        assertTrue(activity.isFinishing());
    }
}
