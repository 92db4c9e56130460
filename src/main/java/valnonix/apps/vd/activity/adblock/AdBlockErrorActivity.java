/*
 * Shows an error dialog for an adblock filter failure and closes itself when the dialog is
 * dismissed. createIntent stores the error intent's action in its own extra and copies all of the
 * error intent's extras, so onCreate can read both the action and the filter name from this
 * activity's intent. A dialog is shown only for actions that AdblockIntents reports as parsing
 * errors. Any other action is logged and the activity finishes at once without showing anything.
 */
package valnonix.apps.vd.activity.adblock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.SubscribeDialogs;
import valnonix.apps.vd.adblock.broadcast.AdblockIntents;

/** Activity that shows a dialog for adblock error messages. */
public class AdBlockErrorActivity extends Activity {
    private static final String LOG_TAG = AdBlockErrorActivity.class.getSimpleName();

    public static Intent createIntent(Context context, Intent errorIntent) {
        Intent intent = new Intent(context, AdBlockErrorActivity.class);
        intent.putExtra(
            "ADBLOCK_ERROR_ACTIVITY_ERROR_MSG_PARAM",
            AdblockIntents.getAction(errorIntent));
        // Copying the error extras lets onCreate find the filter name with
        // AdblockIntents.getFilterNameParam on this activity's own intent.
        intent.putExtras(errorIntent.getExtras());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isKnownErrorMessage()) {
            SubscribeDialogs.createErrorDialog(
                this,
                AdblockIntents.getFilterNameParam(getIntent()),
                new ErrorDialogListener())
                .show();
        } else {
            Logger.error(LOG_TAG, "Unknown adblock error message: " + getErrorMessage());
            // With no dialog there is nothing to dismiss, so the activity must finish here or it
            // would stay open with no content.
            finish();
        }
    }

    private boolean isKnownErrorMessage() {
        return AdblockIntents.isParsingErrorAction(getErrorMessage());
    }

    private String getErrorMessage() {
        Bundle extras = getIntent().getExtras();
        // Falls back to an empty string when there are no extras or no message key, so callers
        // never get null.
        return extras != null ? extras.getString("ADBLOCK_ERROR_ACTIVITY_ERROR_MSG_PARAM", "") : "";
    }

    /**
     * Only the dismiss action closes the activity. All other dialog callbacks do nothing, inherited
     * from the no-op base.
     */
    private class ErrorDialogListener extends DialogHelper.NoOpActionCallbacks {
        @Override
        public void onDismissAction() {
            finish();
        }
    }
}
