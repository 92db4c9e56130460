/*
 * Hosts the preference screen in a toolbar activity and applies saved changes to the rest of the
 * app: trimming browser history, or telling the download service that battery, network or
 * notification settings changed. The change listener is registered in onCreate and removed in
 * onDestroy, so changes are acted on only while this screen exists.
 */
package valnonix.apps.vd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import valnonix.apps.common.consent.ConsentChecker;
import valnonix.apps.ui.util.ToolbarActivity;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.download.DownloadServiceClient;

public class SettingsActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Launch intent for this screen, with no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarActivity.setupSettings(this, new SettingsFragment());
        MyApplication.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = ToolbarActivity.handleHomeOption(this, item);
        // Home is handled by the shared toolbar helper; anything else goes to the default
        // handling.
        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys are matched exactly, and each starts a fresh DownloadServiceClient call. Keys not
        // listed are saved but trigger nothing here.
        if (key.equals("browserHistorySize")) {
            DaoProvider.getHistoryDao().trimToSize(Settings.getBrowserHistorySize());
        } else if (key.equals("downloadBatteryThreshold")) {
            new DownloadServiceClient().onBatterySettingsChanged();
        } else if (key.equals("downloadInterface")) {
            new DownloadServiceClient().onConnectivitySettingsChanged();
        } else if (isDownloadNotificationKey(key)) {
            new DownloadServiceClient().onNotificationSettingsChanged();
        }
    }

    /**
     * Any of these three keys means the download service must re-read its notification settings.
     */
    private static boolean isDownloadNotificationKey(String key) {
        return key.equals("downloadShowProgressNotification") ||
                key.equals("downloadShowFinishNotification") ||
                key.equals("downloadVibrateOnFinish");
    }

    @SuppressWarnings("deprecation")
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // Without consent, the user-consent entry is removed from the loaded screen, so it
            // appears only once consent has been given.
            if (!new ConsentChecker(getActivity()).isConsentGiven()) {
                Preference ups = findPreference("userConsentSettings");
                getPreferenceScreen().removePreference(ups);
            }
        }
    }
}
