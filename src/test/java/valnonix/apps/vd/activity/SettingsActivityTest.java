/*
 * Opens SettingsActivity from MasterActivity's drawer footer and checks that changes made on its
 * preference fragment reach the rest of the app. Browser history is trimmed, download settings
 * send DownloadService action intents in order, and a new user agent is applied to the browser's
 * WebView. Everything runs in one test after AppProcess.restart, with started activities, services
 * and views read through Robolectric shadows.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.cache3.HistoryEntry;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.download.DownloadActions;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * A user-agent string that is set on the preference and then expected verbatim from the page's
     * WebSettings.
     */
    private static final String FIREFOX =
            "Mozilla/5.0 (X11; Linux x86_64; rv:60.0) Gecko/20100101 Firefox/60.0";

    @Before
    public void newProcess() {
        AppProcess.restart();
    }

    @Test
    public void settingsOpenFromTheDrawerAndChangesReachTheirHooks() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        master.findViewById(R.id.leftDrawerSettingsFooterItem).performClick();
        Intent open = shadowOf(master).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // The intent from the footer click is replayed into a new controller, because Robolectric
        // only records started activities and does not launch them.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settingsContentFrame);

        // Two history rows are saved so that a size of 0 has something to remove.
        DaoProvider.getHistoryDao().saveRecord(new HistoryEntry("a", "http://a.test/"));
        DaoProvider.getHistoryDao().saveRecord(new HistoryEntry("b", "http://b.test/"));
        ((ListPreference) screen.findPreference("browserHistorySize")).setValue("0");
        assertTrue(DaoProvider.getHistoryDao().getAll().isEmpty());

        // Drains the services started so far, so the list compared below holds only those started
        // by the preference changes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        ((ListPreference) screen.findPreference("downloadBatteryThreshold")).setValue("10");
        ((ListPreference) screen.findPreference("downloadInterface")).setValue("ANY");
        for (String key : new String[] {"downloadShowProgressNotification",
                "downloadShowFinishNotification", "downloadVibrateOnFinish"}) {
            ((CheckBoxPreference) screen.findPreference(key)).setChecked(false);
        }
        // One intent per change, in the order made: battery, network interface, then one
        // notifications intent for each of the three checkboxes.
        assertEquals(Arrays.asList(DownloadActions.ACTION_BATTERY_NEW_SETTINGS_IND,
                DownloadActions.ACTION_CONNECTIVITY_NEW_SETTINGS_IND,
                DownloadActions.ACTION_NOTIFICATIONS_NEW_SETTINGS_IND,
                DownloadActions.ACTION_NOTIFICATIONS_NEW_SETTINGS_IND,
                DownloadActions.ACTION_NOTIFICATIONS_NEW_SETTINGS_IND), startedServiceActions());

        ((ListPreference) screen.findPreference("browserUserAgent")).setValue(FIREFOX);
        // Idles so the user-agent change reaches the WebView before its settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = findWebView(master.findViewById(R.id.contentFrame));
        assertEquals(FIREFOX, page.getSettings().getUserAgentString());
    }

    private static List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null if there is none.
     */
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
