package valnonix.apps.a.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
    @Test
    public void typedAddressGetsSchemeAndLinksResolve() {
        assertEquals("https://example.com/a", UrlUtils.withDefaultScheme("example.com/a"));
        assertEquals("ftp://x/y", UrlUtils.withDefaultScheme("ftp://x/y"));
        assertFalse(UrlUtils.hasScheme(":foo"));
        assertTrue(UrlUtils.isHttp("http://a.b/"));
        assertFalse(UrlUtils.isHttp("http:a.b"));
        assertEquals("http://a.b/dir/v.m3u8",
                UrlUtils.resolveUrlIfRelative("http://a.b/dir/index.html", "v.m3u8"));
        assertEquals("mp4", UrlUtils.getFileExtension("http://a.b/v.mp4?x=1"));
        assertEquals("me@x.org", MailtoUtils.getRecipient("mailto:me@x.org?subject=hi"));
    }
}
