package valnonix.apps.vd.download.thread;

/**
 * State and progress of the download a worker thread belongs to, shared by all its threads.
 */
public interface ProgressTracker {
	/**
	 * Called when a thread fails; stops the other threads of the same download.
	 */
	void onError();

	boolean isStopped();

	int getStatus();

	/**
	 * True when the download was stopped because the connection was lost.
	 */
	boolean isTimedOut();

	/**
	 * All threads of one download report to the same tracker, so implementations must allow
	 * concurrent calls.
	 */
	void addProgress(long bytes);
}
