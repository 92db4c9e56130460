/*
 * No-op FileOperationListener: all three callbacks do nothing, so subclasses override only the
 * events they need.
 */
package valnonix.apps.files.listener;

import java.io.File;

public class FileOperationAdapter implements FileOperationListener {
    @Override
    public void onFileProcessed(File file) {
    }

    @Override
    public void onCopy(File src, File dst) {
    }

    @Override
    public void onMove(File src, File dst) {
    }
}
