/*
 * Static helpers that build Android intents and start them from the given Context. They cover
 * viewing files and URLs, video, sharing, dialing, SMS, email, new contacts, the WebView file
 * chooser and YouTube. MIME types come from MimeTypes by extension, and when a file or video has
 * no known type no intent is started. Most helpers catch ActivityNotFoundException and show a
 * short toast; dialPhone and addContact check resolveActivity first and silently do nothing when
 * no app matches, and openYouTube only logs.
 */
package valnonix.apps.intent;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.File;

import valnonix.apps.common.AppResources;
import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.files.FileUris;
import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;
import valnonix.apps.mimetype.MimeTypes;
import valnonix.apps.a.uri.MailtoUtils;
import valnonix.apps.a.uri.TelUtils;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.ui.util.callback.ActivityResultRouter;

public class IntentHelper {

    private static final String TAG = "IntentHelper";

    /**
     * Private constructor; the class has only static members.
     */
    private IntentHelper() {}

    /**
     * Two failure paths give the same message: no MIME type for the extension (handled in
     * openFileWithType) and no app for that type (caught here). Both choose the video or generic
     * text from the extension.
     */
    public static void openFile(Context context, File file) {
        try {
            openFileWithType(context, file, FileUtils.getExtension(file.getName()));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, getNoAppMessageForFile(file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also catches SecurityException, which startActivity throws when the matched activity cannot
     * be started by this app. The toast text is chosen from the URL's extension.
     */
    public static void openUrl(Context context, String url) {
        try {
            // Without a known MIME type the intent gets the URL alone.
            context.startActivity(createTypedViewIntent(url));
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, getNoAppMessageForType(UrlUtils.getFileExtension(url)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both branches send the same ACTION_VIEW intent and differ only in the toast shown on
     * failure.
     */
    public static void openUrlOrStore(Context context, String url) {
        if (UrlUtils.isMarket(url)) {
            openGooglePlay(context, url);
        } else {
            openWebBrowser(context, url);
        }
    }

    /**
     * FileChooserParams.createIntent needs Lollipop. The intent goes to
     * activityResultRouter.dispatch together with resultCallback under the fixed request code
     * 1000.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void launchFileChooser(Context context,
                                         ActivityResultRouter activityResultRouter,
                                         WebChromeClient.FileChooserParams fileChooser,
                                         ActivityResultRouter.ResultCallback resultCallback) {
        try {
            Intent intent = fileChooser.createIntent();
            int requestCode = 1000;

            activityResultRouter.dispatch(intent, requestCode, resultCallback);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.noFileChooserAppMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The path is parsed as a URI as given. Without a MIME type for its extension no intent is
     * built, and the same toast as for a missing player is shown.
     */
    public static void openVideo(Context context, String path) {
        try {
            Intent intent = createViewIntent(path);
            if (intent == null) {
                Toast.makeText(context, AppResources.DialogStrings.noVideoPlayerForFileMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.noVideoPlayerForFileMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always goes through a chooser titled with the linkShareChooserHeader string.
     */
    public static void shareText(Context context, String url) {
        try {
            String headerText = context.getString(AppResources.DialogStrings.linkShareChooserHeader);
            context.startActivity(Intent.createChooser(createShareTextIntent(url), headerText));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.noShareAppMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks resolveActivity before starting, so with no dialer nothing happens and no message is
     * shown. ACTION_DIAL only fills in the number.
     */
    public static void dialPhone(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(TelUtils.toTel(phoneNumber)));

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Unlike dialPhone, relies on catching ActivityNotFoundException and shows a toast.
     */
    public static void sendSms(Context context, String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(TelUtils.toSmsUri(phoneNumber)));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.noSmsAppMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits a mailto string with MailtoUtils into recipient, cc, bcc, subject and body, then
     * hands them to sendEmail.
     */
    public static void sendEmailTo(Context context, String mailto) {
        sendEmail(
            context, 
            MailtoUtils.getRecipient(mailto),
            MailtoUtils.getCcRecipients(mailto),
            MailtoUtils.getBccRecipients(mailto),
            MailtoUtils.getSubject(mailto),
            MailtoUtils.getBody(mailto)
        );
    }

    public static void sendEmail(Context context, String recipient, String[] cc, String[] bcc, String subject, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The data carries only the mailto prefix; the recipient goes in EXTRA_EMAIL, wrapped
            // in a one-element array even when it is null.
            intent.setData(Uri.parse(MailtoUtils.getMailtoPrefix()));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });

            // Null or empty cc, bcc, subject and body leave their extras out.
            if (cc != null && cc.length > 0) {
                intent.putExtra(Intent.EXTRA_CC, cc);
            }

            if (bcc != null && bcc.length > 0) {
                intent.putExtra(Intent.EXTRA_BCC, bcc);
            }

            if (subject != null && !subject.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (body != null && !body.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.noEmailAppMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each value is added only when non-empty: the phone after TelUtils.getTelNumber, the email
     * after MailtoUtils.getRecipient. With no contacts app, nothing happens and no message is
     * shown.
     */
    public static void addContact(Context context, String phoneNumber, String emailAddress) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, TelUtils.getTelNumber(phoneNumber));
        }

        if (emailAddress != null && !emailAddress.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, MailtoUtils.getRecipient(emailAddress));
        }

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns whether an activity was started; after showing the toast it returns false.
     */
    public static boolean openWebBrowser(Context context, String url) {
        try {
            context.startActivity(createWebIntent(url));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.webBrowserNotFound, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Sends the same intent as openWebBrowser; only the failure toast differs.
     */
    public static boolean openGooglePlay(Context context, String url) {
        try {
            context.startActivity(createWebIntent(url));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.googlePlayNotFound, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Opens the vnd.youtube URI. On failure it logs a warning, shows no toast and returns false.
     */
    public static boolean openYouTube(Context context, String youTubeVideoId) {
        try {
            context.startActivity(createYouTubeIntent(youTubeVideoId));
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "YouTube application is not installed");
            return false;
        }
    }

    public static void shareWithChooser(Context context, String chooserTitle, String subject, String text) {
        try {
            context.startActivity(Intent.createChooser(createShareIntent(subject, text), chooserTitle));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, AppResources.DialogStrings.noShareAppMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null intent means MimeTypes had no type. An ActivityNotFoundException from startActivity
     * propagates to openFile.
     */
    private static void openFileWithType(Context context, File file, String extension) {
        Intent intent = createFileViewIntent(context, file, extension);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            int msg = getNoAppMessageForType(extension);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FileTypeDetector decides what counts as video: a video extension gives the no-video-player
     * text, anything else the generic no-app text.
     */
    private static int getNoAppMessageForType(String extension) {
        return FileTypeDetector.isVideo(extension)
            ? AppResources.DialogStrings.noVideoPlayerForFileMsg
            : AppResources.DialogStrings.noAppForFileMsg;
    }

    private static int getNoAppMessageForFile(File file) {
        return getNoAppMessageForType(FileUtils.getExtension(file.getName()));
    }

    private static Intent createViewIntent(String path) {
        String type = MimeTypes.getMimeType(UrlUtils.getFileExtension(path));
        if (type == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path), type);
        return intent;
    }

    private static Intent createFileViewIntent(Context context, File file, String extension) {
        String type = MimeTypes.getMimeType(extension);
        if (type == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Grants the receiving app read access to the URI from FileUris.getFileUri for this
        // intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileUris.getFileUri(context, file), type);
        return intent;
    }

    private static Intent createWebIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * setDataAndType is used for the typed case because setData and setType each clear the other.
     */
    private static Intent createTypedViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = MimeTypes.getMimeType(UrlUtils.getFileExtension(url));

        if (type != null) {
            intent.setDataAndType(Uri.parse(url), type);
        } else {
            intent.setData(Uri.parse(url));
        }

        return intent;
    }

    private static Intent createYouTubeIntent(String youTubeVideoId) {
        return createWebIntent("vnd.youtube://" + youTubeVideoId);
    }

    /**
     * A plain-text share with no subject, used by shareText; createShareIntent also adds a
     * subject.
     */
    private static Intent createShareTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static Intent createShareIntent(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
