/*
 * Holds bookmark items keyed by id in a LinkedHashMap, so iteration follows insertion order. Items
 * are copied when they go in and when they come out. getIds breaks this rule by returning the live
 * key set, and setBitmap breaks it by changing the stored item in place. Lookups by url scan all
 * the entries in order, while lookups by id go straight to the map.
 */
package valnonix.apps.vd.cache2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.vd.cache3.BookmarkItem;

public class ItemCache {
	private Map<Long, BookmarkItem> items = new LinkedHashMap<>();

	/**
	 * The key set is a live view, so removing an id from it also removes that item from the cache.
	 */
	public Set<Long> getIds() {
		return items.keySet();
	}

	public List<BookmarkItem> getItems() {
		List<BookmarkItem> ret = new ArrayList<>(items.size());
		Set<Map.Entry<Long, BookmarkItem>> es = items.entrySet();
		for (Map.Entry<Long, BookmarkItem> bookmarkItem : es) {
			ret.add(bookmarkItem.getValue().copy());
		}
		return ret;
	}

	public BookmarkItem getItemById(long id) {
		if (hasId(id)) {
			return items.get(id).copy();
		}
		return null;
	}

	public BookmarkItem getItemByUrl(String url) {
		Set<Map.Entry<Long, BookmarkItem>> es = items.entrySet();
		for (Map.Entry<Long, BookmarkItem> bookmarkItem : es) {
			// Matches on url and returns the first hit in insertion order; a null url
			// throws here.
			if (bookmarkItem.getValue().getUrl().equals(url)) {
				return bookmarkItem.getValue().copy();
			}
		}
		return null;
	}

	public boolean hasId(long id) {
		return items.containsKey(id);
	}

	public boolean hasItem(BookmarkItem item) {
		return hasId(item.getId());
	}

	public boolean hasSameUrl(BookmarkItem item) {
		Set<Map.Entry<Long, BookmarkItem>> es = items.entrySet();
		for (Map.Entry<Long, BookmarkItem> bookmarkItem : es) {
			// A stored item with a null url throws here; the compared url comes from the given
			// item.
			if (bookmarkItem.getValue().getUrl().equals(item.getUrl())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An id that is already present keeps its stored item, so replacing an item takes removeById
	 * followed by addItem.
	 */
	public void addItem(BookmarkItem item) {
		if (!hasItem(item)) {
			items.put(item.getId(), item.copy());
		}
	}

	/**
	 * An unknown id is ignored; for a known id the bitmap is set on the stored item itself, not on
	 * a copy.
	 */
	public void setBitmap(long id, Bitmap bitmap) {
		BookmarkItem item = items.get(id);
		if (item != null) {
			item.setIcon(bitmap);
		}
	}

	public void removeById(long id) {
		items.remove(id);
	}

	public void removeItem(BookmarkItem item) {
		removeById(item.getId());
	}
}
