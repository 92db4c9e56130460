/*
 * Edits the adblock host whitelist. The input starts with the host of the calling page. The add
 * button strips scheme, port and path from the text, checks that what remains has an inner dot,
 * writes it through the whitelist DAO and reloads the list. Removals are made in the adapter, also
 * straight to the DAO. When the activity stops, each host that differs between the adapter's first
 * load and its current list is passed to RefreshCommandSender.
 */
package valnonix.apps.vd.activity.adblock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import valnonix.apps.textinput.ErrorClearingWatcher;
import valnonix.apps.ui.util.ToolbarActivity;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.viewcontainer.RefreshCommandSender;

/** Activity for handling white list entries. */
public class AdBlockSettingsForWhiteListActivity extends AppCompatActivity {
    /**
     * {@link Intent} extras contain the current page URL, used
     * to initialize the host name for the whitelist.
     */
    public static Intent createIntent(Context context, String currentPageUrl) {
        Intent intent = new Intent(context, AdBlockSettingsForWhiteListActivity.class);
        intent.putExtras(PageUrlArgs.buildArgs(currentPageUrl));
        return intent;
    }

    private TextView hostnameEdit;
    private TextInputLayout hostnameInputLayout;
    private WhiteListAdapter hostAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolbarActivity.setContentWithToolbar(
            this,
            R.layout.adblock_settings_for_whitelist_activity);
        setupViews();
    }

    @Override protected void onStop() {
        super.onStop();
        // Sends every host that was added or removed since the adapter loaded to
        // RefreshCommandSender, once per host.
        saveHosts();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return ToolbarActivity.handleHomeOption(this, item) || super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        hostnameInputLayout =
            findViewById(R.id.hostnameEditInputLayout);
        hostnameEdit = hostnameInputLayout.findViewById(R.id.hostnameEdit);
        hostnameEdit.setText(getInitialHost());
        hostnameEdit.addTextChangedListener(new ErrorClearingWatcher(hostnameInputLayout));
        
        findViewById(R.id.addButton).setOnClickListener(new AddHostClickListener());
        // The adapter reads the saved hosts when it is built; that first list is the baseline
        // getModifiedHosts compares against in onStop.
        hostAdapter = new WhiteListAdapter(getLayoutInflater());
        ListView listView = findViewById(R.id.hostList);
        listView.setAdapter(hostAdapter);
        listView.setEmptyView(findViewById(R.id.hostListEmptyView));
    }
    
    private String getInitialHost() {
        // Pre-fills the input with the current page's host. An intent without a URL passes "" to
        // getHost.
        return UrlUtils.getHost(PageUrlArgs.getUrlFromIntent(getIntent()));
    }
    
    private void saveHosts() {
        RefreshCommandSender saver = new RefreshCommandSender();
        // A host added and then removed during the same visit is missing from both lists, so it is
        // not reported.
        for (String h : hostAdapter.getModifiedHosts())
            saver.onHostChanged(h);
    }
    
    private class AddHostClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            String hostname = normalizeHostname(hostnameEdit.getText().toString());
            if (isValidHostname(hostname)) {
                // No check against hosts already listed is made here before the DAO add and the
                // reload.
                hostnameEdit.setText("");
                DaoProvider.getAdblockWhitelistDao().addHost(hostname);
                hostAdapter.reloadHosts();
            } else {
                hostnameInputLayout.setError(getString(
                    R.string.adBlockWhiteInvalidHostNameMessage));
            }
        }
        
        private String normalizeHostname(String hostname) {
            hostname = UrlUtils.stripScheme(hostname);
            
            // The port is cut first. A colon inside the path is also caught, and the later cut at
            // '/' trims the rest: "example.com/a:b" becomes "example.com/a", then "example.com".
            int i = hostname.indexOf(':');
            if (i != -1)
                hostname = hostname.substring(0, i);
            
            i = hostname.indexOf('/');
            return i != -1 ? hostname.substring(0, i) : hostname;
        }
        
        /**
         * Accepts any text with at least one dot that is not at either end. For example, "a.b"
         * passes, while "localhost", ".com", "com." and empty text fail. Characters and label
         * lengths are not checked.
         */
        private boolean isValidHostname(String hostname) {
            return
                !hostname.startsWith(".") &&
                !hostname.endsWith(".") &&
                hostname.contains(".");
        }
    }
}
