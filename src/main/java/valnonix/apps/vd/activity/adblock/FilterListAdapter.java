/*
 * Backs the filter subscription list with rows read from the subscription DAO, hiding any the user
 * has marked for removal. Removal never touches the DAO: a click adds the subscription to
 * pendingRemovals and reloads, and the owning activity later fetches that list to unsubscribe.
 * Each row view is inflated once with a holder in its tag and then reused. Removing the EasyList
 * entry first asks for confirmation in a dialog.
 */
package valnonix.apps.vd.activity.adblock;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.vd.R;
import valnonix.apps.vd.cache3.AdblockSubscription;
import valnonix.apps.vd.db.DaoProvider;

public class FilterListAdapter extends BaseAdapter {
    private Activity activity;
    private List<AdblockSubscription> filters;
    /**
     * Grows for the adapter's whole lifetime and is returned by reference from getPendingRemovals.
     * loadFilters checks it on every reload.
     */
    private List<AdblockSubscription> pendingRemovals = new ArrayList<AdblockSubscription>();
    /**
     * A single shared listener serves every row. Each row's remove button carries its subscription
     * in the view tag.
     */
    private RemoveFilterClickListener removeListener = new RemoveFilterClickListener();

    public FilterListAdapter(Activity activity) {
        this.activity = activity;
        this.filters = loadFilters();
    }

    /**
     * Row positions serve as ids, so ids shift when an entry above is removed.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public Object getItem(int position) {
        return getFilter(position);
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = createView();
        }
        
        // Views passed back for reuse were built by createView, so the tag always holds a
        // FilterViewHolder.
        FilterViewHolder holder = (FilterViewHolder) view.getTag();
        AdblockSubscription f = getFilter(position);
        holder.nameView.setText(f.getName());
        // Falls back to the url when the entry has no attribution.
        holder.attributionView.setText(f.hasAttribution() ? f.getAttribution() : f.getUrl());
        // Setting the tag again on every call keeps a reused button pointing at the row now shown,
        // not the row it was built for.
        holder.removeButton.setTag(f);
        return view;
    }
    
    private View createView() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view =
            inflater.inflate(R.layout.adblock_settings_for_filters_item, null);
        FilterViewHolder holder = new FilterViewHolder();
        holder.nameView = view.findViewById(R.id.filterName);
        holder.attributionView =
            view.findViewById(R.id.filterAttribution);
        holder.removeButton = view.findViewById(R.id.removeButton);
        holder.removeButton.setOnClickListener(removeListener);
        view.setTag(holder);
        return view;
    }

    @Override public int getCount() {
        return filters.size();
    }

    public AdblockSubscription getFilter(int position) {
        return filters.get(position);
    }

    public List<AdblockSubscription> getPendingRemovals() {
        return pendingRemovals;
    }

    /**
     * Reads the DAO again instead of editing the current list, so filtering against
     * pendingRemovals is the only thing that hides removed entries.
     */
    private void reloadFilters() {
        filters = loadFilters();
        notifyDataSetChanged();
    }

    private List<AdblockSubscription> loadFilters() {
        // 16 is only the starting capacity; the list grows as needed.
        List<AdblockSubscription> result = new ArrayList<AdblockSubscription>(16);
        for (AdblockSubscription f : DaoProvider.getAdblockSubscriptionDao().getAll()) {
            // Relies on subscription equality to match entries from a fresh DAO read against pending
            // ones.
            if (!pendingRemovals.contains(f)) {
                result.add(f);
            }
        }
        return result;
    }

    private class RemoveFilterClickListener
        implements View.OnClickListener {
        @Override public void onClick(View v) {
            final AdblockSubscription f = (AdblockSubscription) v.getTag();
            // Other entries are marked at once. EasyList goes through the dialog and is marked
            // only from its remove callback.
            if (!isEasyList(f)) {
                addPendingRemoval(f);
            } else {
                confirmRemoval(f);
            }
        }

        private void addPendingRemoval(AdblockSubscription f) {
            pendingRemovals.add(f);
            reloadFilters();
        }

        private boolean isEasyList(AdblockSubscription f) {
            // EasyList is recognised by row id 0 together with the name "EasyList".
            return f.getRowId() == 0 && f.getName().equals("EasyList");
        }

        private void confirmRemoval(final AdblockSubscription f) {
            // The callback captures f, so the entry marked is the one clicked, even if the row is
            // reused before the user answers.
            DialogInterface.OnClickListener removeListener =
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        addPendingRemoval(f);
                    }
                };
            DialogHelper.createResourceDialog(
                activity,
                -1,
                R.string.adBlockFilterListManageEasyListRemoveDialogTitle,
                R.string.adBlockFilterListManageEasyListRemoveDialogSummary,
                R.string.removeButton,
                R.string.cancelButton,
                removeListener)
                
                .show();
        }
    }

    private static class FilterViewHolder {
        public TextView nameView;
        public TextView attributionView;
        public ImageButton removeButton;
    }
}
