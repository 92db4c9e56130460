/*
 * Declares a contract that routes an activity result, given its intent and request code, to a
 * callback that receives the result code and intent.
 */
package valnonix.apps.ui.util.callback;

import android.content.Intent;

public interface ActivityResultRouter {
    void dispatch(Intent intent, int requestCode, ResultCallback resultCallback);

    public interface ResultCallback {
        void onResult(int resultCode, Intent intent);
    }
}
