/*
 * Deletes a file or directory tree depth-first, emptying each directory before deleting it, and
 * reports every entry to a listener before deleting that entry.
 */
package valnonix.apps.files2;

import java.io.File;
import java.io.IOException;

import valnonix.apps.files.listener.FileOperationAdapter;
import valnonix.apps.files.listener.FileOperationListener;

public class FileDeleter implements FileOperation {

	private File target;
	private FileOperationListener listener;

	public FileDeleter(String target) {
		this(new File(target), new FileOperationAdapter());
	}

	public FileDeleter(File target) {
		this(target, new FileOperationAdapter());
	}

	public FileDeleter(File target, FileOperationListener listener) {
		this.target = target;
		this.listener = listener;
	}

	public void run() {
		deleteRecursive(target);
	}

	private void deleteRecursive(File fileOrDirectory) {
		// A link to a directory is deleted itself; what it points to, maybe outside the tree, stays.
		if (fileOrDirectory.isDirectory() && !isLink(fileOrDirectory)) {
			File[] children = fileOrDirectory.listFiles();
			// A directory that cannot be listed is left in place, along with its contents, and is
			// not reported.
			if (children == null) {
				return;
			}
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		listener.onFileProcessed(fileOrDirectory);
		fileOrDirectory.delete();
	}

	private static boolean isLink(File file) {
		try {
			// Rebuilds the path from the canonical parent and the name, and only a link resolves
			// elsewhere; for example, /a/b pointing to /x resolves to /x, not /a/b.
			File inParent = new File(file.getAbsoluteFile().getParentFile().getCanonicalFile(), file.getName());
			return !inParent.getCanonicalFile().equals(inParent);
		} catch (IOException e) {
			return false;
		}
	}

}
