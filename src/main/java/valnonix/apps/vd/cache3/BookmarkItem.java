/*
 * Holds a bookmark's id, title, url, stored icon name and the bitmap shown for it. New bookmarks
 * start with id -1. A missing icon is replaced by a shared default bitmap, which is decoded once
 * from the app resources when the class initializes. Only the id-taking constructor reads the
 * named icon from IconStorage; the others take the bitmap they are given or the default.
 */
package valnonix.apps.vd.cache3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.cache2.IconStorage;

public class BookmarkItem {

    private long id = -1;
    private String title;
    private String url;
    private String iconName;
    private Bitmap icon;

    private BookmarkItem(long id, String title, String url, String iconName, Bitmap icon) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.iconName = iconName;
        this.icon = icon;
    }

    public BookmarkItem(String title, String url, String iconName) {
        // Does not read the named icon from storage. It uses the default bitmap even when iconName
        // names a stored icon.
        this(-1, title, url, iconName, defaultIcon);
    }

    public BookmarkItem(String title, String url, String iconName, Bitmap icon) {
        this(-1, title, url, iconName, iconOrDefault(icon));
    }

    /**
     * Reads the stored icon by its name while constructing, so creating one of these can hit
     * storage.
     */
    public BookmarkItem(long id, String title, String url, String iconName) {
        this(id, title, url, iconName, loadIcon(iconName));
    }

    public BookmarkItem copy() {
        // Goes through the private constructor, so no icon is reloaded. The copy holds a reference
        // to the same Bitmap object rather than new pixels.
        return new BookmarkItem(id, title, url, iconName, icon);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }


    public long getId() {
        return id;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }


    private static Bitmap loadIcon(String iconName) {
        Bitmap bitmap = new IconStorage().loadIcon(iconName);

        return iconOrDefault(bitmap);
    }

    private static Bitmap iconOrDefault(Bitmap icon) {
        return icon == null ? defaultIcon : icon;
    }

    /**
     * Decoded once during class initialization from the application's resources, so
     * MyApplication.getInstance() must already return an instance when this class is first used.
     */
    private final static Bitmap defaultIcon = loadDefaultIcon();
    private static Bitmap loadDefaultIcon() {
        Resources res = MyApplication.getInstance().getResources();
        return BitmapFactory.decodeResource(res, R.drawable.ic_bookmark_default_icon);
    }
}
