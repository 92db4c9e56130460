/*
 * Shows the whitelisted hosts from the whitelist DAO. Clicking a host's remove button deletes it
 * straight from the DAO and then reads the list again. The list loaded at construction is kept as
 * savedHosts, and getModifiedHosts compares it with the current list to report what changed. Row
 * views are inflated once, keep a holder in their tag and are bound again on each getView.
 */
package valnonix.apps.vd.activity.adblock;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.sets.SetOps;
import valnonix.apps.vd.R;
import valnonix.apps.vd.db.DaoProvider;

public class WhiteListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> savedHosts;
    private List<String> hosts;
    private RemoveHostClickListener removeListener = new RemoveHostClickListener(); 

    public WhiteListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        savedHosts = loadHosts();
        // Both fields start as the same list. reloadHosts replaces hosts with a fresh read and
        // never touches savedHosts, so the baseline stays the first load.
        hosts = savedHosts;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override public Object getItem(int position) {
        return getHost(position);
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = createView();
        }
        
        String host = getHost(position);
        HostViewHolder holder = (HostViewHolder) view.getTag();
        holder.hostView.setText(host);
        // The tag is set again on every bind, so a reused button removes the host now shown in its
        // row.
        holder.removeButton.setTag(host);
        return view;
    }
    
    private View createView() {
        View view = inflater.inflate(R.layout.adblock_settings_for_whitelist_item, null);
        HostViewHolder holder = new HostViewHolder();
        holder.hostView = view.findViewById(R.id.hostname);
        holder.removeButton = view.findViewById(R.id.removeButton);
        holder.removeButton.setOnClickListener(removeListener);
        view.setTag(holder);
        return view;
    }

    @Override public int getCount() {
        return hosts.size();
    }

    public String getHost(int position) {
        return hosts.get(position);
    }
    
    public List<String> getModifiedHosts() {
        // Converting to sets before comparing ignores order and duplicate entries; the result is
        // copied into a new list for the caller.
        Set<String> before = new HashSet<String>(savedHosts);
        Set<String> after = new HashSet<String>(hosts);
        return new ArrayList<String>(SetOps.symmetricDifference(before, after));
    }

    public void reloadHosts() {
        hosts = loadHosts();
        notifyDataSetChanged();
    }

    private List<String> loadHosts() {
        return DaoProvider.getAdblockWhitelistDao().getHosts();
    }
    
    private class RemoveHostClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            String host = (String) v.getTag();
            // The delete is written at once, unlike the filter screen, which waits until onStop to
            // apply removals.
            DaoProvider.getAdblockWhitelistDao().removeHost(host);
            reloadHosts();
        }
    }

    private static class HostViewHolder {
        public TextView hostView;
        public ImageButton removeButton;
    }

}
