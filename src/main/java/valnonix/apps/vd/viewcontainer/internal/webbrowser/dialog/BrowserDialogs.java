/*
 * Builds the dialogs a web view shows: HTTP authentication and geolocation prompts that answer a
 * WebView handler or callback, and item lists for long-pressed links, images, email addresses and
 * phone numbers. Each public show method assembles an AlertDialog and returns it without
 * displaying it, so the caller must call show() itself. For each item list, a private options
 * method supplies the labels and a private listener subclass maps the tapped index to an action,
 * so the label order and that listener's switch cases must stay in step. Every listener extends
 * ClipboardClickListener, which holds the Activity used for the clipboard, download dialogs and
 * intents.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.dialogs.KeyboardHidingDialogBuilder;
import valnonix.apps.intent.IntentHelper;
import valnonix.apps.a.uri.MailtoUtils;
import valnonix.apps.a.uri.TelUtils;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.helpers.DownloadDialogs;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;

public class BrowserDialogs {

    /**
     * Takes the username and password fields from the browser_vc_http_auth layout. The positive
     * button hands both typed values to handler.proceed and the negative button calls
     * handler.cancel, so the WebView request waits until one of the buttons is pressed.
     */
    public static AlertDialog showHttpAuthDialog(Activity activity, String url, String realm, final HttpAuthHandler handler) {
        KeyboardHidingDialogBuilder builder = new KeyboardHidingDialogBuilder(activity);
        View customView = activity.getLayoutInflater().inflate(R.layout.browser_vc_http_auth, null);
        // Both fields are final so the anonymous button listeners below can read them when they
        // run.
        final EditText usernameField = (EditText) customView.findViewById(R.id.username);
        final EditText passwordField = (EditText) customView.findViewById(R.id.password);
        builder.setTitle(R.string.browserViewContainerHttpAuthDialogTitle);
        builder.setMessage(httpAuthMessage(activity, url, realm));
        // The keyboard is hidden when this dialog is dismissed, which the builder handles on the
        // caller's behalf.
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(customView);
        builder.setPositiveButton(R.string.browserViewContainerHttpAuthDialogPositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read when the button is pressed, not when the dialog is built, so
                // whatever the user typed last is sent; empty fields arrive as empty strings.
                handler.proceed(usernameField.getText().toString(), passwordField.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.browserViewContainerHttpAuthDialogNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Unlike the auth dialog, this one only needs a Context and sets no title; the summary text
     * alone names the requesting origin.
     */
    public static AlertDialog showGeolocationDialog(Context context, final String origin, final GeolocationPermissions.Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(geolocationMessage(context, origin));
        builder.setPositiveButton(R.string.browserViewContainerGeolocationDialogPositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Grants location access to origin. The final true asks WebView to retain the
                // decision beyond the current page instead of asking again on every load.
                callback.invoke(origin, true, true);
            }
        });
        builder.setNegativeButton(R.string.browserViewContainerGeolocationDialogNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Denies access, and the decision is also retained, so a refusal sticks as firmly
                // as a grant does.
                callback.invoke(origin, false, true);
            }
        });

        return builder.create();
    }

    /**
     * The caller passes the full url here as host. It is formatted together with realm into the
     * summary resource, which must take these two arguments in this order.
     */
    private static String httpAuthMessage(Context context, String host, String realm) {
        return context.getString(R.string.browserViewContainerHttpAuthDialogSummary, host, realm);
    }

    private static String geolocationMessage(Context context, String origin) {
        // The scheme is stripped first and trailing slashes second, so the summary shows the
        // origin without its scheme prefix or a closing slash.
        return context.getString(R.string.browserViewContainerGeolocationDialogSummary, UrlUtils.stripTrailingSlashes(UrlUtils.stripScheme(origin)));
    }

    /**
     * The title shows the link target. The item list depends on url through isMediaFile, so it
     * holds either five or six entries.
     */
    public static AlertDialog showLinkDialog(Activity activity, TabManager tabManager, String linkText, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(url);
        builder.setItems(linkOptions(activity, url), new LinkActionListener(activity, tabManager, linkText, url));
        return builder.create();
    }

    /**
     * imageUrl is the picture's own address and url is where the surrounding link points. The
     * title shows the link target, and the list holds eight or nine entries depending on whether
     * url looks like a media file.
     */
    public static AlertDialog showImageLinkDialog(Activity activity, TabManager tabManager, String imageUrl, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(url);
        builder.setItems(imageLinkOptions(activity, url), new ImageLinkActionListener(activity, tabManager, imageUrl, url));
        return builder.create();
    }

    /**
     * The title comes from linkText, while url is the image address that every action in the list
     * uses. The list always has five entries.
     */
    public static AlertDialog showImageDialog(Activity activity, TabManager tabManager, String linkText, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(linkText);
        builder.setItems(imageOptions(activity), new ImageActionListener(activity, tabManager, url));
        return builder.create();
    }

    /**
     * Always three entries, matching cases 0 to 2 in EmailActionListener.
     */
    public static AlertDialog showEmailDialog(Activity activity, String emailAddress) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(emailAddress);
        builder.setItems(emailOptions(activity), new EmailActionListener(activity, emailAddress));
        return builder.create();
    }

    /**
     * Always four entries, matching cases 0 to 3 in PhoneActionListener.
     */
    public static AlertDialog showPhoneDialog(Activity activity, String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(phoneNumber);
        builder.setItems(phoneOptions(activity), new PhoneActionListener(activity, phoneNumber));
        return builder.create();
    }

    private static CharSequence[] linkOptions(Context context, String url) {
        // An initial capacity of 16 exceeds the largest list built in this class, which has nine
        // entries, so the list never has to grow.
        List<CharSequence> options = new ArrayList<CharSequence>(16);
        options.add(context.getString(R.string.browserViewContainerHandleLinkDialogOpenInNewTab));
        options.add(context.getString(R.string.browserViewContainerHandleLinkDialogCopyLinkAddress));
        options.add(context.getString(R.string.browserViewContainerHandleLinkDialogCopyLinkText));
        options.add(context.getString(R.string.browserViewContainerHandleLinkDialogDownloadLink));
        options.add(context.getString(R.string.browserViewContainerHandleLinkDialogShareLink));
        // The watch entry is appended last and only for media URLs, so the fixed indices 0 to 4
        // stay valid either way and index 5 in LinkActionListener is reachable only when this
        // entry exists. Any new option must go before it and shift the switch cases to match.
        if (FileNameSanitizer.isMediaFile(url))
            options.add(context.getString(R.string.browserViewContainerHandleLinkDialogWatchLink));
        // The array is presized to the list's length, so toArray fills it directly and keeps the
        // label order that the listener's indices rely on.
        return options.toArray(new CharSequence[options.size()]);
    }

    private static CharSequence[] imageLinkOptions(Context context, String url) {
        List<CharSequence> options = new ArrayList<CharSequence>(16);
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogOpenInNewTab));
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogShowImageInNewTab));
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogShowImageInCurrentTab));
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogCopyLinkAddress));
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogCopyImageAddress));
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogDownloadLink));
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogDownloadImage));
        options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogShareLink));
        // As with the plain link list, the watch entry is appended last and only for media URLs;
        // here it sits at index 8, the case that calls watchLink in ImageLinkActionListener.
        if (FileNameSanitizer.isMediaFile(url))
            options.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogWatchLink));
        return options.toArray(new CharSequence[options.size()]);
    }

    private static CharSequence[] imageOptions(Context context) {
        // Positions 0 to 4 correspond to the cases in ImageActionListener; reordering these labels
        // requires reordering those cases too.
        return new CharSequence[] {
                context.getString(R.string.browserViewContainerHandleImageDialogShowImageInNewTab),
                context.getString(R.string.browserViewContainerHandleImageDialogShowImageInCurrentTab),
                context.getString(R.string.browserViewContainerHandleImageDialogCopyImageAddress),
                context.getString(R.string.browserViewContainerHandleImageDialogDownloadImage),
                context.getString(R.string.browserViewContainerHandleImageDialogShareLink),
        };
    }

    private static CharSequence[] emailOptions(Context context) {
        return new CharSequence[] {
                context.getString(R.string.browserViewContainerHandleEmailDialogSendMessage),
                context.getString(R.string.browserViewContainerHandleEmailDialogAddToContacts),
                context.getString(R.string.browserViewContainerHandleEmailDialogCopyAddress),
        };
    }

    private static CharSequence[] phoneOptions(Context context) {
        return new CharSequence[] {
                context.getString(R.string.browserViewContainerHandlePhoneDialogCall),
                context.getString(R.string.browserViewContainerHandlePhoneDialogSendMessage),
                context.getString(R.string.browserViewContainerHandlePhoneDialogAddToContacts),
                context.getString(R.string.browserViewContainerHandlePhoneDialogCopyNumber),
        };
    }

    /**
     * Shared base for the item listeners: it stores the Activity that subclasses use for clipboard
     * access, download dialogs and intents.
     */
    private abstract static class ClipboardClickListener implements DialogInterface.OnClickListener {
        protected Activity activity;

        public ClipboardClickListener(Activity activity) {
            this.activity = activity;
        }

        protected void copyToClipboard(String text) {
            // The clipboard service is looked up through the stored Activity on every copy rather
            // than being cached.
            ClipboardManager clipman = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Replaces whatever primary clip the system clipboard held with this text as plain
            // text.
            clipman.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }

    private static class LinkActionListener extends ClipboardClickListener {
        private TabManager target;
        private String url;
        private String linkText;

        public LinkActionListener(Activity activity, TabManager target, String linkText, String url) {
            super(activity);
            this.target = target;
            this.url = url;
            this.linkText = linkText;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each index is a position in the array that linkOptions built. Case 5 can only arrive
            // when the media watch entry was added, and an index without a case does nothing.
            switch (which) {
                case 0:
                    openLinkInNewTab();
                    break;
                case 1:
                    copyLinkAddress();
                    break;
                case 2:
                    copyLinkText();
                    break;
                case 3:
                    downloadLink();
                    break;
                case 4:
                    shareLink();
                    break;
                case 5:
                    watchLink();
                    break;
            }
        }

        private void openLinkInNewTab() {
            // Opens the link target in a new tab through the TabManager passed to showLinkDialog.
            target.addTab(url);
        }

        private void copyLinkAddress() {
            copyToClipboard(url);
        }

        private void copyLinkText() {
            // Copies the visible link text rather than its address, unlike copyLinkAddress above.
            copyToClipboard(linkText);
        }

        private void downloadLink() {
            // Opens the shared download dialog for the link target instead of starting a download
            // right away.
            DownloadDialogs.showDownloadDialog(activity, url);
        }

        private void shareLink() {
            IntentHelper.shareText(activity, url);
        }

        private void watchLink() {
            IntentHelper.openVideo(activity, url);
        }
    }

    private static class ImageLinkActionListener extends ClipboardClickListener {
        private TabManager target;
        private String url;
        private String imageUrl;

        public ImageLinkActionListener(Activity activity, TabManager target, String imageUrl, String url) {
            super(activity);
            this.target = target;
            this.url = url;
            this.imageUrl = imageUrl;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index order follows imageLinkOptions. The even split between url and imageUrl
            // matters here: opening, copying, downloading and sharing the link use url, while the
            // image entries use imageUrl.
            switch (which) {
                case 0:
                    openLinkInNewTab();
                    break;
                case 1:
                    showImageInNewTab();
                    break;
                case 2:
                    showImageInCurrentTab();
                    break;
                case 3:
                    copyLinkAddress();
                    break;
                case 4:
                    copyImageLinkAddress();
                    break;
                case 5:
                    downloadLink();
                    break;
                case 6:
                    downloadLinkedImage();
                    break;
                case 7:
                    shareLink();
                    break;
                case 8:
                    watchLink();
                    break;
            }
        }

        private void openLinkInNewTab() {
            target.addTab(url);
        }

        private void showImageInNewTab() {
            target.addTab(imageUrl);
        }

        private void showImageInCurrentTab() {
            // Loads the image into the current tab, replacing its page, whereas case 1 opens a new
            // tab for it.
            target.loadUrlInCurrentTab(imageUrl);
        }

        private void copyLinkAddress() {
            copyToClipboard(url);
        }

        private void copyImageLinkAddress() {
            copyToClipboard(imageUrl);
        }

        private void downloadLink() {
            DownloadDialogs.showDownloadDialog(activity, url);
        }

        private void downloadLinkedImage() {
            DownloadDialogs.showDownloadDialog(activity, imageUrl);
        }

        private void shareLink() {
            IntentHelper.shareText(activity, url);
        }

        private void watchLink() {
            // Hands the link target to IntentHelper.openVideo, as the plain link list does for its
            // media entry.
            IntentHelper.openVideo(activity, url);
        }
    }

    private static class ImageActionListener extends ClipboardClickListener {
        private TabManager target;
        private String url;

        public ImageActionListener(Activity activity, TabManager target, String url) {
            super(activity);
            this.target = target;
            this.url = url;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index order follows imageOptions, and every case acts on the single image address.
            switch (which) {
                case 0:
                    openImageInNewTab();
                    break;
                case 1:
                    openImageInCurrentTab();
                    break;
                case 2:
                    copyImageAddress();
                    break;
                case 3:
                    downloadImage();
                    break;
                case 4:
                    shareImage();
                    break;
            }
        }

        private void openImageInNewTab() {
            target.addTab(url);
        }

        private void openImageInCurrentTab() {
            target.loadUrlInCurrentTab(url);
        }

        private void copyImageAddress() {
            copyToClipboard(url);
        }

        private void downloadImage() {
            DownloadDialogs.showDownloadDialog(activity, url);
        }

        private void shareImage() {
            // Shares the image address as text; the image data itself is not sent.
            IntentHelper.shareText(activity, url);
        }

    }

    private static class EmailActionListener extends ClipboardClickListener {
        private String address;

        public EmailActionListener(Activity activity, String address) {
            super(activity);
            this.address = address;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index order follows emailOptions; an index without a case is ignored.
            switch (which) {
                case 0:
                    composeEmail();
                    break;
                case 1:
                    addEmailToContacts();
                    break;
                case 2:
                    copyEmailAddress();
                    break;
            }
        }

        private void composeEmail() {
            // Composition receives the address exactly as it was passed in, without going through
            // MailtoUtils.
            IntentHelper.sendEmailTo(activity, address);
        }

        private void addEmailToContacts() {
            // The address goes in the third argument with null in the second, the reverse of the
            // call in PhoneActionListener, which puts the number second and null third.
            IntentHelper.addContact(activity, null, address);
        }

        private void copyEmailAddress() {
            // Only the copy action passes the address through MailtoUtils.getRecipient; composing
            // and adding a contact receive the unprocessed string.
            copyToClipboard(MailtoUtils.getRecipient(address));
        }
    }

    private static class PhoneActionListener extends ClipboardClickListener {
        private String number;

        public PhoneActionListener(Activity activity, String number) {
            super(activity);
            this.number = number;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Index order follows phoneOptions; an index without a case is ignored.
            switch (which) {
                case 0:
                    callNumber();
                    break;
                case 1:
                    sendMessage();
                    break;
                case 2:
                    addToContacts();
                    break;
                case 3:
                    copyNumber();
                    break;
            }
        }

        private void callNumber() {
            // Dialling uses the number as it was passed in; only copyNumber below passes it
            // through TelUtils.
            IntentHelper.dialPhone(activity, number);
        }

        private void sendMessage() {
            // Sends the number unchanged to IntentHelper.sendSms.
            IntentHelper.sendSms(activity, number);
        }

        private void addToContacts() {
            IntentHelper.addContact(activity, number, null);
        }

        private void copyNumber() {
            // Only this action passes the number through TelUtils.getTelNumber before copying;
            // calling, messaging and adding a contact all use the raw string.
            copyToClipboard(TelUtils.getTelNumber(number));
        }
    }
}
