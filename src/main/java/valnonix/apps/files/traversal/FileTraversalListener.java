/*
 * Callbacks for a file traversal, one per file, on entering and on leaving a directory, each
 * answering CONTINUE or STOP.
 */
package valnonix.apps.files.traversal;

import java.io.File;

public interface FileTraversalListener {
    public enum TraversalResult {
        CONTINUE,
        STOP
    }

    TraversalResult onFile(File file);
    TraversalResult onDirectory(File directory);
    TraversalResult onDirectoryExit(File directory);
}
