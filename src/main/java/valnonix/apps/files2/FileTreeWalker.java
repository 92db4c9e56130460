/*
 * Walks a file tree depth-first from a root, calling the visitor on entering a directory, on each
 * regular file, and on leaving a directory after its children. A root that does not exist is not
 * visited.
 */
package valnonix.apps.files2;

import java.io.File;

import valnonix.apps.files.traversal.FileTraversalListener;
import valnonix.apps.files.traversal.FileTraversalListener.TraversalResult;

public class FileTreeWalker implements FileOperation {

	private File root;
	private FileTraversalListener visitor;

	public FileTreeWalker(File root, FileTraversalListener visitor) {
		this.root = root;
		this.visitor = visitor;
	}

	public void walk() {
		if (root.exists()) {
			visit(root);
		}
	}

	/**
	 * Each step runs only while the result is CONTINUE. Any other result skips the remaining
	 * steps, stops visits to siblings and is returned upward, so every enclosing directory also
	 * skips its exit callback.
	 */
	private TraversalResult visit(File file) {
		TraversalResult res = TraversalResult.CONTINUE;
		boolean directory = file.isDirectory();

		if (res == TraversalResult.CONTINUE && directory) {
			res = visitor.onDirectory(file);
		}

		if (res == TraversalResult.CONTINUE && file.isFile()) {
			res = visitor.onFile(file);
		}

		if (res == TraversalResult.CONTINUE && directory) {
			res = visitChildren(file);
		}

		if (res == TraversalResult.CONTINUE && directory) {
			res = visitor.onDirectoryExit(file);
		}

		return res;
	}

	private TraversalResult visitChildren(File file) {
		TraversalResult res = TraversalResult.CONTINUE;

		// list() returns null for an unreadable directory, whose children are then not visited.
		String[] children = file.list();
		for (int i = 0; children != null && i < children.length && res == TraversalResult.CONTINUE; ++i) {
			res = visit(new File(file, children[i]));
		}

		return res;
	}
}
