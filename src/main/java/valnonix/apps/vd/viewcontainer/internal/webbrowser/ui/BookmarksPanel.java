/*
 * Shows saved bookmarks as rows in a table inside a container taken from the activity's layout,
 * and lets the user open, add and remove them. The container is looked up lazily on the first
 * toggle or hide, which also wires the add controls and builds the list. After that, each change
 * to the bookmark store (add, remove, new icon) rebuilds the whole table from the DAO. Opening a
 * bookmark loads it in the browser's current tab, or launches the video app for the tutorial URL,
 * and then closes the panel.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import valnonix.apps.keyboard.KeyboardHelper;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.BookmarkDao;
import valnonix.apps.vd.helpers.IntentLauncher;
import valnonix.apps.vd.helpers.YoutubeTutorial;
import valnonix.apps.vd.cache3.BookmarkItem;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public class BookmarksPanel {

    private TabManager browser;
    private Activity activity;
    /**
     * Null until ensureInitialized runs; isVisible and refreshList treat null as "not built yet".
     */
    private ViewGroup container;
    private TableLayout table;


    public BookmarksPanel(Activity activity, TabManager browser) {
        this.activity = activity;
        this.browser = browser;
    }

    /**
     * Stores a new icon only for a URL that is already bookmarked; other URLs are ignored. If the
     * panel has never been shown, the rebuild is skipped because table is still null.
     */
    public void updateThumbnail(String url, Bitmap icon) {
        BookmarkDao dao = DaoProvider.getBookmarkDao();

        BookmarkItem item = dao.find(url);

        if (item == null) {
            return;
        }

        dao.updateIcon(item.getId(), icon);
        refreshList();
    }

    public boolean isVisible() {
        // Reports false before the first toggle or hide, without creating the views.
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public void toggleVisibility() {
        // Must run first so that container is not null on the first call.
        ensureInitialized();
        container.setVisibility(container.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    public void hide() {
        ensureInitialized();
        container.setVisibility(View.GONE);
    }

    private void ensureInitialized() {
        if (container == null) {
            // Runs once per panel; the activity's layout must contain the container and these
            // child views.
            container = (ViewGroup) activity.findViewById(R.id.bookmarksContainer);
            table = (TableLayout) container.findViewById(R.id.bookmarksTable);
            // One listener is shared by the add button and its label, so tapping either one
            // bookmarks the current page.
            BookmarkAddListener addListener = new BookmarkAddListener();
            container.findViewById(R.id.addButton).setOnClickListener(addListener);
            container.findViewById(R.id.addText).setOnClickListener(addListener);
            refreshList();
        }
    }

    /**
     * Rebuilds from scratch: every row is dropped, and one row is inflated for each stored
     * bookmark in the order the DAO returns them. With no bookmarks the table is left empty.
     */
    private void refreshList() {
        if (table == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        List<BookmarkItem> items = DaoProvider.getBookmarkDao().getAll();
        clearTable();

        for (BookmarkItem item : items) {
            // Inflated without a parent; addView below attaches the row to the table.
            TableRow row = (TableRow) inflater.inflate(R.layout.browser_vc_bookmark_list_item, null);

            setIcon(row, item);
            setFilename(row, item);
            bindOpenListener(row, item);
            bindRemoveListener(row, item);

            table.addView(row);
        }
        table.requestLayout();
    }

    private void setIcon(TableRow row, BookmarkItem item) {
        ImageView imageView = (ImageView) row.findViewById(R.id.icon);
        imageView.setImageBitmap(item.getIcon());
    }

    private void setFilename(TableRow row, BookmarkItem item) {
        TextView textView = (TextView) row.findViewById(R.id.filename);
        textView.setText(item.getTitle());
    }

    /**
     * The icon and the title both open the bookmark; the remove button is bound separately.
     */
    private void bindOpenListener(TableRow row, BookmarkItem item) {
        BookmarkOpenListener listener = new BookmarkOpenListener(item);

        row.findViewById(R.id.icon).setOnClickListener(listener);
        row.findViewById(R.id.filename).setOnClickListener(listener);
    }

    private void bindRemoveListener(TableRow row, BookmarkItem item) {
        View view = row.findViewById(R.id.removeButton);
        view.setOnClickListener(new BookmarkRemoveListener(item));
    }

    private void clearTable() {
        if (table != null) {
            table.removeAllViews();
        }
    }

    private class BookmarkOpenListener implements View.OnClickListener {

        private BookmarkItem bookmark;

        public BookmarkOpenListener(BookmarkItem bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        public void onClick(View v) {
            // The tutorial URL opens the video app
            // instead of the browser.
            if (YoutubeTutorial.isTutorialUrl(bookmark.getUrl())) {
                IntentLauncher.openVideoApp(activity);
            } else {
                browser.loadUrlInCurrentTab(bookmark.getUrl());
            }
            // The panel and the keyboard are closed in both branches.
            hide();
            new KeyboardHelper(activity).hideKeyboard(v);
        }
    }

    private class BookmarkAddListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String title = browser.getCurrentTitle();
            String url = browser.getCurrentUrl();

            // A page with an empty title is saved under the value UrlUtils.getHost gives for its
            // URL.
            if (title.length() <= 0) {
                title = UrlUtils.getHost(url);
            }

            // The icon name is the URL's hash, so the same URL always gets the same name; different
            // URLs can also collide.
            String iconName = Integer.toString(url.hashCode());

            // iconName can begin with a minus sign because String.hashCode can be negative; for
            // example, Integer.toString(-5) gives "-5". The bookmark is stored and the table is
            // rebuilt so that the new row shows at once.
            BookmarkItem item = new BookmarkItem(title, url, iconName);
            DaoProvider.getBookmarkDao().add(item);
            refreshList();
        }
    }

    private class BookmarkRemoveListener implements View.OnClickListener {

        private BookmarkItem bookmark;

        public BookmarkRemoveListener(BookmarkItem bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        public void onClick(View v) {
            // Removes the bookmark captured when this row was built, then rebuilds the table so
            // the row disappears.
            DaoProvider.getBookmarkDao().remove(bookmark);
            refreshList();
        }
    }
}
