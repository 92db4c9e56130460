/*
 * AlertDialog builder for an Activity that can hide the soft keyboard when its dialog closes. The
 * constructor installs its own DismissHandler on the parent builder. setOnDismissListener is
 * overridden to store the caller's listener instead of replacing that handler. On dismiss, the
 * handler hides the keyboard if the flag is set, then forwards to the stored listener.
 */
package valnonix.apps.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.support.v7.app.AlertDialog.Builder;

import valnonix.apps.keyboard.KeyboardHelper;

public class KeyboardHidingDialogBuilder extends Builder {
    private Activity activity;
    private boolean hideKeyboardOnDismiss = false;
    private OnDismissListener dismissListener;

    public KeyboardHidingDialogBuilder(Activity activity) {
        super(activity);
        this.activity = activity;
        // Calls super directly because the overridden setter below only stores a field.
        super.setOnDismissListener(new DismissHandler());
    }

    public Builder setHideKeyboardOnDismiss(boolean hideKeyboardOnDismiss) {
        this.hideKeyboardOnDismiss = hideKeyboardOnDismiss;
        return this;
    }

    @Override
    public Builder setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    private class DismissHandler implements OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Keyboard hiding happens only when setHideKeyboardOnDismiss(true) was called before the
            // dialog was dismissed.
            if (hideKeyboardOnDismiss) {
                new KeyboardHelper(activity).hideKeyboardDelayed(activity.getWindow().getDecorView());
            }
            if (dismissListener != null) dismissListener.onDismiss(dialog);
        }
    }
}
