package valnonix.apps.vd.download.thread;

/**
 * Saves a part's progress for UpdateThrottle.
 */
public interface ChunkControl {
	/**
	 * True when too many writes are pending and the update should be skipped.
	 */
	boolean isDbOverloaded();

	/**
	 * Expected to be skipped while isDbOverloaded returns true.
	 */
	void saveProgress();
}
