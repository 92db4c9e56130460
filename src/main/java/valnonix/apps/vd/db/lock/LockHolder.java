/*
 * Holds one shared static object that code can synchronize on.
 */
package valnonix.apps.vd.db.lock;

public class LockHolder {
	public final static Object lock = new Object();
}
