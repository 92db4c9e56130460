/*
 * Loads Adblock Plus style rule text through the subscription parser into the shared filter
 * engine. It then checks two things through AdBlockManager: whether a request URL is blocked on a
 * given page, and which cosmetic selectors a page gets. setUp restarts the app process state and
 * turns on the adBlockEnable preference before the manager is built. Each test then loads its own
 * rules with load and queries blocked or getCosmeticFilters.
 */
package valnonix.apps.vd.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.adblock.filter2.FilterList;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.filter.engine.AdBlockFilterEngine;
import valnonix.apps.vd.parser.FilterListParser;

/** The EasyList rules that request blocking and element hiding rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {
    private AdBlockManager adBlock;

    @Before
    public void setUp() {
        AppProcess.restart();
        // commit writes the preference synchronously, so the flag is stored before AdBlockManager
        // is constructed on the next line.
        MyApplication.getInstance().getPrefs().edit().putBoolean("adBlockEnable", true).commit();
        adBlock = new AdBlockManager();
    }

    /**
     * Builds one subscription text from the given rules, parses it and adds the result to the
     * engine singleton, so the rules apply to every later query in the test; the parsed list is
     * returned for checks on the list itself.
     */
    private FilterList load(String... rules) {
        // The list header comes first, as in a downloaded subscription; each rule then follows on
        // its own line.
        StringBuilder text = new StringBuilder("[Adblock Plus 2.0]\n");
        for (String rule : rules) {
            text.append(rule).append('\n');
        }
        FilterList list = new FilterListParser().parseSubscription("test", text.toString());
        AdBlockFilterEngine.getInstance().addFilterList(list);
        return list;
    }

    /**
     * Argument order matters: the first URL is the resource requested, the second the page that
     * requests it.
     */
    private boolean blocked(String request, String page) {
        return adBlock.shouldBlockUrl(request, page);
    }

    @Test
    public void typeThirdPartyAndDomainOptionsNarrowARule() {
        // Traced: a.png from img.example on news.example is a third-party image, so it is blocked;
        // on img.example itself it is first-party; a.js is no image; ~script lets the .png under
        // /ads/ match but not the .js; ~safe.example exempts only that page.
        load("||img.example^$image,third-party",
                "||cdn.example/ads/$~script",
                "/track/$domain=~safe.example");

        assertTrue(blocked("http://img.example/a.png", "http://news.example/"));
        assertFalse(blocked("http://img.example/a.png", "http://img.example/"));
        assertFalse(blocked("http://img.example/a.js", "http://news.example/"));
        assertTrue(blocked("http://cdn.example/ads/a.png", "http://news.example/"));
        assertFalse(blocked("http://cdn.example/ads/a.js", "http://news.example/"));
        assertTrue(blocked("http://t.example/track/x", "http://news.example/"));
        assertFalse(blocked("http://t.example/track/x", "http://safe.example/"));
    }

    @Test
    public void documentAndElemhideExceptionsTurnOffBlockingOrHidingForAPage() {
        // The $document exception on trusted.example is expected to lift both blocking and hiding
        // there, while the $elemhide exception on plain.example lifts only hiding, so ads.example
        // stays blocked on that page.
        load("||ads.example^", "##.ad-box",
                "@@||trusted.example^$document",
                "@@||plain.example^$elemhide");

        assertTrue(blocked("http://ads.example/a.png", "http://news.example/"));
        assertEquals(Collections.singletonList(".ad-box"),
                adBlock.getCosmeticFilters("http://news.example/"));
        assertFalse(blocked("http://ads.example/a.png", "http://trusted.example/"));
        assertEquals(Collections.emptyList(), adBlock.getCosmeticFilters("http://trusted.example/"));
        assertTrue(blocked("http://ads.example/a.png", "http://plain.example/"));
        assertEquals(Collections.emptyList(), adBlock.getCosmeticFilters("http://plain.example/"));
    }

    @Test
    public void rightAnchoredRuleMatchesWhereThePatternEndsTheUrl() {
        load("/ad.js|");

        assertTrue(blocked("http://cdn.example/ad.js/v2/ad.js", "http://news.example/"));
        assertFalse(blocked("http://cdn.example/ad.js?v=2", "http://news.example/"));
    }

    @Test
    public void malformedLinesAreDroppedAndTheRestOfTheListLoads() {
        // "|", "||" and "@@" carry an anchor or exception marker with no pattern after it; the
        // list must still count as valid and the two good rules after them must still apply.
        FilterList list = load("|", "||", "@@", "||ads.example^", "news.example##.ad-box");

        assertTrue(list.isValid());
        assertTrue(blocked("http://ads.example/a.png", "http://news.example/"));
        assertEquals(Arrays.asList(".ad-box"), adBlock.getCosmeticFilters("http://news.example/"));
    }
}
