package valnonix.apps.vd.filter.serial;

/**
 * Unchecked; thrown when stored filter data has a version other than the one expected.
 */
public class VersionMismatchException extends RuntimeException {

	/**
	 * For example, "Version mismatch: found 2, expected 1".
	 */
	public VersionMismatchException(long found, long expected) {
		super("Version mismatch: found " + found + ", expected " + expected);
	}

}
