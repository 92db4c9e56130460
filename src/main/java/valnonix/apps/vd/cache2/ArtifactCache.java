package valnonix.apps.vd.cache2;

import java.util.ArrayList;
import java.util.List;

/**
 * List of artifacts whose type parameter is generic; the accessor supplies the id and the copy
 * that gets stored or returned.
 */
public class ArtifactCache<DownloadArtifact> {
	public interface KeyAccessor<DownloadArtifact> {
		public long getId(DownloadArtifact item);

		public DownloadArtifact getArtifact(DownloadArtifact item);
	}

	private interface Matcher2<DownloadArtifact> {
		public boolean matches(DownloadArtifact item);
	}

	/**
	 * Matches every item, so filter returns copies of all of them.
	 */
	private Matcher2<DownloadArtifact> all = new AcceptAll<DownloadArtifact>();
	private KeyAccessor<DownloadArtifact> converter;
	private List<DownloadArtifact> items = new ArrayList<>();

	public ArtifactCache(KeyAccessor<DownloadArtifact> converter) {
		this.converter = converter;
	}

	public List<DownloadArtifact> getAll() {
		return filter(all);
	}

	public List<DownloadArtifact> getByDownloadId(long id) {
		// Returns a list because several items may share one id.
		return filter(new IdMatcher<DownloadArtifact>(converter, id));
	}

	public boolean containsId(long id) {
		return anyMatch(new IdMatcher<DownloadArtifact>(converter, id));
	}

	public boolean contains(DownloadArtifact item) {
		return items.contains(item);
	}

	public void add(DownloadArtifact item) {
		if (!contains(item)) {
			// Stores the accessor's copy, not the caller's instance.
			items.add(converter.getArtifact(item));
		}
	}

	/**
	 * Only replaces an item that equals one already present; the new copy goes to the end of the
	 * list.
	 */
	public void update(DownloadArtifact item) {
		if (contains(item)) {
			remove(item);
			add(item);
		}
	}

	public void removeByDownloadId(long id) {
		removeMatching(new IdMatcher<DownloadArtifact>(converter, id));
	}

	public void remove(DownloadArtifact item) {
		// Removes by equality, and only the first match.
		items.remove(item);
	}

	private List<DownloadArtifact> filter(Matcher2<DownloadArtifact> matcher) {
		List<DownloadArtifact> ret = new ArrayList<>(items.size());
		for (DownloadArtifact item : items) {
			if (matcher.matches(item)) {
				ret.add(converter.getArtifact(item));
			}
		}
		return ret;
	}

	private boolean anyMatch(Matcher2<DownloadArtifact> matcher) {
		for (DownloadArtifact item : items) {
			if (matcher.matches(item)) {
				return true;
			}
		}
		return false;
	}

	private void removeMatching(Matcher2<DownloadArtifact> matcher) {
		// Builds a new list instead of removing during iteration, which would throw a concurrent
		// modification exception.
		List<DownloadArtifact> newList = new ArrayList<>(items.size());
		for (DownloadArtifact item : items) {
			if (!matcher.matches(item)) {
				newList.add(item);
			}
		}
		items = newList;
	}

	private static class IdMatcher<DownloadArtifact> implements Matcher2<DownloadArtifact> {
		private KeyAccessor<DownloadArtifact> converter;
		private long id;

		public IdMatcher(KeyAccessor<DownloadArtifact> converter, long id) {
			this.converter = converter;
			this.id = id;
		}

		public boolean matches(DownloadArtifact item) {
			return id == converter.getId(item);
		}
	}

	private static class AcceptAll<DownloadArtifact> implements Matcher2<DownloadArtifact> {
		public boolean matches(DownloadArtifact item) {
			return true;
		}
	}
}
