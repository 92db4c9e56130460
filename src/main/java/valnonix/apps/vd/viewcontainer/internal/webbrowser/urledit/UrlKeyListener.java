package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.keyboard.KeyboardHelper;
import valnonix.apps.vd.application.MyApplication;

/**
 * Passes an EditText's text to listeners when Enter is pressed. The view must be an EditText, or
 * the cast fails.
 */
public class UrlKeyListener implements View.OnKeyListener {

    private List<OnUrlEnteredListener> listeners = new ArrayList<>();

    public interface OnUrlEnteredListener {
        void onUrlEntered(String url);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {

            // Pass the url stored in edit to the listeners
            notifyListeners(((EditText)v).getText().toString());

            // Hide the keyboard; the event is consumed
            KeyboardHelper keyboard = new KeyboardHelper(MyApplication.getInstance());
            keyboard.hideKeyboard(v);

            return true;
        }

        // Propagate other keys as normal
        return false;
    }

    /**
     * Listeners are called in the order they were added. A listener added twice is notified twice.
     */
    public void addListener(OnUrlEnteredListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(String url) {
        for (OnUrlEnteredListener listener : listeners)
            listener.onUrlEntered(url);
    }

}
