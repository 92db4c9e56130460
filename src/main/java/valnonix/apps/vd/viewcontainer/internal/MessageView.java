/*
 * Base for messages that fill a shared FrameLayout. Subclasses decide in update what to show and
 * call showCancelMessage or showSettingsMessage, which empty the container, inflate one message
 * layout into it and wire the click listener. hide empties and collapses the container. reset
 * hides the message and then lets the subclass rebuild it through update.
 */
package valnonix.apps.vd.viewcontainer.internal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import valnonix.apps.vd.R;

public abstract class MessageView {

    private LayoutInflater inflater;
    private FrameLayout container;


    public MessageView(
            LayoutInflater inflater,
            FrameLayout container) {
        this.container = container;
        this.inflater = inflater;
    }

    public abstract void update();


    protected void showCancelMessage(int textId, int buttonId, View.OnClickListener onClickListener) {
        showMessage(textId, buttonId, R.drawable.ic_button_cancel, onClickListener);
    }

    protected void showSettingsMessage(int textId, View.OnClickListener onClickListener) {
        // View.NO_ID means there is no dedicated button, so the click goes to the whole container.
        showMessage(textId, View.NO_ID, R.drawable.ic_menu_settings, onClickListener);
    }

    protected void hide() {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    /**
     * Used from click handlers, as in StorageHelper, so a dismissed message gives way to whatever
     * update now decides to show.
     */
    protected void reset() {
        hide();
        update();
    }

    private void clearAndShow() {
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
    }


    private void showMessage(
            int textId,
            int buttonId,
            int iconResId,
            View.OnClickListener onClickListener) {

        // Emptying the container first keeps exactly one inflated message in it, because inflating
        // with a parent adds to whatever is already there.
        clearAndShow();

        // With a non-null parent, inflate attaches the layout and returns the parent, so
        // messageView is the container itself and the lookups below search inside it.
        View messageView = inflater.inflate(R.layout.vc_msg, container);

        ((TextView) messageView.findViewById(R.id.msg)).setText(textId);
        ((ImageView) messageView.findViewById(R.id.cancelButton)).setImageResource(iconResId);

        // A real button id gets the listener; with View.NO_ID the container itself becomes clickable.
        if (buttonId != View.NO_ID) {
            messageView.findViewById(buttonId).setOnClickListener(onClickListener);
        } else {
            container.setOnClickListener(onClickListener);
        }
    }

}
