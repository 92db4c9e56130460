/*
 * Shows bookmarks and browsing history as one list, narrowed by a case-insensitive substring and
 * with the match shown in accent color and bold. reload loads both stores, sorts bookmarks first
 * and makes the full list visible. applyFilter runs an Android Filter: performFiltering works on a
 * snapshot taken under the adapter's lock, and publishResults swaps in the visible list and tells
 * the HistoryListener whether anything matched. Match ranges are written onto the rows during
 * filtering and read back when rows are bound. Tapping a row passes its shown URL text to the
 * listener.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.vd.R;
import valnonix.apps.vd.cache3.BookmarkItem;
import valnonix.apps.vd.cache3.HistoryEntry;
import valnonix.apps.vd.common.Pair2;
import valnonix.apps.vd.db.DaoProvider;

public class HistoryListAdapter extends BaseAdapter {

    final private FragmentActivity activity;
    /**
     * A single span instance of each kind is reused for every highlighted row.
     */
    final private ForegroundColorSpan highlightSpan;
    final private StyleSpan boldSpan;
    final private HistoryClickListener clickListener;
    final private HistoryListener listener;
    /**
     * Remembers the last published query so that a longer query can search only the rows already
     * shown.
     */
    private HistoryFilter filter;

    /**
     * allEntries holds every loaded row and visibleEntries is what the list shows; after reload or
     * an empty filter both name the same list object.
     */
    private List<HistoryRow> allEntries = new ArrayList<HistoryRow>();
    private List<HistoryRow> visibleEntries = new ArrayList<HistoryRow>();

    public HistoryListAdapter(FragmentActivity activity, HistoryListener listener) {
        this.filter = new HistoryFilter();
        this.clickListener = new HistoryClickListener();
        this.activity = activity;
        this.listener = listener;
        this.highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.accentColor));
        this.boldSpan = new StyleSpan(Typeface.BOLD);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = createView();
        }

        final HistoryRow entry = getEntry(position);
        final HistoryViewHolder holder = (HistoryViewHolder) convertView.getTag();
        bindTitle(holder.titleView, entry);
        bindUrl(holder.urlView, entry);
        bindIcon(holder.iconView, entry);
        return convertView;
    }

    private View createView() {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.browser_vc_history_item, null);
        final HistoryViewHolder holder = new HistoryViewHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.title);
        holder.urlView = (TextView) convertView.findViewById(R.id.url);
        holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
        convertView.setOnClickListener(clickListener);
        convertView.setTag(holder);
        return convertView;
    }

    private void bindTitle(TextView textView, HistoryRow entry) {
        applyHighlight(textView, entry.getTitleRange(), entry.getRecord().getName());
    }

    private void bindUrl(TextView textView, HistoryRow entry) {
        applyHighlight(textView, entry.getUrlRange(), entry.getRecord().getUrl());
    }

    private void bindIcon(ImageView imageView, HistoryRow entry) {
        final int icon = entry.isBookmarked() ? R.drawable.ic_history_bookmark_icon : R.drawable.ic_history_default_icon;
        imageView.setImageResource(icon);
    }

    /**
     * A non-null range is start inclusive and end exclusive. For example, query "new" in title "My
     * News" gives (3, 6), so "New" is colored and bold. A null range sets plain text, which also
     * drops spans left on a recycled row.
     */
    private void applyHighlight(TextView textView, Pair2<Integer> range, String value) {
        if (range != null) {
            Spannable spannableValue = new SpannableString(value);
            spannableValue.setSpan(highlightSpan, range.getFirst(), range.getSecond(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableValue.setSpan(boldSpan, range.getFirst(), range.getSecond(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableValue);
        } else {
            textView.setText(value);
        }
    }

    @Override
    public int getCount() {
        return visibleEntries.size();
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    public HistoryRow getEntry(int i) {
        return visibleEntries.get(i);
    }

    public void reload() {
        // The lock guards the list references against the filter's worker thread, which copies
        // them in copyEntries; notifyDataSetChanged runs after the lock is released.
        synchronized (this) {
            // Resetting the query makes the next filter search the freshly loaded rows rather than
            // an older visible list.
            filter.resetFilter();
            allEntries = loadEntries();
            visibleEntries = allEntries;
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (this) {
            filter.resetFilter();
            // Both lists are emptied in place; this holds even when they are the same object after
            // reload.
            allEntries.clear();
            visibleEntries.clear();
        }
        notifyDataSetChanged();
    }

    public void applyFilter(CharSequence filterPrefix) {
        filter.filter(filterPrefix);
    }

    /**
     * Called from publishResults with the filtered list, replacing the visible reference under the
     * lock.
     */
    private void showEntries(List<HistoryRow> showEntries) {
        synchronized (this) {
            visibleEntries = showEntries;
        }
        notifyDataSetChanged();
    }

    /**
     * Fills caller-owned lists under the lock, so filtering can iterate them while reload or clear
     * swap or empty the adapter's own lists.
     */
    private void copyEntries(List<HistoryRow> allCopy, List<HistoryRow> visibleCopy) {
        synchronized (this) {
            allCopy.clear();
            allCopy.addAll(allEntries);
            visibleCopy.clear();
            visibleCopy.addAll(visibleEntries);
        }
    }

    private List<HistoryRow> loadEntries() {
        // The set's iteration order carries no meaning, so the sort below fixes the final order;
        // bookmark rows are added before history rows.
        final Set<HistoryRow> merged = new HashSet<HistoryRow>();

        final List<BookmarkItem> favorites = DaoProvider.getBookmarkDao().getAll();
        for (BookmarkItem item : favorites) {
            // Bookmarks are wrapped as history entries so that both kinds share name, URL and host
            // access.
            final HistoryEntry entry = new HistoryEntry(item.getTitle(), item.getUrl());
            merged.add(new HistoryRow(entry, true));
        }

        final List<HistoryEntry> history = DaoProvider.getHistoryDao().getAll();
        for (HistoryEntry entry : history) {
            merged.add(new HistoryRow(entry, false));
        }

        final List<HistoryRow> all = new ArrayList<>(merged);
        Collections.sort(all, entryOrder);
        return all;
    }

    /**
     * Bookmarked rows come before the rest; within each group rows are ordered by the record's
     * bare host.
     */
    private static Comparator<HistoryRow> entryOrder = new Comparator<HistoryRow>() {
        @Override
        public int compare(HistoryRow lhs, HistoryRow rhs) {
            return compareEntries(lhs, rhs);
        }

        public int compareEntries(HistoryRow lhs, HistoryRow rhs) {
            if (lhs.isBookmarked() && !rhs.isBookmarked()) {
                return -1;
            }

            if (!lhs.isBookmarked() && rhs.isBookmarked()) {
                return 1;
            }

            // Within the same group, rows are ordered by String.compareTo on the bare host, which
            // is case-sensitive.
            return lhs.getRecord().getBareHost().compareTo(rhs.getRecord().getBareHost());
        }
    };

    private static class HistoryViewHolder {
        public TextView titleView;
        public TextView urlView;
        public ImageView iconView;
    }

    private class HistoryFilter extends Filter {
        private String lastQuery;

        public void resetFilter() {
            clearQuery();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final List<HistoryRow> all = new ArrayList<>();
            final List<HistoryRow> visible = new ArrayList<>();
            copyEntries(all, visible);

            final FilterResults results = new FilterResults();

            final boolean emptyFilter = constraint == null || constraint.length() == 0;
            final List<HistoryRow> showEntries;
            if (!emptyFilter) {
                final String filterPrefix = constraint.toString().toLowerCase();
                // Example: after "go" was published, typing "goo" searches only the rows that
                // matched "go", while typing "ma" starts over from all rows.
                final List<HistoryRow> filterEntries = isRefinement(filterPrefix) ? visible : all;
                showEntries = new ArrayList<>(filterEntries.size());
                for (HistoryRow entry : filterEntries) {
                    // Both checks run before the OR, so every row searched gets both its title and
                    // URL range updated, and a range from an earlier query is replaced or set to
                    // null.
                    final boolean titleMatches = matchesTitle(entry, filterPrefix);
                    final boolean urlMatches = matchesUrl(entry, filterPrefix);
                    if (titleMatches || urlMatches) {
                        showEntries.add(entry);
                    }
                }
            } else {
                clearHighlights(all); // Since we are not refining the active set of entries, the "all" list
                                      // may be tainted with highlights from a former filtering.
                                      // Return the list of all entries with cleared highlights!

                clearQuery();
                showEntries = all;
            }
            results.values = showEntries;
            results.count = showEntries.size();
            return results;
        }

        // When the query extends the last one, every match is among the visible entries,
        // so only those need to be searched.
        private boolean isRefinement(String filterPrefix) {
            return lastQuery != null && filterPrefix.startsWith(lastQuery);
        }

        private void clearQuery() {
            lastQuery = null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.values != null) {
                // Lowercased to match the lowercased prefix that isRefinement compares against.
                lastQuery = constraint == null ? null : constraint.toString().toLowerCase();
                showEntries((List<HistoryRow>) results.values);

                // The listener hears every published result, including an empty filter that
                // restores all rows.
                if (results.count > 0) {
                    listener.onResultsFound();
                } else {
                    listener.onNoResults();
                }
            }
        }

        private boolean matchesTitle(HistoryRow entry, String filterPrefix) {
            HistoryEntry browserEntry = entry.getRecord();
            final String title = browserEntry.getName().toLowerCase();
            Pair2<Integer> matchRange = findRange(title, filterPrefix);
            entry.setTitleRange(matchRange);
            return matchRange != null;
        }

        private boolean matchesUrl(HistoryRow entry, String filterPrefix) {
            HistoryEntry browserEntry = entry.getRecord();
            // Unlike the title, the URL is passed as is, because findRange does the lowercasing.
            final String url = browserEntry.getUrl();
            Pair2<Integer> matchRange = findRange(url, filterPrefix);
            entry.setUrlRange(matchRange);
            return matchRange != null;
        }

        private Pair2<Integer> findRange(String target, String filterPrefix) {
            final String lowercaseTarget = target.toLowerCase();
            // filterPrefix is already lowercase, so this finds the first case-insensitive
            // occurrence, and the range spans the query's length, end exclusive.
            final int startPos = lowercaseTarget.indexOf(filterPrefix);
            return startPos != -1 ? new Pair2<>(startPos, startPos + filterPrefix.length()) : null;
        }

        private void clearHighlights(List<HistoryRow> entries) {
            for (HistoryRow entry : entries) {
                entry.clearHighlights();
            }
        }
    }

    private class HistoryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
            // The query is the displayed URL text, which may carry highlight spans; toString
            // yields only the plain characters.
            final String query = holder.urlView.getText().toString();
            listener.onQuerySelected(query);
        }
    }

    /**
     * Receives callbacks from publishResults and from row clicks; the result callbacks come after
     * the visible list has been replaced.
     */
    public interface HistoryListener {
        void onResultsFound();

        void onQuerySelected(String query);

        void onNoResults();
    }

    /**
     * One list row: a history record, whether it came from bookmarks, and the match ranges found
     * by the last filtering, which are null when nothing is highlighted.
     */
    private static class HistoryRow {
        private HistoryEntry record;
        private boolean bookmarked;
        private Pair2<Integer> titleRange;
        private Pair2<Integer> urlRange;

        public HistoryRow(HistoryEntry record, boolean bookmarked) {
            this.record = record;
            this.bookmarked = bookmarked;
        }

        public HistoryEntry getRecord() {
            return record;
        }

        public boolean isBookmarked() {
            return bookmarked;
        }

        public Pair2<Integer> getTitleRange() {
            return titleRange;
        }

        public void setTitleRange(Pair2<Integer> range) {
            this.titleRange = range;
        }

        public Pair2<Integer> getUrlRange() {
            return urlRange;
        }

        public void setUrlRange(Pair2<Integer> range) {
            this.urlRange = range;
        }

        public void clearHighlights() {
            setTitleRange(null);
            setUrlRange(null);
        }
    }
}
