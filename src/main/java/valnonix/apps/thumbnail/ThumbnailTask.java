/*
 * Loads one file's thumbnail on a background thread through the shared loader, then sets it on an
 * ImageView on the UI thread. The view is held weakly, and both steps are skipped once the view is
 * gone or the task is cancelled.
 */
package valnonix.apps.thumbnail;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.logging.Logger;

public class ThumbnailTask extends AsyncTask<Void, Void, Drawable> {
    private static final String TAG = "ThumbnailTask";
    private File file;
    /**
     * A weak reference, so a pending task does not keep a discarded view reachable.
     */
    private WeakReference<ImageView> imageViewRef;
    private ThumbnailLoader loader;
    /**
     * Set only after applyThumbnail runs. A cancelled task never reaches onPostExecute, which is
     * why isFinished also checks isCancelled.
     */
    private boolean done;
    private FileTypeDetector.FileCategory category;
    private Drawable placeholder;

    public ThumbnailTask(File file, FileTypeDetector.FileCategory category, ImageView imageView, ThumbnailLoader loader, Drawable placeholder) {
        this.file = file;
        this.category = category;
        this.imageViewRef = new WeakReference<>(imageView);
        this.loader = loader;
        this.placeholder = placeholder;
        this.done = false;
    }

    public boolean isFinished() {
        return this.done || isCancelled();
    }

    @Override
    protected Drawable doInBackground(Void... voids) {
        return loadThumbnail(voids);
    }

    @Override
    protected void onPostExecute(Drawable thumbnail) {
        applyThumbnail(thumbnail);
    }

    protected Drawable loadThumbnail(Void... voids) {
        try {
            if (isViewAttached()) {
                // get() blocks this background thread until the loader's Future completes.
                return loader.load(file, category, placeholder).get();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: no thumbnail
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Exception while extracting thumbnail: " + file, e);
        }
        return null;
    }

    protected void applyThumbnail(Drawable thumbnail) {
        // The view is checked again, because it may have been collected, or the task cancelled,
        // while the thumbnail was loading.
        if (thumbnail != null && isViewAttached()) {
            ImageView imageView = this.imageViewRef.get();
            imageView.setImageDrawable(thumbnail);
        }
        this.done = true;
    }

    private boolean isViewAttached() {
        return !isCancelled() && this.imageViewRef.get() != null;
    }
}
