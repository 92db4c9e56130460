package valnonix.apps.vd.download.thread;

/**
 * Registry that ignores registrations.
 */
public class DefaultTracker implements ThreadRegistry {
	/**
	 * Keeps no ids, so repeated or duplicate registrations have no effect.
	 */
	@Override
	public void register(long threadId) {
	}
}
