/*
 * Builds two modal dialogs: one that creates a folder under a given parent path, and one that
 * renames a file through a caller-supplied renamer. Both inflate a layout whose text field sits
 * inside a TextInputLayout, and both attach a watcher that clears the field's error when the user
 * edits. The working positive-button handler is attached in an OnShowListener and replaces the
 * builder's placeholder, because the dialog's buttons only exist once it is shown. With that
 * handler, a bad name can leave the dialog open instead of having it close automatically. Callers
 * get the dialog back unshown and must call show themselves.
 */
package valnonix.apps.vd.viewcontainer.internal.filedialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.dialogs.KeyboardHidingDialogBuilder;
import valnonix.apps.files.FileUtils;
import valnonix.apps.textinput.ErrorClearingWatcher;
import valnonix.apps.textinput.TextInputHelper;
import valnonix.apps.vd.R;
import valnonix.apps.vd.exception.AppException;

public class FileDialogs {
    /**
     * Performs the rename for createRenameDialog. A thrown AppException's message is shown under
     * the name field and the dialog stays open. An IOException shows a toast and closes the
     * dialog.
     */
    public interface FileRenamer {
        void rename(String name, File source) throws AppException, IOException;
    }

    /**
     * The folder is created here with File.mkdir inside parentPath. The callbacks get
     * onPositiveAction only after a successful create, and onNegativeAction when Cancel is
     * pressed.
     */
    public static AlertDialog createFolderDialog(final Activity activity, final String parentPath,
            final DialogHelper.ActionCallbacks callbacks) {
        KeyboardHidingDialogBuilder builder = new KeyboardHidingDialogBuilder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_create_folder, null);
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.nameInputLayout);
        final EditText nameEdit = (EditText) inputLayout.findViewById(R.id.name);
        // Removes the error set on the layout once the user types again, so a stale message does
        // not linger.
        nameEdit.addTextChangedListener(new ErrorClearingWatcher(inputLayout));

        builder.setTitle(R.string.createFolderDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(view);
        // The placeholder listener only makes the builder create the button. A real listener
        // passed here would be followed by automatic dismissal, so the empty-name case could not
        // keep the dialog open.
        builder.setPositiveButton(R.string.createButton, new DialogHelper.NoOpClickListener());
        builder.setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.onNegativeAction();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // getButton only returns the button after the dialog is shown, which is why the
                // handler is installed inside onShow.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null result means the name was empty, and returning without dismissing
                        // keeps the dialog open for another try.
                        String name = TextInputHelper.requireText(activity, nameEdit, inputLayout, R.string.createFolderNoNameError);
                        if (name == null) {
                            // Empty name
                            return;
                        }

                        // mkdir returns false if the folder already exists, the parent is missing
                        // or the create fails. All of these give the same toast, and onPositiveAction
                        // is not called.
                        if (!new File(parentPath, name).mkdir()) {
                            Toast.makeText(activity, R.string.createFolderUnknownError, Toast.LENGTH_SHORT).show();
                            dialogInterface.dismiss();
                        }
                        else {
                            callbacks.onPositiveAction();
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * This dialog does not check the name itself. The renamer decides what is valid by throwing
     * AppException, whose message then appears under the field.
     */
    public static AlertDialog createRenameDialog(final Activity activity, final File file, final FileRenamer renamer) {
        KeyboardHidingDialogBuilder builder = new KeyboardHidingDialogBuilder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rename, null);
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.nameInputLayout);
        final EditText nameEdit = (EditText) inputLayout.findViewById(R.id.name);
        nameEdit.addTextChangedListener(new ErrorClearingWatcher(inputLayout));
        // For a regular file the field starts with just its extension; folders start empty.
        prefillName(nameEdit, file);

        builder.setTitle(R.string.renameDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(view);
        builder.setPositiveButton(R.string.renameButton, new DialogHelper.NoOpClickListener());
        // Cancel only dismisses; unlike the folder dialog, no callback is reported.
        builder.setNegativeButton(R.string.cancelButton, new DialogHelper.NoOpClickListener());

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The raw field text is passed on untrimmed. The dialog is dismissed
                            // only when rename returns normally.
                            renamer.rename(nameEdit.getText().toString(), file);
                            dialogInterface.dismiss();
                        }
                        catch (AppException e) {
                            // The dialog is left open so the user can correct the name and press
                            // Rename again.
                            inputLayout.setError(e.getMessage());
                        }
                        catch (IOException e) {
                            Toast.makeText(activity, R.string.renameUnknownError, Toast.LENGTH_SHORT).show();
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Given "photo.jpg", the field is set to ".jpg" so only the base name needs typing. A file
     * without an extension gets empty text, and a directory leaves the field as inflated.
     */
    private static void prefillName(EditText nameEdit, File source) {
        if (source.isDirectory()) {
            return;
        }

        String fileName = source.getName();
        String prefill = FileUtils.hasExtension(fileName) ? "." + FileUtils.getExtension(fileName) : "";
        nameEdit.setText(prefill);
    }
}
