/*
 * Exercises MasterActivity end to end under Robolectric: which content view the launcher and
 * drawer show, and how back presses treat the left drawer. It also covers where banner and
 * interstitial ads go, and the drawer entries and dialogs that come from a new-version notice,
 * from download counts and from footer buttons. Each test starts from AppProcess.restart and works
 * through the activity's lifecycle controller, its views, and the shadows of the application and
 * main looper. Private ContentView fields are read by reflection to check their lifecycle state.
 * The interstitial cooldown is read and written directly in its SharedPreferences file, in
 * seconds.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.ads.InterstitialAds;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.dm.notification.builder.PendingIntents;
import valnonix.apps.vd.download.DownloadService;
import valnonix.apps.vd.download.DownloadServiceClient;
import valnonix.apps.vd.viewcontainer.ContentView;

@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {
    /**
     * Path on the TestServer from which the app fetches the new-version notice once serverOverride
     * points at that server.
     */
    private static final String NOTICE = "/notification/new_version_vd";

    @Test
    public void launcherStartsOnTheBrowserView() {
        // The launcher entry is resolved from the manifest instead of naming the activity, so the
        // test also proves MasterActivity is the launch target.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("valnonix.apps.vd");
        assertEquals(MasterActivity.class.getName(), launch.getComponent().getClassName());
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, launch).setup().get();

        assertTrue(activity.getApplication() instanceof MyApplication);
        ViewGroup content = activity.findViewById(R.id.contentFrame);
        // Before any drawer entry is chosen, contentFrame holds exactly one child, the browser
        // view.
        assertEquals(1, content.getChildCount());
        assertNotNull(content.getChildAt(0).findViewById(R.id.browserViewContainer));
    }

    @Test
    public void drawerAndNotificationIntentsSwitchViewsAndBackClosesTheDrawerFirst() throws Exception {
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
        MasterActivity activity = controller.get();
        // browserView, fileView and downloadView are private fields; view() reads them by
        // reflection so that their lifecycle state can be asserted.
        ContentView browser = view(activity, "browserView");
        ContentView files = view(activity, "fileView");
        ContentView downloads = view(activity, "downloadView");
        DrawerLayout drawers = activity.findViewById(R.id.menuDrawer);
        View left = activity.findViewById(R.id.leftMenuDrawer);
        idle();
        // After setup only the browser is resumed; the files and downloads views stay idle until
        // first shown.
        assertTrue(browser.isResumed());
        assertTrue(files.isIdle() && downloads.isIdle());

        // The first run opens the drawer; back closes it and leaves the browser as it is.
        assertTrue(drawers.isDrawerVisible(left));
        activity.onBackPressed();
        settle(drawers);
        assertFalse(drawers.isDrawerVisible(left));
        assertTrue(browser.isResumed());

        // Each switch resumes the chosen view and leaves the previous one in the created state
        // rather than idle, while contentFrame keeps only the view being shown.
        clickEntry(activity, R.string.initEntryFiles);
        assertTrue(files.isResumed());
        assertTrue(browser.isCreated());
        assertShows(activity, R.id.fileListContainer);

        clickEntry(activity, R.string.initEntryDownloads);
        assertTrue(downloads.isResumed());
        assertTrue(files.isCreated());
        assertShows(activity, R.id.downloadList);

        clickEntry(activity, R.string.initEntryBrowser);
        assertTrue(browser.isResumed());
        assertTrue(downloads.isCreated());
        assertShows(activity, R.id.browserViewContainer);

        // newIntent delivers the intent saved in each notification's PendingIntent, as a tap on
        // the notification would, and that alone switches the view.
        controller.newIntent(notificationIntent(PendingIntents.getFileViewIntent(activity)));
        assertTrue(files.isResumed());
        assertShows(activity, R.id.fileListContainer);
        controller.newIntent(notificationIntent(PendingIntents.getDownloadViewIntent(activity)));
        assertTrue(downloads.isResumed());
        assertShows(activity, R.id.downloadList);

        // With both drawers closed, back the view does not consume opens the drawer.
        clickEntry(activity, R.string.initEntryBrowser);
        activity.onBackPressed();
        settle(drawers);
        assertTrue(drawers.isDrawerVisible(left));
    }

    @Test
    @Config(shadows = TimerWebView.class)
    public void bannerShowsInFilesAndDownloadsAndTheInterstitialKeepsCooldownAndVisibility() {
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
        MasterActivity activity = controller.get();
        idle();

        clickEntry(activity, R.string.initEntryFiles);
        // Opening Files shows an interstitial, and its time in seconds is stored under
        // LAST_AD_SHOW_TIME_KEY.
        long firstShow = lastInterstitial();
        assertTrue(firstShow > 0);
        // current() is the single child of contentFrame, so this is the files view's own banner
        // container.
        ViewGroup filesBanner = current(activity).findViewById(R.id.bannerAdContainer);
        View banner = filesBanner.getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, filesBanner.getVisibility());

        // Within the cooldown no second interstitial shows; the one banner moves to Downloads.
        setLastInterstitial(now() - 200);
        clickEntry(activity, R.string.initEntryDownloads);
        // A stored time 200 seconds old is still within the cooldown, so the switch leaves it
        // unchanged; the delta of 1 allows for now() crossing a second boundary between the two
        // calls.
        assertEquals(now() - 200, lastInterstitial(), 1);
        ViewGroup downloadsBanner = current(activity).findViewById(R.id.bannerAdContainer);
        // assertSame shows the same AdView instance was moved from the files container into the
        // downloads one rather than recreated, which leaves the files container empty.
        assertSame(banner, downloadsBanner.getChildAt(0));
        assertEquals(View.VISIBLE, downloadsBanner.getVisibility());
        assertEquals(0, filesBanner.getChildCount());

        // Cooldown over, but the app is in the background.
        setLastInterstitial(now() - 301);
        controller.pause().stop();
        // 301 seconds ago is past the cooldown, yet tryShow returns false while the activity is
        // stopped.
        assertFalse(InterstitialAds.tryShow());
        controller.restart().start().resume();
        idle();
        // The WebViews made only to pause and resume the timers are released again.
        assertTrue(TimerWebView.timers.size() >= 2);
        for (WebView timers : TimerWebView.timers) {
            assertTrue(shadowOf(timers).wasDestroyCalled());
        }

        // A recreated MasterActivity still gets interstitials.
        controller.recreate();
        idle();
        clickEntry(controller.get(), R.string.initEntryFiles);
        // The stored time was still 301 seconds old, so the recreated activity's Files click shows
        // an interstitial and stores a time within one second of now.
        assertTrue(lastInterstitial() >= now() - 1);
    }

    @Test
    public void newVersionNoticeRateUsShareTutorialAndExit() throws Exception {
        // The try-with-resources gives this test its own TestServer and closes it at the end,
        // since the class keeps no shared server.
        try (TestServer server = new TestServer()) {
            String newApp = server.url("/vd-2.apk");
            // The notice body is a first line holding a token and the new APK's URL, followed by
            // notes; the next test shows that a different first token makes the app reject the
            // notice.
            server.serve(NOTICE, "deadbeef " + newApp + "\nnotes\n");
            // serverOverride is committed before setup so that the activity's start fetches the
            // notice from this server.
            MyApplication.getInstance().getPrefs().edit()
                    .putString("serverOverride", server.url("")).commit();
            ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
            MasterActivity activity = controller.get();
            SharedPreferences notice = activity.getSharedPreferences("NewAppNotification", 0);
            // The notice is fetched in the background and its URL stored under NEW_APP_URL_KEY; no
            // dialog appears on this first start.
            waitFor(() -> notice.contains("NEW_APP_URL_KEY"));
            assertNull(ShadowDialog.getLatestDialog());

            // The next start shows the dialog, once, and adds the drawer entry.
            controller.pause().stop().restart().start().resume();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.dismiss();
            assertTrue(entries(activity).contains(activity.getString(R.string.initEntryNewAppVersion)));
            controller.pause().stop().restart().start().resume();
            idle();
            // The same dialog object, still hidden, shows that the second restart built and showed
            // no new one.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            assertFalse(dialog.isShowing());
            clickEntry(activity, R.string.initEntryNewAppVersion);
            // lastStarted returns the first queued start intent and drains the rest; the
            // new-version entry opens the APK URL taken from the notice.
            assertEquals(newApp, lastStarted(activity).getDataString());

            // Ten successful downloads reported to the download service bring the rate-us entry.
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            for (int i = 1; i <= 10; i++) {
                DownloadItem item = new DownloadItem("file" + i + ".mp4", server.url("/file" + i));
                item.setDownloadId(i);
                item.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                new DownloadServiceClient().onDownloadFinishedInternal(item);
            }
            Intent started;
            int startId = 0;
            // Hands each queued intent for DownloadService to onStartCommand with start ids
            // counting up from 1, and drops intents for any other service.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    service.onStartCommand(started, 0, ++startId);
                }
            }
            // Recreating rebuilds the drawer list, so the rate-us entry is looked for in the new
            // activity returned by controller.get().
            controller.recreate();
            idle();
            activity = controller.get();
            clickEntry(activity, R.string.initEntryRateUsVersion);
            assertEquals("market://details?id=valnonix.apps.vd", lastStarted(activity).getDataString());

            // Share carries the stored new-app URL; Tutorial opens the video; Exit finishes.
            activity.findViewById(R.id.leftDrawerShareFooterItem).performClick();
            // The share footer starts a chooser, and the actual send intent is the chooser's
            // EXTRA_INTENT.
            Intent share = lastStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(newApp, share.getStringExtra(Intent.EXTRA_TEXT));
            activity.findViewById(R.id.leftDrawerTutorialFooterItem).performClick();
            assertEquals("vnd.youtube://S5cR-Wy-f_A", lastStarted(activity).getDataString());
            activity.findViewById(R.id.leftDrawerExitFooterItem).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void newVersionNoticeWithAWrongFirstLineIsIgnored() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve(NOTICE, "cafebabe " + server.url("/vd-2.apk") + "\n");
            MyApplication.getInstance().getPrefs().edit()
                    .putString("serverOverride", server.url("")).commit();
            ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
            // Waits for both the single fetch and the log line, so the assertions after the
            // restart see a finished check rather than one still in flight.
            waitFor(() -> server.hits(NOTICE) == 1 && logged("New app notification is invalid"));

            controller.pause().stop().restart().start().resume();
            idle();
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(entries(controller.get()).contains(
                    controller.get().getString(R.string.initEntryNewAppVersion)));
        }
    }

    /** Keeps each WebView that pauses or resumes the process's WebView timers. */
    @Implements(WebView.class)
    public static class TimerWebView extends ShadowWebView {
        /**
         * Static, so one list collects WebViews from every shadow instance created while a test
         * runs.
         */
        static final List<WebView> timers = new ArrayList<>();
        /**
         * Robolectric injects here the WebView that this shadow belongs to.
         */
        @RealObject
        private WebView web;

        @Implementation
        protected void pauseTimers() {
            // Only records the WebView; no other timer behaviour is carried out.
            timers.add(web);
        }

        @Implementation
        protected void resumeTimers() {
            timers.add(web);
        }
    }

    @Before
    public void newProcess() {
        AppProcess.restart();
    }

    /**
     * True if any captured log message starts with the given text, so a message with details
     * appended after it still matches.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs the tasks now due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a drawer animation run to its end (no frames are drawn here). */
    private static void settle(DrawerLayout drawers) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the clock one second ahead, computeScroll applies the drawer's scroller to its end
        // position, a step a drawn frame would otherwise take.
        drawers.computeScroll();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, sleeping 20 ms and idling between tries, so about 10 seconds in
        // all, then checks once more and fails if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    private static ContentView view(MasterActivity activity, String name) throws Exception {
        // getDeclaredField finds only fields declared on MasterActivity itself, not inherited
        // ones.
        Field field = MasterActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (ContentView) field.get(activity);
    }

    private static View current(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.contentFrame)).getChildAt(0);
    }

    private static void assertShows(Activity activity, int id) {
        ViewGroup content = activity.findViewById(R.id.contentFrame);
        // Besides the id lookup, this asserts that only one view sits in contentFrame, so the
        // previously shown view was removed.
        assertEquals(1, content.getChildCount());
        assertNotNull(current(activity).findViewById(id));
    }

    private static List<String> entries(Activity activity) {
        ListView list = activity.findViewById(R.id.leftDrawerList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no convertView, so rows that are off
            // screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private static void clickEntry(Activity activity, int title) {
        ListView list = activity.findViewById(R.id.leftDrawerList);
        // indexOf gives -1 when the entry is missing, and the assertion then fails with the title
        // in its message.
        int position = entries(activity).indexOf(activity.getString(title));
        assertTrue(activity.getString(title) + " in the drawer", position >= 0);
        // The position is passed as the row id too; the click reaches the list's
        // OnItemClickListener, and the idle runs what it posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static Intent lastStarted(Activity activity) {
        // The most recent one comes first.
        Intent last = shadowOf(activity).getNextStartedActivity();
        // Drains the intents left in the queue so a later call does not return one of these older
        // ones.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return last;
    }

    private static Intent notificationIntent(PendingIntent pendingIntent) {
        // Copies the intent wrapped by the PendingIntent so newIntent receives a plain Intent.
        return new Intent(shadowOf(pendingIntent).getSavedIntent());
    }

    /**
     * The interstitial cooldown's store, holding the last show time in seconds, which is compared
     * with now().
     */
    private static SharedPreferences cooldown() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("PrefsTimeGuardedInterstitialDisplayer", 0);
    }

    private static long lastInterstitial() {
        return cooldown().getLong("LAST_AD_SHOW_TIME_KEY", 0);
    }

    private static void setLastInterstitial(long seconds) {
        cooldown().edit().putLong("LAST_AD_SHOW_TIME_KEY", seconds).commit();
    }

    private static long now() {
        // Whole seconds, the unit stored under LAST_AD_SHOW_TIME_KEY.
        return System.currentTimeMillis() / 1000;
    }
}
