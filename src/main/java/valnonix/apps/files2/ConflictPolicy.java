package valnonix.apps.files2;

/**
 * How PendingFileQueue resolves a name that already exists in the target directory.
 */
public enum ConflictPolicy {

	/**
	 * If there are conflicts with existing files, existing files get overriden and deleted.
	 */
	OVERRIDE_ALL,

	/**
	 * If there are conflicts with existing files, file transfers are not executed.
	 */
	OVERRIDE_NONE,

	/**
	 * If there are conflicts with existing files, unique filenames get generated.
	 */
	GENERATE_UNIQUE_FILENAME

}
