/*
 * Builds support-library AlertDialogs from string resource ids or plain strings. The resource-id
 * variants resolve their texts through Context.getString and delegate, so createResourceDialog
 * ends in createTextDialogWithCancel and createConfirmDialogWithMessageId ends in
 * createConfirmDialog. Titles and icons go through applyTitleAndIcon. Buttons the caller doesn't
 * handle get a NoOpClickListener, so clicking them only closes the dialog.
 */
package valnonix.apps.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;

import valnonix.apps.common.AppResources.DialogStrings;

public class DialogHelper {
    /**
     * Callback set for positive, negative, neutral and dismiss outcomes; NoOpActionCallbacks below
     * lets an implementer override only the ones it needs.
     */
    public interface ActionCallbacks {
        void onPositiveAction();
        void onNegativeAction();
        void onNeutralAction();
        void onDismissAction();
    }
    
    public static class NoOpActionCallbacks implements ActionCallbacks {
        @Override
        public void onPositiveAction() {}

        @Override
        public void onNegativeAction() {}

        @Override
        public void onNeutralAction() {}

        @Override
        public void onDismissAction() {}
    }

    /**
     * Passes -1 as the icon id, which applyTitleAndIcon treats as no icon.
     */
    public static void applyTitle(Builder builder, String title) {
        applyTitleAndIcon(builder, title, -1);
    }
    
    /**
     * The icon is set only together with a title: a null title skips both, even when iconId is a
     * real resource, and -1 skips just the icon.
     */
    public static void applyTitleAndIcon(Builder builder, String title, int iconId) {
        if (title != null) {
            builder.setTitle(title);

            if (iconId != -1) {
                builder.setIcon(iconId);
            }
        }
    }
    
    /**
     * Used for buttons that need no action of their own; the click still closes the dialog.
     */
    public static class NoOpClickListener implements OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {}
    }
    
    /**
     * The title id is resolved to a String here, while the message id goes to setMessage as a
     * resource id; there is no negative button.
     */
    public static AlertDialog createOkDialog(Context context, int titleId, int messageId, OnClickListener okClickListener) {
        Builder builder = new AlertDialog.Builder(context);
        applyTitle(builder, context.getString(titleId));
        builder.setMessage(messageId);
        builder.setPositiveButton(DialogStrings.okButton, okClickListener);
        return builder.create();
    }
    
    /**
     * Message only, with no title and a single OK button that does nothing beyond closing.
     */
    public static AlertDialog createMessageDialog(Context context, int messageId) {
        Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        builder.setPositiveButton(DialogStrings.okButton, new NoOpClickListener());
        return builder.create();
    }
    
    /**
     * Same as createResourceDialogWithCancel, with a no-op negative button.
     */
    public static AlertDialog createResourceDialog(Context context, int iconId, int titleId, int messageId,
                                                   int yesTextId, int noTextId, OnClickListener yesClickListener) {
        return createResourceDialogWithCancel(context, iconId, titleId, messageId, yesTextId, noTextId, yesClickListener, new NoOpClickListener());
    }
    
    public static AlertDialog createResourceDialogWithCancel(Context context, int iconId, int titleId, int messageId,
                                                             int yesTextId, int noTextId, OnClickListener yesClickListener,
                                                             OnClickListener noClickListener) {
        // All four ids are resolved before the builder exists, so an unknown id throws
        // Resources.NotFoundException before any dialog is built.
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        String yesText = context.getString(yesTextId);
        String noText = context.getString(noTextId);

        return createTextDialogWithCancel(context, iconId, title, message, yesText, noText, yesClickListener, noClickListener);
    }
    
    public static AlertDialog createTextDialogWithCancel(Context context, int iconId, String title, String message,
                                                         String yesText, String noText, OnClickListener yesClickListener,
                                                         OnClickListener noClickListener) {
        Builder builder = new AlertDialog.Builder(context);
        applyTitleAndIcon(builder, title, iconId);
        builder.setMessage(message);
        builder.setPositiveButton(yesText, yesClickListener);
        builder.setNegativeButton(noText, noClickListener);
        return builder.create();
    }
    
    /**
     * The title always comes from the confirm dialog string.
     */
    public static AlertDialog createConfirmDialogWithMessageId(Context context, int messageId, int yesTextId, OnClickListener clickListener) {
        return createConfirmDialog(context, context.getString(messageId), yesTextId, clickListener);
    }
    
    /**
     * The positive label is a resource id from the caller, while the negative button uses
     * DialogStrings.noButton and only closes the dialog.
     */
    public static AlertDialog createConfirmDialog(Context context, String message, int yesTextId, OnClickListener yesClickListener) {
        Builder builder = new AlertDialog.Builder(context);
        applyTitle(builder, context.getString(DialogStrings.confirmDialogTitle));
        builder.setMessage(message);
        builder.setPositiveButton(yesTextId, yesClickListener);
        builder.setNegativeButton(DialogStrings.noButton, new NoOpClickListener());
        return builder.create();
    }
}
