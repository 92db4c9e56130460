package valnonix.apps.files2;

import java.io.File;

import valnonix.apps.device.MountPoints;
import valnonix.apps.files.listener.FileOperationAdapter;
import valnonix.apps.files.listener.FileOperationListener;
import valnonix.apps.files.messages.EmptyErrorMessages;
import valnonix.apps.files.messages.ErrorMessages;

/**
 * Moves a file or directory by rename on the same mount point, or by copy then delete across mount
 * points.
 */
public class FileMover extends BaseFileOperation {

	private File source;
	private File target;

	private boolean overwrite;

	private FileOperationListener listener;

	private ErrorMessages messages;

	/**
	 * Create file mover using empty error message set and no overwriting.
	 * 
	 * @param source File or directory to move
	 * @param target Target file or directory
	 */
	public FileMover(File source, File target) {
		this(source, target, new EmptyErrorMessages());
	}

	/**
	 * Create file mover using given error message set and no overwriting.
	 * 
	 * @param source File or directory to move
	 * @param target Target file or directory
	 * @param messages Error messages
	 */
	public FileMover(File source, File target, ErrorMessages messages) {
		this(source, target, false, new FileOperationAdapter(), messages);
	}

	/**
	 * Create file mover using given error messages and overwrite flag.
	 * 
	 * @param source File or directory to move
	 * @param target Target file or directory
	 * @param overwrite Whether to overwrite existing files
	 * @param messages Error messages
	 */
	public FileMover(File source, File target, boolean overwrite, ErrorMessages messages) {
		this(source, target, overwrite, new FileOperationAdapter(), messages);
	}

	/**
	 * Create file mover using given set of parameters.
	 * 
	 * @param source File or directory to move
	 * @param target Target file or directory
	 * @param overwrite Whether to overwrite existing files
	 * @param listener Listener on different events
	 * @param messages Set of error messages
	 */
	public FileMover(File source, File target, boolean overwrite, FileOperationListener listener, ErrorMessages messages) {
		super(messages);
		this.source = source;
		this.target = target;
		this.overwrite = overwrite;
		// Wrapping makes the copies done for cross-mount moves reach the caller as onMove events.
		this.listener = new ForwardingListener(listener);
		this.messages = messages;
	}

	public void run() {
		// do nothing if moving file onto itself
		if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
			return;
		}

		prepare();
		prepareTarget(target, overwrite);
		moveEntry();
	}

	// ////////////////////////// Private /////////////////////////////////////

	private void prepare() {
		requireExists(source);
		// A move removes the source, so its folder must be writable too.
		requireWritableSource(source);
		requireWritableTarget(target);
	}

	private void moveEntry() {
		// different mount points force a copy
		if (MountPoints.isSameMountPoint(source, target)) {
			listener.onMove(source, target);
			if (!source.renameTo(target)) {
				throw new FileOpException(messages.unknownFileErrorMsg());
			}
		} else {
			// overwrite is false here because prepareTarget has already cleared the target.
			new FileCopier(source, target, false, listener, messages).run();
			// The source is deleted only after the copy returns without throwing.
			new FileDeleter(source).run();
		}
	}

	/**
	 * Redirects onCopy notification to onMove.
	 */
	private static class ForwardingListener extends FileOperationAdapter {

		private FileOperationListener listener;

		public ForwardingListener(FileOperationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onCopy(File source, File target) {
			listener.onMove(source, target);
		}

		@Override
		public void onMove(File source, File target) {
			listener.onMove(source, target);
		}

	}
}
