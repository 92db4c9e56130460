package valnonix.apps.files.queue;

import java.io.File;
import java.util.List;

import valnonix.apps.files.listener.FileOperationListener;

/**
 * Holds a pending batch of copies or moves until transferTo places them in a target directory.
 */
public interface FileQueue {

	/**
	 * Adds given files to the copy queue.
	 * 
	 * @param files
	 *            {@code (List<File>)} List of files
	 */
	public void queueCopies(List<File> files);

	/**
	 * Adds given files to the move queue.
	 */
	public void queueMoves(List<File> files);

	public boolean isEmpty();

	/**
	 * Copies and moves the files in the queues into the file system at given location. Options are handled
	 * depending to the context.
	 * 
	 * @param target
	 *            {@code (File)} The target location for the copies and moves
	 * @param listener
	 *            Listener for notifying about copies and moves
	 */
	public void transferTo(File target, FileOperationListener listener);

}
