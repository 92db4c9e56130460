/*
 * Renders a WebView into a scaled-down bitmap for use as a tab thumbnail, and asks the injected
 * provider for a placeholder view of the same size. Both paths size their result from whichever of
 * the two containers is visible. In portrait the thumbnail is 75% of each side. In landscape it is
 * a square of 75% of the height, capped at the width. Capturing disables scroll bars for the draw
 * and re-enables them afterwards. A null result from either public method means a computed size
 * came out as zero.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.views.ViewProvider;

public class ScreenshotCapturer {
    private static final String LOG_TAG = "ScreenshotCapturer";

    private ViewGroup primaryContainer;
    private ViewGroup fallbackContainer;
    private ViewProvider thumbnailFactory;
    /**
     * PaintFlagsDrawFilter takes the bits to clear first and the bits to set second. So every
     * paint drawn through the capture canvas loses anti-aliasing and gains bitmap filtering.
     */
    private DrawFilter drawFilter = new PaintFlagsDrawFilter(
            Paint.ANTI_ALIAS_FLAG,
            Paint.FILTER_BITMAP_FLAG
    );

    public ScreenshotCapturer(ViewGroup primaryContainer, ViewGroup fallbackContainer, ViewProvider thumbnailFactory) {
        this.primaryContainer = primaryContainer;
        this.fallbackContainer = fallbackContainer;
        this.thumbnailFactory = thumbnailFactory;
    }

    /**
     * The provider gets the thumbnail width, height and the 0.75 scale, so the placeholder matches
     * what captureScreenshot would draw at that moment.
     */
    public View getThumbnailView() {
        ScreenshotSize screenshotSize = computeScreenshotSize();
        return screenshotSize != null ?
                thumbnailFactory.createView(
                        screenshotSize.thumbWidth, screenshotSize.thumbHeight, screenshotSize.scale) :
                null;
    }

    /**
     * The finally block re-enables both scroll bars even when drawing throws or the size is zero.
     * They are always set to enabled, not restored to whatever state they had before.
     */
    public Bitmap captureScreenshot(WebView webView) {
        try {
            hideScrollBars(webView);
            return captureWithSize(webView);
        } finally {
            restoreScrollBars(webView);
        }
    }

    private Bitmap captureWithSize(WebView webView) {
        ScreenshotSize screenshotSize = computeScreenshotSize();
        return screenshotSize != null ? drawWebView(webView, screenshotSize) : null;
    }

    private Bitmap drawWebView(WebView webView, ScreenshotSize screenshotSize) {
        Bitmap bitmap = Bitmap.createBitmap(
                screenshotSize.thumbWidth, screenshotSize.thumbHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(drawFilter);
        // The translation is applied before canvas.scale, so it must be premultiplied by the
        // scale. For example, scrollY 400 at 0.75 shifts the drawing up 300 bitmap pixels, putting
        // the visible part of the page at the bitmap origin.
        canvas.translate(
                -webView.getScrollX() * screenshotSize.scale,
                -webView.getScrollY() * screenshotSize.scale);
        canvas.scale(screenshotSize.scale, screenshotSize.scale);
        webView.draw(canvas);

        return bitmap;
    }

    private ScreenshotSize computeScreenshotSize() {
        int width;
        int height;
        int thumbWidth;
        int thumbHeight;

        ViewGroup parent = getVisibleContainer();
        int orientation = parent.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = parent.getWidth();
            height = parent.getHeight();
            thumbWidth = (int) (width * 0.75f);
            thumbHeight = (int) (height * 0.75f);
        } else {
            // Landscape uses a square thumbnail
            width = parent.getWidth();
            // Example: a 1280x720 landscape container gives 540, and min(1280, 540) keeps 540, so
            // the thumbnail is 540x540. Height is set to the width and serves only the zero check.
            int size = (int) (parent.getHeight() * 0.75f);
            size = Math.min(width, size);
            height = width;
            thumbWidth = size;
            thumbHeight = size;
        }

        // The casts truncate, so a container side of 1 pixel yields a 0 thumbnail side and is
        // rejected as well.
        if (width == 0 || height == 0 || thumbWidth == 0 || thumbHeight == 0) {
            Logger.error(LOG_TAG, "Screenshot size is 0. This shouldn't happen");
            return null;
        }

        return new ScreenshotSize(width, height, thumbWidth, thumbHeight, 0.75f);
    }

    private void restoreScrollBars(WebView webView) {
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
    }

    private void hideScrollBars(WebView webView) {
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Falls back to the primary container when neither is visible, so sizing always has a
     * container to measure.
     */
    private ViewGroup getVisibleContainer() {
        if (primaryContainer.getVisibility() == View.VISIBLE) {
            return primaryContainer;
        }
        return fallbackContainer.getVisibility() == View.VISIBLE ?
                fallbackContainer : primaryContainer;
    }

    /**
     * Only thumbWidth, thumbHeight and scale are read by this class. The width and height are
     * carried along but not used for drawing.
     */
    private static class ScreenshotSize {
        public int width;
        public int height;
        public int thumbWidth;
        public int thumbHeight;
        public float scale;

        public ScreenshotSize(int width, int height, int thumbWidth, int thumbHeight, float scale) {
            this.width = width;
            this.height = height;
            this.thumbWidth = thumbWidth;
            this.thumbHeight = thumbHeight;
            this.scale = scale;
        }
    }
}
