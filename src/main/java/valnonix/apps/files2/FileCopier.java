/*
 * Copies one file or a whole directory tree to a target path, doing nothing when both name the
 * same absolute path. It checks that the source exists and the target's folder is writable,
 * deletes or rejects an existing target according to the overwrite flag, then copies. The listener
 * gets onCopy for each regular file just before its bytes are written, and any failure in a file
 * copy is rethrown as a FileOpException with the generic message.
 */
package valnonix.apps.files2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import valnonix.apps.files.listener.FileOperationListener;
import valnonix.apps.files.messages.ErrorMessages;

public class FileCopier extends BaseFileOperation {

	private File source;
	private File target;

	private boolean overwrite;

	private FileOperationListener listener;

	private ErrorMessages messages;

	public FileCopier(File source, File target, boolean overwrite, FileOperationListener listener, ErrorMessages messages) {
		super(messages);
		this.source = source;
		this.target = target;
		this.overwrite = overwrite;
		this.listener = listener;
		this.messages = messages;
	}

	public void run() {
		// do nothing if copying file onto itself
		if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
			return;
		}

		prepare();
		prepareTarget(target, overwrite);
		copyContents();

	}

	private void prepare() {
		requireExists(source);
		requireWritableTarget(target);
	}

	private void copyContents() {
		if (source.isDirectory()) {
			copyRecursive(source, target);
		} else {
			copyFile(source, target);
		}
	}

	/**
	 * Directories are recreated with mkdir one level at a time as the recursion descends, and
	 * their entries are copied under the same names.
	 */
	private void copyRecursive(File source, File target) {
		if (source.isDirectory()) {
			if (!target.exists()) {
				target.mkdir();
			}
			for (String f : source.list()) {
				File s = new File(source, f);
				File t = new File(target, f);
				copyRecursive(s, t);
			}
		} else {
			copyFile(source, target);
		}
	}

	private void copyFile(File source, File target) {
		try {
			if (!target.exists()) {
				target.createNewFile();
			}
			FileChannel in = null;
			FileChannel out = null;
			try {
				in = new FileInputStream(source).getChannel();
				// The output stream is opened without append, which truncates the target, so the
				// copy fills it from position 0.
				out = new FileOutputStream(target).getChannel();
				listener.onCopy(source, target);
				out.transferFrom(in, 0, in.size());
			} finally {
				if (in != null) try {
					in.close();
				} catch (IOException e) {}
				if (out != null) try {
					out.close();
				} catch (IOException e) {}
			}
		} catch (Exception e) {
			throw new FileOpException(messages.unknownFileErrorMsg());
		}
	}

}
