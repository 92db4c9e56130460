/*
 * Hosts the adblock settings screen: a preference fragment built from an XML resource, plus a
 * listener on the app's shared preferences for the two enable switches. The current page URL goes
 * from createIntent into the activity's extras and then into the fragment's arguments, where the
 * whitelist entry reads it. A change to either switch calls the matching manager's onEnabled. A
 * change to the miner switch can also show a warning dialog while miner blocking is off. The
 * fragment's update entry asks both managers to update, but only when a connection is available.
 */
package valnonix.apps.vd.activity.adblock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.ui.util.ToolbarActivity;
import valnonix.apps.vd.R;
import valnonix.apps.vd.adblock.AdBlockManager;
import valnonix.apps.vd.adblock.MinerBlockManager;
import valnonix.apps.vd.adblock.MinerBlockPreferences;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.dialog.DialogState;
import valnonix.apps.vd.helpers.ConnectionChecker;
import valnonix.apps.vd.helpers.IntentLauncher;

/**
 * Activity for handling AdBlockSettings.
 * Caller URL is passed to activity as {@code Intent} extra with 
 * key {@code CURRENT_PAGE_URL_PARAM}.
 */
public class AdBlockSettingsActivity extends AppCompatActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static Intent createIntent(Context context, String currentPageUrl) {
        Intent intent = new Intent(context, AdBlockSettingsActivity.class);
        intent.putExtras(PageUrlArgs.buildArgs(currentPageUrl));
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarActivity.setupSettings(this, createSettingsFragment());

        // Registered here and unregistered in onDestroy, so preference changes reach this activity
        // for its whole lifetime, including while it is stopped.
        MyApplication.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override protected void onDestroy() {
        // Unregistering before super.onDestroy stops the app-wide preferences object from holding
        // a reference to a destroyed activity.
        MyApplication.getInstance().getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return ToolbarActivity.handleHomeOption(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences,
        String preferenceId) {
        
        // Keys other than the two switches are ignored. Each branch runs on every change of its
        // key, whether the switch was turned on or off.
        if (preferenceId.equals("adBlockEnable")) {
            new AdBlockManager().onEnabled();
        } else if (preferenceId.equals("minerBlockEnable")) {
            new MinerBlockManager().onEnabled();
            // Called after every miner switch change; the method itself decides whether the
            // warning applies.
            showMinerBlockDisableWarning();
        }
    }
    
    private void showMinerBlockDisableWarning() {
        // The preference listener can fire while the activity is closing. Returning early keeps a
        // dialog from being attached to a finishing or destroyed activity.
        if (isFinishing()) return;
        
        // isDestroyed() is only available from API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
        
        // Warns only while miner blocking is off and the shown flag is not yet set. The flag is
        // set only in the OK click listener below, not when the dialog is built or shown.
        if (MinerBlockPreferences.isEnabled() || DialogState.isMinerBlockDialogShown()) return;
        
        DialogHelper.createOkDialog(
            this,
            R.string.minerBlockDisableWarningDialogTitle,
            R.string.minerBlockDisableWarningDialogSummary,
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    DialogState.setMinerBlockDialogShown();
                }
            }).show();
    }
    
    private PreferenceFragment createSettingsFragment() {
        PreferenceFragment fragment = new SettingsFragment();
        // The URL is read back from the activity's intent and wrapped again, so a missing URL
        // reaches the fragment as an empty string.
        fragment.setArguments(PageUrlArgs.buildArgs(PageUrlArgs.getUrlFromIntent(getIntent())));
        return fragment;
    }
    
    /**
     * Static so the framework can recreate the fragment on its own; it gets the page URL only
     * through its arguments.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            addPreferencesFromResource(R.xml.adblock_settings);
            // Must follow addPreferencesFromResource, because findPreference can only find keys
            // once the XML preferences have been added.
            registerPreferenceListeners();
        }
        
        private void registerPreferenceListeners() {
            Preference updateFilterListsPref = findPreference("adBlockFilterListUpdate");
            updateFilterListsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    updateFilterLists();
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            findPreference("adBlockWhiteList").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override public boolean onPreferenceClick(Preference preference) {
                        openWhiteList();
                        return true;
                    }
                });

            findPreference("adBlockFilterListManage").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override public boolean onPreferenceClick(Preference preference) {
                        openFilters();
                        return true;
                    }
                });
        }

        private void updateFilterLists() {
            // Manual updates need a connection. Without one, a message is shown and neither
            // manager is asked to update.
            if (!ConnectionChecker.isOnline()) {
                Toast.makeText(
                    getActivity(),
                    R.string.adBlockFilterListManualUpdateNoConnectionMsg,
                    Toast.LENGTH_LONG)
                    
                    .show();
                return;
            }
            
            // Both managers are asked to update together. The toast reports the update as
            // scheduled, not as finished.
            new AdBlockManager().update();
            new MinerBlockManager().update();
            Toast.makeText(
                getActivity(),
                R.string.adBlockFilterListManualUpdateScheduledUpdateMsg,
                Toast.LENGTH_SHORT)
                
                .show();
        }

        private void openWhiteList() {
            IntentLauncher.openAdBlockWhiteList(getActivity(), PageUrlArgs.getUrlFromBundle(getArguments()));
        }

        private void openFilters() {
            IntentLauncher.openAdBlockFilters(getActivity());
        }
    }
}
