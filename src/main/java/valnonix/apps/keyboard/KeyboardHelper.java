/*
 * Shows or hides the soft keyboard for a view through the system input method service, either at
 * once or 100 ms later.
 */
package valnonix.apps.keyboard;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

    private InputMethodManager inputMethodManager;

    public KeyboardHelper(final Context context) {
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void showKeyboardDelayed(final View view) {
        // new Handler() binds to the calling thread's Looper, so call this from a thread that has
        // one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    public void hideKeyboard(final View view) {
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideKeyboardDelayed(final View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(view);
            }
        }, 100);
    }
}
