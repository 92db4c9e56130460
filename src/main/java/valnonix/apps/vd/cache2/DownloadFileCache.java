/*
 * Specializes the cache for DownloadInfo, keying entries by download id and copying them with
 * DownloadInfo's own copy method.
 */
package valnonix.apps.vd.cache2;

import valnonix.apps.vd.dm.model.DownloadInfo;

public class DownloadFileCache extends ArtifactCache<DownloadInfo> {
	public DownloadFileCache() {
		super(new KeyAccessor<DownloadInfo>() {
			public long getId(DownloadInfo item) {
				return item.getDownloadId();
			}

			public DownloadInfo copy(DownloadInfo item) {
				return item.copy();
			}
		});
	}

	/**
	 * True once any stored entry carries that download id.
	 */
	public boolean hasDownloadId(long id) {
		return containsId(id);
	}
}
