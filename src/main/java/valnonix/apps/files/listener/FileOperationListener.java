/*
 * Callback contract for file-processed, copy and move events, each receiving the files involved.
 */
package valnonix.apps.files.listener;

import java.io.File;

public interface FileOperationListener {
    void onFileProcessed(File file);
    void onCopy(File src, File dst);
    void onMove(File src, File dst);
}
