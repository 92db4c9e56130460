/*
 * Shows the new-app dialog once, and only after NewAppChecker has stored a link. The shown flag is
 * saved right after show(), so later calls return early even if the user dismisses the dialog
 * without choosing. The caller's listener handles the button clicks and then receives onShown.
 */
package valnonix.apps.newapp;

import android.content.Context;
import android.content.DialogInterface;

import valnonix.apps.common.AppResources.DialogStrings;
import valnonix.apps.dialogs.DialogHelper;

public class NewAppDialog {

    public interface DialogListener extends DialogInterface.OnClickListener {
        void onShown();
    }

    public static void show(Context context, NewAppChecker checker, DialogListener onClickListener) {
        if (!checker.hasNewApp()) {
            return;
        }
        if(checker.isDialogShown()) {
            return;
        }

        DialogHelper.createResourceDialog(context, -1,
                DialogStrings.newAppVersionDialogTitle,
                DialogStrings.newAppVersionDialogSummary,
                DialogStrings.newAppVersionDialogPositiveButton,
                DialogStrings.newAppVersionDialogNegativeButton,
                onClickListener).show();

        checker.markDialogShown();
        onClickListener.onShown();
    }
}
