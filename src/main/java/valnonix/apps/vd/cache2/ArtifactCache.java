/*
 * Keeps a list of items, storing and handing out copies made through a KeyAccessor, and selects
 * them by a long id that the accessor reads from each item. Queries, id checks and removal by id
 * all go through a private Matcher: filter copies the matching items, anyMatch stops at the first
 * hit, and removeMatching rebuilds the list without the matches. Membership for add, update and
 * remove uses the item type's equals, while the id lookups use the accessor instead.
 */
package valnonix.apps.vd.cache2;

import java.util.ArrayList;
import java.util.List;

public class ArtifactCache<ItemType> {
	public interface KeyAccessor<ItemType> {
		public long getId(ItemType item);

		public ItemType copy(ItemType item);
	}

	private interface Matcher<ItemType> {
		public boolean matches(ItemType item);
	}

	private Matcher<ItemType> all = new AcceptAll<ItemType>();
	private KeyAccessor<ItemType> converter;
	private List<ItemType> items = new ArrayList<>();

	public ArtifactCache(KeyAccessor<ItemType> converter) {
		this.converter = converter;
	}

	public List<ItemType> getAll() {
		return filter(all);
	}

	/**
	 * Returns copies of every item with that id, and there may be several, since add rejects only
	 * items that are equal, not items that share an id.
	 */
	public List<ItemType> getByDownloadId(long id) {
		return filter(new IdMatcher<ItemType>(converter, id));
	}

	public boolean containsId(long id) {
		return anyMatch(new IdMatcher<ItemType>(converter, id));
	}

	public boolean contains(ItemType item) {
		return items.contains(item);
	}

	/**
	 * The copy is what gets stored, so later changes to the caller's object do not reach the
	 * cache.
	 */
	public void add(ItemType item) {
		if (!contains(item)) {
			items.add(converter.copy(item));
		}
	}

	/**
	 * Replaces the stored entry with a fresh copy of the given item; the new copy goes to the end
	 * of the list, so the item's position changes.
	 */
	public void update(ItemType item) {
		if (contains(item)) {
			remove(item);
			add(item);
		}
	}

	public void removeByDownloadId(long id) {
		removeMatching(new IdMatcher<ItemType>(converter, id));
	}

	public void remove(ItemType item) {
		items.remove(item);
	}

	private List<ItemType> filter(Matcher<ItemType> matcher) {
		List<ItemType> ret = new ArrayList<>(items.size());
		for (ItemType item : items) {
			if (matcher.matches(item)) {
				ret.add(converter.copy(item));
			}
		}
		return ret;
	}

	private boolean anyMatch(Matcher<ItemType> matcher) {
		for (ItemType item : items) {
			if (matcher.matches(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new list instead of removing inside the for-each loop, which would throw
	 * ConcurrentModificationException.
	 */
	private void removeMatching(Matcher<ItemType> matcher) {
		List<ItemType> newList = new ArrayList<>(items.size());
		for (ItemType item : items) {
			if (!matcher.matches(item)) {
				newList.add(item);
			}
		}
		items = newList;
	}

	private static class IdMatcher<ItemType> implements Matcher<ItemType> {
		private KeyAccessor<ItemType> converter;
		private long id;

		public IdMatcher(KeyAccessor<ItemType> converter, long id) {
			this.converter = converter;
			this.id = id;
		}

		public boolean matches(ItemType item) {
			return id == converter.getId(item);
		}
	}

	private static class AcceptAll<ItemType> implements Matcher<ItemType> {
		public boolean matches(ItemType item) {
			return true;
		}
	}
}
