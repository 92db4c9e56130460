/*
 * Keeps history entries in an unordered list with a limit that is only checked and never enforced:
 * callers use exceedsLimit or getExcess to find the entries to drop, then remove them by id.
 * nextId gives one more than the highest current id. getItems and getItemByUrl return copies, but
 * getExcess returns the stored entries themselves, and renameItem edits the stored entry in place.
 */
package valnonix.apps.vd.cache2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import valnonix.apps.vd.cache3.HistoryEntry;

/**
 * History entries held with a soft size limit; the lowest ids are treated as the oldest and are
 * trimmed first.
 */
public class TrimmableList {
	private final static String tag = "TrimmableList";
	private final static Comparator<HistoryEntry> byId = new Comparator<HistoryEntry>() {
		public int compare(HistoryEntry one, HistoryEntry two) {
			return one.getId() - two.getId();
		}
	};

	private int limit;
	private List<HistoryEntry> items = new ArrayList<>();

	public TrimmableList(int limit) {
		this.limit = limit;
	}

	/**
	 * Starting at -1 makes an empty list yield 0; ids 3 and 7 yield 8.
	 */
	public int nextId() {
		int ret = -1;
		Iterator<HistoryEntry> i = items.iterator();
		while (i.hasNext()) {
			HistoryEntry item = i.next();
			if (item.getId() > ret) {
				ret = item.getId();
			}
		}
		return ret + 1;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean exceedsLimit() {
		return items.size() > limit;
	}

	public List<HistoryEntry> getItems() {
		// TODO think about copy...
		List<HistoryEntry> ret = new ArrayList<>(items.size());
		Iterator<HistoryEntry> it = items.iterator();
		while (it.hasNext()) {
			HistoryEntry next = it.next();
			ret.add(next.copy());
		}
		return ret;
	}

	public HistoryEntry getItemByUrl(String url) {
		HistoryEntry ret = findByUrl(url);
		return ret != null ? ret.copy() : null;
	}

	/**
	 * Example: a limit of 10 and 12 entries gives an excess of 2, so the two entries with the
	 * lowest ids are returned.
	 */
	public List<HistoryEntry> getExcess() {
		if (!exceedsLimit()) {
			return new ArrayList<>();
		}

		int excess = items.size() - limit;
		List<HistoryEntry> ret = new ArrayList<>(excess);

		// A single excess entry needs only one linear scan for the minimum, so the full sort is
		// skipped.
		if (excess == 1) {
			ret.add(Collections.min(items, byId));
			return ret;
		}

		// The sort runs on a separate list, so the stored order of items stays unchanged.
		ret.addAll(items);
		Collections.sort(ret, byId);

		// The result is a view of that separate list and does not touch items.
		return ret.subList(0, excess);
	}

	public boolean contains(HistoryEntry item) {
		return items.contains(item);
	}

	public void addItem(HistoryEntry item) {
		// Duplicate check relies on HistoryEntry equality.
		if (!contains(item)) {
			items.add(item.copy());
		}
	}

	public void renameItem(String url, String newName) {
		HistoryEntry item = findByUrl(url);
		if (item != null) {
			item.setName(newName);
		}
	}

	/**
	 * Removes only the first entry with that id; an unknown id does nothing.
	 */
	public void removeById(int id) {
		int p = findPosition(id);
		if (p != -1) {
			items.remove(p);
		}
	}

	public void clear() {
		items.clear();
	}

	private int findPosition(int id) {
		for (int i = 0; i < items.size(); i++) {
			HistoryEntry entry = items.get(i);
			if (entry.getId() == id) {
				return i;
			}
		}
		return -1;
	}

	private HistoryEntry findByUrl(String url) {
		Iterator<HistoryEntry> it = items.iterator();
		while (it.hasNext()) {
			HistoryEntry next = it.next();
			// A stored entry with a null url throws here.
			if (next.getUrl().equals(url)) {
				return next;
			}
		}
		return null;
	}
}
