package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.vd.TestServer;
import valnonix.apps.vd.activity.MasterActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaylistDetectionTest {

    /** A page's request for a media playlist is loaded once and listed, not loaded again and again. */
    @Test
    public void aDetectedMediaPlaylistIsFetchedOnceAndListed() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/live/stream.m3u8", "#EXTM3U\n#EXTINF:4,\nl1.ts\n#EXTINF:4,\nl2.ts\n")
                    .contentType = "application/vnd.apple.mpegurl";
            MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
            WebView webView = findWebView(activity.getWindow().getDecorView());
            assertNotNull(webView);

            // The WebView asks its client about every request of the page.
            shadowOf(webView).getWebViewClient()
                    .shouldInterceptRequest(webView, server.url("/live/stream.m3u8"));

            // The listing checks the URL with HEAD; a loop would keep fetching the playlist instead.
            long deadline = System.currentTimeMillis() + 20000;
            while (server.hits("HEAD /live/stream.m3u8") == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("GETs: " + server.hits("GET /live/stream.m3u8"),
                    server.hits("HEAD /live/stream.m3u8") == 1);
            assertEquals(1, server.hits("GET /live/stream.m3u8"));
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
