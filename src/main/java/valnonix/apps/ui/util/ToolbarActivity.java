/*
 * Helpers that set an activity's content view and install its Toolbar as the support action bar.
 * They also load a preference fragment into the settings layout and turn the home item into a back
 * press.
 */
package valnonix.apps.ui.util;

import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import valnonix.apps.common.AppResources;
import valnonix.apps.a.ui.ActionBarHelper;

public class ToolbarActivity {
    public static void setContentWithToolbar(AppCompatActivity activity, int contentLayoutId) {
        setContentAndToolbar(activity, contentLayoutId);
    }

    public static void setupSettings(AppCompatActivity activity, PreferenceFragment fragment) {
        // The settings layout must contain both the toolbar ID and the settingsContentFrame
        // container that replaceFragment fills.
        setContentAndToolbar(activity, AppResources.layout.settings_activity);
        replaceFragment(activity, fragment);
    }

    public static boolean handleHomeOption(AppCompatActivity activity, MenuItem item) {
        // Only the home (Up) item is handled. Returning true tells the menu dispatch that the item
        // was consumed.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        activity.onBackPressed();
        return true;
    }

    private static void setContentAndToolbar(AppCompatActivity activity, int contentLayoutId) {
        // The content view has to be set first, or setToolbar's findViewById cannot find the
        // toolbar in it.
        activity.setContentView(contentLayoutId);
        setToolbar(activity);
        // After setSupportActionBar, this returns the action bar backed by that toolbar.
        ActionBar actionBar = activity.getSupportActionBar();
        ActionBarHelper.setupWithTitle(actionBar);
    }

    private static void setToolbar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(AppResources.id.toolbar);
        activity.setSupportActionBar(toolbar);
    }

    private static void replaceFragment(AppCompatActivity activity, PreferenceFragment fragment) {
        // PreferenceFragment is a platform fragment, so the platform fragment manager is used. The
        // commit is carried out asynchronously.
        activity.getFragmentManager().beginTransaction().replace(AppResources.id.settingsContentFrame, fragment).commit();
    }
}
