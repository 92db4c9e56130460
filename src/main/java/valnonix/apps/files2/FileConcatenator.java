/*
 * Concatenates a list of source files into one target file, appending each source's bytes in list
 * order. run checks that every source exists, that the target's folder is writable and that no
 * source is the target, then deletes or rejects an existing target according to the overwrite flag
 * before appending. With moveFirst the first source is moved to the target path and the rest are
 * appended after it; with deleteSources each source is deleted once its bytes are written.
 */
package valnonix.apps.files2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import valnonix.apps.files.messages.EmptyErrorMessages;
import valnonix.apps.files.messages.ErrorMessages;

public class FileConcatenator extends BaseFileOperation {

	private List<File> files;
	private File target;

	private boolean overwrite;
	private boolean moveFirst;
	private boolean deleteSources;

	private ErrorMessages messages;

	public FileConcatenator(List<File> files, File target, boolean overwrite, boolean moveFirst, boolean deleteSources) {
		this(files, target, overwrite, moveFirst, deleteSources, new EmptyErrorMessages());
	}

	public FileConcatenator(List<File> files, File target, boolean overwrite, boolean moveFirst, boolean deleteSources,
			ErrorMessages messages) {

		super(messages);

		this.files = files;
		this.target = target;
		this.overwrite = overwrite;
		this.moveFirst = moveFirst;
		this.deleteSources = deleteSources;
		this.messages = messages;
	}

	public void run() {
		// do nothing if there are no files or a single file is concatenated onto itself
		if (files.isEmpty() || (files.size() == 1 && files.get(0).getAbsolutePath().equals(target.getAbsolutePath()))) {
			return;
		}

		prepare();
		prepareTarget(target, overwrite);
		concatenate();
	}

	private void prepare() {
		checkSourcesExist();
		requireWritableTarget(target);
		checkTargetNotSource();
	}

	private void checkSourcesExist() {
		for (File source : files) {
			requireExists(source);
		}
	}

	/**
	 * Canonical paths catch a source that names the target through a different path, such as a
	 * relative path or a link; a failure to resolve them is reported as the generic append error.
	 */
	private void checkTargetNotSource() {
		File canonTarget;
		try {
			canonTarget = target.getCanonicalFile();
			for (File source : files) {
				File canonSource = source.getCanonicalFile();
				if (canonTarget.equals(canonSource)) {
					throw new FileOpException(messages.appendSourceContainsDestinationMsg());
				}
			}
		} catch (IOException e) {
			throw new FileOpException(messages.appendUnknownErrorMsg());
		}
	}

	private void concatenate() {
		try {
			// index starts the append loop after the first source when the move has already made
			// that source the target.
			int index = 0;

			if (moveFirst) {
				new FileMover(files.get(index++), target, overwrite, messages).run();
			}

			if (!target.exists()) {
				target.createNewFile();
			}

			FileChannel out = null;
			FileChannel in = null;
			try {
				out = new FileOutputStream(target, true).getChannel();

				for (int i = index; i < files.size(); i++) {
					in = new FileInputStream(files.get(i)).getChannel();

					// Writing at out.size(), the current end, places each source after the
					// previous one; for example, a 10-byte target and a 4-byte source fill
					// positions 10 to 13.
					out.transferFrom(in, out.size(), in.size());
					in.close();

					if (deleteSources) {
						files.get(i).delete();
					}
				}
			} finally {
				if (in != null) try {
					in.close();
				} catch (IOException e) {}
				if (out != null) try {
					out.close();
				} catch (IOException e) {}
			}
		} catch (Exception e) {
			// A failure deletes the partial target, unless it holds a moved or deleted source's data.
			if (!moveFirst && !deleteSources) {
				rollback();
			}
			throw new FileOpException(messages.appendUnknownErrorMsg());
		}
	}

	private void rollback() {
		new FileDeleter(target).run();
	}

}
