package valnonix.apps.files2;

import java.io.File;

import valnonix.apps.files.FileUtils;
import valnonix.apps.files.messages.ErrorMessages;

/**
 * Shared precondition checks; messages fill the thrown FileOpException text.
 */
public abstract class BaseFileOperation implements FileOperation {

	private ErrorMessages messages;

	public BaseFileOperation(ErrorMessages messages) {
		this.messages = messages;
	}

	// precondition checks

	/**
	 * Requires that given file exists.
	 * 
	 * @param file
	 *            File to check
	 * @throws FileOpException When file does not exist
	 */
	protected void requireExists(File file) {
		if (!file.exists()) {
			String msg = String.format(messages.sourceFileDoesNotExistMsg(), file.getPath());
			throw new FileOperation.FileOpException(msg);
		}
	}

	/**
	 * Prepare given target file for transfer.
	 * 
	 * Depending on the <tt>overwrite</tt> flag particular actions are taken.
	 * <ul>
	 * <li><b>File exists</b>
	 * <ul>
	 * <li><b><tt>true</tt></b> The file is deleted.</li>
	 * <li><b><tt>false</tt></b> A {@link FileOpException} is thrown.</li>
	 * </ul>
	 * </li>
	 * <li><b>File does not exist</b> nothing happens</li>
	 * </ul>
	 * 
	 * @param target
	 *            Target to prepare
	 * @param overwrite
	 *            Whether to overwrite or throw exception
	 * @throws FileOpException File exists and overwrite false
	 */
	protected void prepareTarget(File target, boolean overwrite) {
		if (target.exists()) {
			if (!overwrite) {
				throw new FileOperation.FileOpException(String.format(messages.destinationFileExistsMsg(), target.getPath()));
			} else {
				// The whole existing tree at the target is removed, not just a single file.
				new FileDeleter(target).run();
			}
		}
	}

	/**
	 * Require file's parent folder to be writable.
	 * 
	 * @param file
	 *            File to check.
	 * @throws FileOpException File's parent folder is not writable.
	 */
	protected void requireWritableSource(File file) {
		// Checks the parent folder, since removing or renaming an entry needs write access to its
		// folder.
		if (!isWritable(file)) {
			String msg = String.format(messages.sourceFolderReadOnlyMsg(), FileUtils.getParentPath(file.getAbsolutePath()));
			throw new FileOperation.FileOpException(msg);
		}
	}

	/**
	 * Require file's parent folder to be writable.
	 * 
	 * @param file
	 *            File to check.
	 * @throws FileOpException File's parent folder is not writable.
	 */
	protected void requireWritableTarget(File file) {
		if (!isWritable(file)) {
			String msg = String.format(messages.destinationFolderReadOnlyMsg(), FileUtils.getParentPath(file.getAbsolutePath()));
			throw new FileOperation.FileOpException(msg);
		}
	}

	/**
	 * Checks whether file's parent folder is writable or not.
	 * 
	 * @param file
	 *            File to check
	 * @return {@code (Boolean)} Whether file's parent folder is writable or not
	 */
	protected boolean isWritable(File file) {
		// The target itself need not exist; only its parent folder is checked.
		String parentPath = FileUtils.getParentPath(file.getAbsolutePath());
		return new File(parentPath).canWrite();
	}
}
