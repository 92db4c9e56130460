/*
 * Produces small square bitmaps for image and video files. It either decodes the file itself at a
 * reduced size or asks the MediaStore for its stored micro thumbnail. Files decoded here are
 * sampled down, or a frame is taken from the video, and then centre-cropped to a THUMB_SIZE
 * square. MediaStore lookups need the storage permission and a row whose data path equals the
 * file's absolute path. They return null when either is missing.
 */
package valnonix.apps.thumbnail;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

import valnonix.apps.device.permission.PermissionChecker;
import valnonix.apps.logging.Logger;

public class ThumbnailExtractor {
    /**
     * Edge length, in pixels, of every thumbnail that scaleToThumb makes.
     */
    private static final int THUMB_SIZE = 96;
    private static final String TAG = "ThumbnailExtractor";
    private static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private PermissionChecker permissionChecker;

    public ThumbnailExtractor(Context context) {
        this.permissionChecker = new PermissionChecker(context);
    }

    public Bitmap getImageThumbnail(File file) {
        // The first pass reads only the image size. That size sets the sample factor for the real
        // decode, and the result is then cropped to the square.
        return scaleToThumb(decodeSampled(file, readBounds(file)));
    }

    public Bitmap getVideoThumbnail(File file) {
        // Before API 27 the platform video helper supplies a micro thumbnail. From API 27 on, a
        // scaled frame is taken directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        return getThumbnailApi27(file);
    }

    public Bitmap getMediaStoreImage(ContentResolver resolver, File file) {
        int id = queryThumbnailId(resolver, file, imageUri, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA);
        if (id != -1) {
            return MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }
        return null;
    }

    public Bitmap getMediaStoreVideo(ContentResolver resolver, File file) {
        int id = queryThumbnailId(resolver, file, videoUri, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA);
        if (id != -1) {
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        }
        return null;
    }

    private Bitmap decodeSampled(File file, BitmapFactory.Options bounds) {
        // For a 4000x3000 image this gives min(41, 31) = 31. BitmapFactory rounds the factor down
        // to a power of two, 16, and decodes about 250x187. Taking the smaller ratio keeps both
        // sides at least THUMB_SIZE before the crop. A factor below 1, as for images smaller than
        // 96 px, is treated as 1.
        bounds.inSampleSize = Math.min(bounds.outWidth / THUMB_SIZE, bounds.outHeight / THUMB_SIZE);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    }

    private BitmapFactory.Options readBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels. The flag is cleared afterwards so the same options object can do the full
        // decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        return options;
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private Bitmap getThumbnailApi27(File file) {
        // The first request asks for a frame that fits in a 384x384 box, four times the thumbnail
        // edge.
        int firstTry = 4 * THUMB_SIZE;
        Bitmap frame = extractFrame(file, firstTry);
        if (frame == null) {
            return null;
        }
        if (frame.getWidth() < THUMB_SIZE || frame.getHeight() < THUMB_SIZE) {
            // getScaledFrameAtTime keeps the aspect ratio, so a wide video can come back too
            // short. If the frame is 384x64, the box grows to round(384 * 96 / 64) = 576, which
            // brings the short side to about 96.
            int secondTry = Math.round(firstTry * (((float) THUMB_SIZE) / Math.min(frame.getWidth(), frame.getHeight())));
            frame = extractFrame(file, secondTry);
        }
        return scaleToThumb(frame);
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private Bitmap extractFrame(File file, int size) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(file.getAbsolutePath());
                // -1 picks a representative frame.
                Bitmap bitmap = retriever.getScaledFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size, size);
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                return bitmap;
            } catch (Exception e) {
                Logger.warn(TAG, "Can't extract frame from: " + file);
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                return null;
            }
        } catch (Throwable th) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            throw th;
        }
    }

    /**
     * extractThumbnail centre-crops and scales to exactly THUMB_SIZE by THUMB_SIZE. Because of the
     * recycle option, callers must not use the input bitmap after this call.
     */
    private Bitmap scaleToThumb(Bitmap frame) {
        // OPTIONS_RECYCLE_INPUT lets the source bitmap be recycled after cropping and scaling.
        return ThumbnailUtils.extractThumbnail(frame, THUMB_SIZE, THUMB_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * -1 stands for both a missing permission and a missing row. Only the log message tells the
     * two apart.
     */
    private int queryThumbnailId(ContentResolver resolver, File file, Uri uri, String idColumn, String dataColumn) {
        if (this.permissionChecker.hasStoragePermission()) {
            int id = queryMediaId(resolver, file, uri, idColumn, dataColumn);
            if (id == -1) {
                Logger.warn(TAG, "Can't find MediaStore thumbnail for: " + file);
                return -1;
            }
            return id;
        }
        Logger.error(TAG, "Can't get thumbnail from MediaStore without Storage permissions");
        return -1;
    }

    private int queryMediaId(ContentResolver resolver, File file, Uri uri, String idColumn, String dataColumn) {
        Cursor cursor = null;
        try {
            // Only the ID column is fetched, and the path is passed as a bound argument to the
            // "=?" selection rather than pasted into it.
            cursor = resolver.query(uri, new String[]{idColumn},
                    dataColumn + "=?", new String[]{file.getAbsolutePath()}, null);
            if (cursor == null || cursor.getCount() == 0) {
                return -1;
            }
            // When several rows share the path, the first row's ID is used.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            // The finally block closes the cursor on both return paths and if the query throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
