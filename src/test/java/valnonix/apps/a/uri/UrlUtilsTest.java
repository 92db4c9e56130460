/*
 * Checks the uri helpers under Robolectric: a typed address gets an https scheme while an existing
 * scheme is kept, scheme and http detection, resolving a relative link against a page URL, reading
 * an extension before a query, taking a mailto recipient, and writing a data URL into a file.
 */
package valnonix.apps.a.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
    @Test
    public void typedAddressGetsSchemeAndLinksResolve() {
        assertEquals("https://example.com/a", UrlUtils.withDefaultScheme("example.com/a"));
        assertEquals("ftp://x/y", UrlUtils.withDefaultScheme("ftp://x/y"));
        assertEquals("market://details?id=a.b", UrlUtils.withDefaultScheme("market://details?id=a.b"));
        // A leading colon means an empty scheme, which does not count as one.
        assertFalse(UrlUtils.hasScheme(":foo"));
        assertTrue(UrlUtils.isHttp("http://a.b/"));
        // "http:" without "//" is not taken as an http URL.
        assertFalse(UrlUtils.isHttp("http:a.b"));
        assertEquals("http://a.b/dir/v.m3u8",
                UrlUtils.resolveUrlIfRelative("http://a.b/dir/index.html", "v.m3u8"));
        assertEquals("mp4", UrlUtils.getFileExtension("http://a.b/v.mp4?x=1"));
        assertEquals("me@x.org", MailtoUtils.getRecipient("mailto:me@x.org?subject=hi"));
    }

    @Test
    public void dataUrlReplacesAnOlderLongerFile() throws IOException {
        File file = File.createTempFile("data", ".txt");
        // The old text is longer than the new one, so the equality below proves the file was cut
        // to the new length, not just overwritten from its start.
        Files.write(file.toPath(), "older and longer".getBytes("UTF-8"));
        assertTrue(DataUrls.saveDataUrlToFile("data:text/plain,new", file.getPath()));
        assertEquals("new", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
