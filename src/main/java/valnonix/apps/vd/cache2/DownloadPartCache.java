/*
 * Specializes the cache for ProgressRecord, keying records by download id and copying them with
 * ProgressRecord's own copy method.
 */
package valnonix.apps.vd.cache2;

import valnonix.apps.vd.dm.model.ProgressRecord;

public class DownloadPartCache extends ArtifactCache<ProgressRecord> {
	public DownloadPartCache() {
		super(new KeyAccessor<ProgressRecord>() {
			public long getId(ProgressRecord item) {
				return item.getDownloadId();
			}

			public ProgressRecord copy(ProgressRecord item) {
				return item.copy();
			}
		});
	}

	/**
	 * True once any stored record carries that download id.
	 */
	public boolean hasDownloadId(long id) {
		return containsId(id);
	}
}
