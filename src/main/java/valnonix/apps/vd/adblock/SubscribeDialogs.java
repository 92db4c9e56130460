/*
 * Builds two dialogs for adding filter subscriptions: an error dialog that shows a message, and a
 * form dialog with name and URL fields prefilled from its arguments. The form's OK handler is
 * replaced after the dialog is shown, so failed validation leaves the dialog open. On success it
 * subscribes through new AdBlockManager instances. It first adds the prerequisite list when both
 * of its values are non-empty, then adds the entered list, and dismisses.
 */
package valnonix.apps.vd.adblock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.dialogs.KeyboardHidingDialogBuilder;
import valnonix.apps.textinput.ErrorClearingWatcher;
import valnonix.apps.textinput.TextInputHelper;
import valnonix.apps.vd.R;

public class SubscribeDialogs {

    /**
     * OK fires onPositiveAction, and dismissing also fires onDismissAction, so pressing OK calls both.
     */
    public static AlertDialog createErrorDialog(Context context, final String msg, final DialogHelper.ActionCallbacks callbacks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.adBlockSubscribeErrorDialogTitle);
        // msg is passed as the format argument of the summary string resource.
        builder.setMessage(context.getString(R.string.adBlockSubscribeErrorDialogSummary, msg));
        builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.onPositiveAction();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callbacks.onDismissAction();
            }
        });
        return builder.create();
    }

    /**
     * requiresTitle and requiresLocation must be non-null because isEmpty is called on them. Empty
     * strings mean there is no prerequisite list.
     */
    public static AlertDialog createSubscribeDialog(final Activity activity,
                                                    String title,
                                                    String url,
                                                    final String requiresTitle,
                                                    final String requiresLocation) {
        KeyboardHidingDialogBuilder builder = new KeyboardHidingDialogBuilder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the view is handed to the builder as the dialog's
        // content.
        View v = inflater.inflate(R.layout.adblock_dialog_subscribe, null);

        final TextInputLayout nameLayout = v.findViewById(R.id.nameInputLayout);
        final TextInputLayout urlLayout = v.findViewById(R.id.urlInputLayout);
        final EditText nameField = nameLayout.findViewById(R.id.name);
        final EditText urlField = urlLayout.findViewById(R.id.url);

        nameField.setText(title);
        // Each watcher is tied to its own layout, so editing one field clears only that field's
        // error.
        nameField.addTextChangedListener(new ErrorClearingWatcher(nameLayout));
        urlField.setText(url);
        urlField.addTextChangedListener(new ErrorClearingWatcher(urlLayout));

        builder.setTitle(R.string.adBlockSubscribeDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(v);
        // Placeholder listeners make the buttons exist. The positive button's click handling is
        // replaced in onShow, and the negative button keeps the dialog's default dismiss.
        builder.setPositiveButton(
                R.string.adBlockSubscribeDialogPositiveButton,
                new DialogHelper.NoOpClickListener());
        builder.setNegativeButton(
                R.string.adBlockSubscribeDialogNegativeButton,
                new DialogHelper.NoOpClickListener());

        final AlertDialog dialog = builder.create();
        // getButton returns the buttons only once the dialog is shown, hence the override happens
        // in onShow. Setting a View listener there bypasses the automatic dismiss, so the dialog
        // closes only through di.dismiss.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both checks run before the null test, so both fields are validated in
                        // one press even when the name is missing. A null result means that field
                        // failed.
                        String name = requireName();
                        String url = requireUrl();

                        if ((name != null) && (url != null)) {
                            // The prerequisite is subscribed before the entered list. If only one
                            // of its two values is set, for example a title with an empty
                            // location, no prerequisite is added.
                            if (!requiresTitle.isEmpty() && !requiresLocation.isEmpty()) {
                                new AdBlockManager().subscribe(requiresTitle, requiresLocation);
                            }
                            new AdBlockManager().subscribe(name, url);
                            // Reached only when both fields passed, so an invalid entry keeps the
                            // dialog open for correction.
                            di.dismiss();
                        }
                    }

                    private String requireName() {
                        return TextInputHelper.requireText(activity, nameField, nameLayout, R.string.adBlockSubscribeDialogNoNameMsg);
                    }

                    private String requireUrl() {
                        return TextInputHelper.requireText(activity, urlField, urlLayout, R.string.adBlockSubscribeDialogNoAddressMsg);
                    }
                });
            }
        });

        return dialog;
    }
}
