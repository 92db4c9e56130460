package valnonix.apps.files.queue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.files.FileUtils;
import valnonix.apps.files.listener.FileOperationListener;
import valnonix.apps.files.messages.ErrorMessages;
import valnonix.apps.files2.ConflictPolicy;
import valnonix.apps.files2.FileCopier;
import valnonix.apps.files2.FileMover;
import valnonix.apps.files2.FileOperation;

/**
 * Only one batch is kept: queueing copies or moves drops whatever was pending before.
 */
public class PendingFileQueue implements FileQueue {

	private List<File> copies = new ArrayList<File>();
	private List<File> moves = new ArrayList<File>();
	private ErrorMessages messages;

	public PendingFileQueue(ErrorMessages messages) {
		this.messages = messages;
	}

	@Override
	public boolean isEmpty() {
		return copies.isEmpty() && moves.isEmpty();
	}

	@Override
	public void queueCopies(List<File> files) {
		clearQueues();
		copies.addAll(files);
	}

	@Override
	public void queueMoves(List<File> files) {
		clearQueues();
		moves.addAll(files);
	}

	@Override
	public void transferTo(File target, FileOperationListener listener) {
		// The default policy never overwrites; a clashing name gets a unique name instead.
		transferAll(target, ConflictPolicy.GENERATE_UNIQUE_FILENAME, listener);
	}

	/**
	 * Copies and moves the files in the queues into the file system at given location. Conflicts are handled according
	 * to {@link ConflictPolicy}.
	 * 
	 * @param target
	 *            {@code (File)} The target location for the copies and moves
	 * @param policy
	 *            How to handle conflicts with existing files
	 * @param listener
	 *            Listener for notifying about copies and moves
	 */
	public void transferAll(File target, ConflictPolicy policy, FileOperationListener listener) {
		processEntries(copies, target, policy, new CopyAction(listener));
		processEntries(moves, target, policy, new MoveAction(listener));
		// Queues are cleared only when every transfer succeeds; an exception leaves them pending,
		// including entries already done.
		clearQueues();
	}

	private void processEntries(List<File> entries, File target, ConflictPolicy policy, FileAction action) {
		for (File file : entries) {

			// Each entry keeps its own name inside the target directory.
			File targetFile = new File(target, file.getName());

			if (file.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
				// copy/move on itself
				action.keepInPlace(file);
			} else if (!targetFile.exists() || policy == ConflictPolicy.OVERRIDE_ALL) {
				// override or simply copy
				action.transfer(file, targetFile, true);
			} else if (policy == ConflictPolicy.GENERATE_UNIQUE_FILENAME) {
				// copy with unique filename
				action.transfer(file, uniqueFileName(target.getPath(), file.getName()), false);
			}
		}
	}

	private void clearQueues() {
		copies.clear();
		moves.clear();
	}

	/**
	 * Generates a unique file for given file name in a given directory.
	 * 
	 * @param path
	 *            The directory to generate the file in
	 * @param name
	 *            The filename to generate a unique name for
	 * @return The generated unique file
	 * @throws FileOperation.FileOpException
	 *             If not able to generate a unique file
	 */
	private File uniqueFileName(String path, String name) {
		try {
			// IOException from the name search becomes a FileOpException naming the file.
			return FileUtils.uniqueFile(path, name);
		} catch (IOException e) {
			String msg = String.format(messages.generateUniqueFileErrorMsg(), name);
			throw new FileOperation.FileOpException(msg);
		}
	}

	private interface FileAction {
		/**
		 * Process a source which is in a target directory.
		 * 
		 * @param source
		 *            Source file to process
		 */
		public void keepInPlace(File source);

		/**
		 * Process a source which is not in the target directory.
		 * 
		 * @param source
		 *            Source file to process
		 * @param target
		 *            Target file of the source
		 * @param overwrite
		 *            Whether to overwrite if a file with its name exists in the target directory
		 */
		public void transfer(File source, File target, boolean overwrite);
	}

	private class CopyAction implements FileAction {

		private FileOperationListener listener;

		public CopyAction(FileOperationListener listener) {
			this.listener = listener;
		}

		@Override
		public void keepInPlace(File source) {
			// The unique name is in the source's own folder, so the copy sits beside the original.
			File dest = uniqueFileName(source.getParent(), source.getName());
			new FileCopier(source, dest, false, listener, messages).run();
		}

		@Override
		public void transfer(File source, File target, boolean overwrite) {
			new FileCopier(source, target, overwrite, listener, messages).run();
		}
	}

	private class MoveAction implements FileAction {

		private FileOperationListener listener;

		public MoveAction(FileOperationListener listener) {
			this.listener = listener;
		}

		@Override
		public void keepInPlace(File source) {
			// nothing to do
		}

		@Override
		public void transfer(File source, File target, boolean overwrite) {
			new FileMover(source, target, overwrite, listener, messages).run();
		}
	}
}
