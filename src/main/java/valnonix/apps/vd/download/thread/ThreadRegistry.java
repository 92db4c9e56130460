package valnonix.apps.vd.download.thread;

/**
 * Told once per worker thread, when the thread records its first bytes.
 */
public interface ThreadRegistry {
	/**
	 * DefaultTracker implements this by ignoring the id.
	 */
	void register(long threadId);
}
