/*
 * Common type for file operations, holding their unchecked FileOpException.
 */
package valnonix.apps.files2;

public interface FileOperation {

	static class FileOpException extends RuntimeException {
		public FileOpException(String message) {
			super(message);
		}
	}

}
