/*
 * An EditText that keeps its own record of the text watchers added to it, so that its text can be
 * replaced without notifying them. The overridden add and remove methods keep that list in step
 * with the watchers held by the base class. setTextSilent removes every tracked watcher, sets the
 * text, then adds them back in list order.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.a.uri.UrlUtils;

public class UrlEdit extends AppCompatEditText {

    /**
     * A watcher added twice is listed twice, and each remove call drops only one occurrence,
     * matching the base class.
     */
    private List<TextWatcher> watchers = new ArrayList<>();

    public UrlEdit(Context context) {
        super(context);
    }

    public UrlEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        watchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        watchers.remove(watcher);
        super.removeTextChangedListener(watcher);
    }

    public void setTextSilent(CharSequence text) {
        detachWatchers();
        // No tracked watcher sees the before, on or after text-change calls for this update.
        super.setText(text);
        reattachWatchers();
    }

    public void setUrlSilent(CharSequence text) {
        // Trailing slashes are always stripped; the scheme only for http and https urls
        String url = UrlUtils.stripTrailingSlashes(text.toString());
        setTextSilent(UrlUtils.isHttpOrHttps(url) ? UrlUtils.stripScheme(url) : url);
    }

    private void reattachWatchers() {
        // Calls super directly, because the overrides would modify the list being iterated and
        // throw ConcurrentModificationException.
        for (TextWatcher watcher : watchers)
            super.addTextChangedListener(watcher);
    }

    private void detachWatchers() {
        for (TextWatcher watcher : watchers)
            super.removeTextChangedListener(watcher);
    }
}
