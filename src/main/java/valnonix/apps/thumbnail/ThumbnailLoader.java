/*
 * Hands out thumbnails for files as Futures and caches each result in the given cache. A call
 * checks three places in turn: tasks already in progress for the file, then the cache, then a new
 * task. A new task tries the MediaStore first when the storage permission is held, and otherwise
 * decodes the file through the extractor. The result is wrapped as a circular drawable and stored
 * in the cache, with the placeholder stored instead on failure.
 */
package valnonix.apps.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import valnonix.apps.cache.DrawableCache;
import valnonix.apps.device.permission.PermissionChecker;
import valnonix.apps.files.FileTypeDetector;

public class ThumbnailLoader {
    private DrawableCache<File, Drawable> cache;
    private ContentResolver resolver;
    private Resources resources;
    private ThumbnailExtractor thumbnailExtractor;
    private PermissionChecker permissionChecker;
    /**
     * Maps each file to the task currently loading it, so that callers asking for the same file
     * get the same Future. Access goes through the synchronized methods.
     */
    private Map<File, Future<Drawable>> pending = new HashMap<>(4);

    public ThumbnailLoader(Context context, DrawableCache<File, Drawable> drawablePathIndexedCache) {
        this.resources = context.getResources();
        this.resolver = context.getContentResolver();
        this.thumbnailExtractor = new ThumbnailExtractor(context);
        this.permissionChecker = new PermissionChecker(context);
        this.cache = drawablePathIndexedCache;
    }

    public synchronized Future<Drawable> load(File file, FileTypeDetector.FileCategory category, Drawable placeholder) {
        if (this.pending.containsKey(file)) {
            return this.pending.get(file);
        } else if (this.cache.contains(file)) {
            return loadFromCache(file);
        } else {
            FutureTask<Drawable> task = createTask(file, category, placeholder);
            this.pending.put(file, task);
            // run() executes the decode on the calling thread while this method still holds the
            // lock. Other callers, for any file, wait until it finishes, and the returned task is
            // already complete.
            task.run();
            return task;
        }
    }

    private synchronized void removePending(File file) {
        this.pending.remove(file);
    }

    private Future<Drawable> loadFromCache(final File file) {
        // Wrapping the cache hit in a completed task gives callers the same Future type whether or
        // not the value was cached.
        FutureTask<Drawable> task = new FutureTask<>(new Callable<Drawable>() {
            @Override
            public Drawable call() {
                return ThumbnailLoader.this.cache.get(file);
            }
        });
        task.run();
        return task;
    }

    private FutureTask<Drawable> createTask(final File file, final FileTypeDetector.FileCategory category, final Drawable placeholder) {
        return new FutureTask<>(new Callable<Drawable>() {
            @Override
            public Drawable call() {
                Drawable extracted = ThumbnailLoader.this.decodeDrawable(file, category);
                // When decoding fails, the placeholder is cached, so later loads of the same file
                // get the placeholder from the cache without retrying. This call still returns
                // null.
                ThumbnailLoader.this.cache.put(file, extracted != null ? extracted : placeholder);
                // load() stores the task as pending before running it, so the entry is removed
                // again here, once the result is cached.
                ThumbnailLoader.this.removePending(file);
                return extracted;
            }
        });
    }

    private Drawable decodeDrawable(File file, FileTypeDetector.FileCategory category) {
        Bitmap bitmap = decodeBitmap(file, category);
        if (bitmap == null) {
            return null;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(this.resources, bitmap);
        // The bitmap is shown clipped to a circle. Where the image is not square, the circle comes
        // from the centre.
        drawable.setCircular(true);
        return drawable;
    }

    private Bitmap decodeBitmap(File file, FileTypeDetector.FileCategory category) {
        Bitmap bitmap = null;
        // MediaStore thumbnails are tried only with the storage permission. Any category other
        // than IMAGE is treated as a video.
        if (this.permissionChecker.hasStoragePermission()) {
            bitmap = category == FileTypeDetector.FileCategory.IMAGE ? this.thumbnailExtractor.getMediaStoreImage(this.resolver, file) :
                    this.thumbnailExtractor.getMediaStoreVideo(this.resolver, file);
        }
        // When the MediaStore gives nothing, or was skipped, the file itself is decoded.
        return bitmap == null ? category == FileTypeDetector.FileCategory.IMAGE ?
                this.thumbnailExtractor.getImageThumbnail(file) : this.thumbnailExtractor.getVideoThumbnail(file) : bitmap;
    }
}
