/*
 * FileTraversalListener that returns CONTINUE from all three callbacks, so it never asks a
 * traversal to stop; subclasses can override single callbacks.
 */
package valnonix.apps.files.traversal;

import java.io.File;

public class ContinueFileTraversal implements FileTraversalListener {

    @Override
    public TraversalResult onFile(File file) {
        return TraversalResult.CONTINUE;
    }

    @Override
    public TraversalResult onDirectory(File directory) {
        return TraversalResult.CONTINUE;
    }

    @Override
    public TraversalResult onDirectoryExit(File directory) {
        return TraversalResult.CONTINUE;
    }

}
