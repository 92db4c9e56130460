/*
 * Lists the active adblock filter subscriptions and lets the user mark them for removal. The
 * adapter only collects removals in memory. They are passed to AdBlockManager.unsubscribe in
 * onStop, so they take effect once the screen is no longer visible. An empty view is shown when no
 * subscriptions remain.
 */
package valnonix.apps.vd.activity.adblock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.List;

import valnonix.apps.ui.util.ToolbarActivity;
import valnonix.apps.vd.R;
import valnonix.apps.vd.adblock.AdBlockManager;
import valnonix.apps.vd.cache3.AdblockSubscription;

/** Activity for handling filter subscriptions. */
public class AdBlockSettingsForFiltersActivity extends AppCompatActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, AdBlockSettingsForFiltersActivity.class);
    }

    private FilterListAdapter filterAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarActivity.setContentWithToolbar(
            this,
            R.layout.adblock_settings_for_filters_activity);
        setupFilterList();
    }

    @Override protected void onStop() {
        super.onStop();
        // onStop runs each time the activity leaves the screen, not only when it closes. The
        // adapter's pending list is never cleared, so a later stop passes the same removals again.
        saveFilterChanges();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return ToolbarActivity.handleHomeOption(this, item) || super.onOptionsItemSelected(item);
    }

    private void setupFilterList() {
        filterAdapter = new FilterListAdapter(this);
        ListView listView = findViewById(R.id.activeFilterList);
        listView.setAdapter(filterAdapter);
        listView.setEmptyView(findViewById(R.id.activeFilterListEmptyView));
    }

    private void saveFilterChanges() {
        List<AdblockSubscription> removals = filterAdapter.getPendingRemovals();
        // An empty list skips the manager call entirely.
        if (removals.size() > 0)
            new AdBlockManager().unsubscribe(removals);
    }
}
