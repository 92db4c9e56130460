/*
 * Builds the dialog where a user enters a URL and an optional file name, then downloads it, opens
 * it in another app, or cancels. The positive and neutral buttons get their real click handlers
 * only once the dialog is shown, so a failed URL check leaves the dialog open. A URL that passes
 * isM3u8File is first loaded with M3u8Loader. A media playlist is downloaded directly. A master
 * playlist opens a second dialog listing MediaListFactory options, and the chosen stream URL goes
 * to DownloadServiceClient. The caller's ActionCallbacks hear of each button press and of the
 * dismissal.
 */
package valnonix.apps.vd.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;

import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.dialogs.KeyboardHidingDialogBuilder;
import valnonix.apps.files.FileUtils;
import valnonix.apps.intent.IntentHelper;
import valnonix.apps.textinput.ErrorClearingWatcher;
import valnonix.apps.textinput.TextInputHelper;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.download.DownloadServiceClient;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.helpers.M3u8ErrorReporter;
import valnonix.apps.vd.playlist.M3u8Loader;
import valnonix.apps.vd.playlist.MediaListFactory;

public class AddDownloadDialog {

    /**
     * Passed to M3u8ErrorReporter when a playlist load fails.
     */
    private static final String TAG = "AddDownloadDialog";

    private AddDownloadDialog() {
    }

    /**
     * Opens the form with an empty URL and an empty file name.
     */
    public static AlertDialog createAddDownloadDialog(Activity a) {
        return createAddDownloadDialog(a, "");
    }

    /**
     * The empty file name makes fillFields derive a name from the URL path.
     */
    public static AlertDialog createAddDownloadDialog(Activity a, String url) {
        return createAddDownloadDialog(a, "", url);
    }

    /**
     * Uses -1 as the icon id and callbacks that do nothing; DialogHelper.applyTitleAndIcon decides
     * what -1 means.
     */
    public static AlertDialog createAddDownloadDialog(Activity a, String filename, String url) {
        return createAddDownloadDialog(a, -1, filename, url, new DialogHelper.NoOpActionCallbacks());
    }

    public static AlertDialog createAddDownloadDialog(final Activity a,
                                                      int iconResourceId,
                                                      String url, final DialogHelper.ActionCallbacks callbacks) {
        // Unlike the other overloads, this one takes the file name from the URL through
        // getSafeFileName before fillFields sees it.
        String filename = FileNameSanitizer.getSafeFileName(url);
        return createAddDownloadDialog(a, iconResourceId, filename, url, callbacks);
    }

    public static AlertDialog createAddDownloadDialog(final Activity a,
                                                      int iconResourceId, String filename, String url, final DialogHelper.ActionCallbacks callbacks) {

        KeyboardHidingDialogBuilder builder = new KeyboardHidingDialogBuilder(a);
        LayoutInflater inflater = a.getLayoutInflater();

        // Inflated with no parent because setView makes the dialog its container.
        View view = inflater.inflate(R.layout.dialog_add_download, null);
        final TextInputLayout urlInputLayout = (TextInputLayout) view.findViewById(R.id.urlInputLayout);
        final EditText filenameInput = (EditText) view.findViewById(R.id.filename);
        final EditText urlInput = (EditText) urlInputLayout.findViewById(R.id.url);
        // The watcher is bound to the same layout on which requireText shows its missing-URL
        // error.
        urlInput.addTextChangedListener(new ErrorClearingWatcher(urlInputLayout));

        fillFields(filenameInput, urlInput, filename, url);
        DialogHelper.applyTitleAndIcon(builder, a.getString(R.string.addDownloadDialogTitle), iconResourceId);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(view);
        // Runs on every dismissal, including the one after a download starts, so onDismissAction
        // follows onPositiveAction.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callbacks.onDismissAction();
            }
        });
        // These NoOp listeners only make the buttons appear. Both are replaced in onShow, because
        // AlertDialog's own button handling would dismiss the dialog before the URL could be
        // checked.
        builder.setPositiveButton(R.string.addDownloadDialogPositiveButton, new DialogHelper.NoOpClickListener());
        builder.setNeutralButton(R.string.addDownloadDialogNeutralButton, new DialogHelper.NoOpClickListener());
        // The negative button keeps AlertDialog's default handling, so the dialog closes after
        // onNegativeAction and then onDismissAction runs.
        builder.setNegativeButton(R.string.addDownloadDialogNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.onNegativeAction();
            }
        });

        final AlertDialog dialog = builder.create();
        // getButton gives no button until the dialog is shown, which is why the handlers are
        // attached here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String filename = filenameInput.getText().toString();
                        // A null result means the URL field failed requireText; the dialog stays
                        // open and no callback runs.
                        String url = TextInputHelper.requireText(a, urlInput, urlInputLayout, R.string.addDownloadDialogNoUrlErrorMsg);
                        if (url == null) {
                            return;
                        }
                        // For an M3U8 URL this only starts the load, so onPositiveAction runs
                        // before the playlist has answered.
                        handleUrl(filename, url);
                        callbacks.onPositiveAction();
                        // An M3U8 URL keeps the dialog (and an activity that finishes with it)
                        // until its load has answered; the callbacks below dismiss it.
                        if (!FileNameSanitizer.isM3u8File(url)) {
                            dialogInterface.dismiss();
                        }
                    }

                    private void handleUrl(final String filename, final String url) {
                        // URLs passing isM3u8File are fetched as playlists first, and only a
                        // media playlist leads to a download under the typed name.
                        if (FileNameSanitizer.isM3u8File(url)) {
                            M3u8Loader loader = new M3u8Loader();
                            loader.loadAsync(url, new M3u8Loader.LoadCallback() {
                                @Override
                                public void onMasterPlaylist(String sourceUrl, MasterPlaylist playlist, Object userData) {
                                    // No choice dialog is shown on an activity that is already
                                    // finishing.
                                    if (!a.isFinishing()) {
                                        // The add dialog is handed over so that closing the choice
                                        // dialog also closes it.
                                        showMediaSelectDialogAndDownload(a, sourceUrl, playlist, dialogInterface);
                                    }
                                }

                                @Override
                                public void onMediaPlaylist(String sourceUrl, MediaPlaylist playlist, Object userData) {
                                    // A media playlist is downloaded from its source URL as a
                                    // whole, with no choice shown.
                                    startDownload(filename, sourceUrl);
                                    dialogInterface.dismiss();
                                }

                                @Override
                                public void onError(String sourceUrl, M3u8Loader.M3u8ErrorType errorType, Object userData) {
                                    // The error is reported first, and only then does the add
                                    // dialog close.
                                    M3u8ErrorReporter.showParseError(a, TAG, sourceUrl, errorType);
                                    dialogInterface.dismiss();
                                }
                            });
                        } else {
                            startDownload(filename, url);
                        }
                    }

                    private void startDownload(String filename, String url) {
                        DownloadServiceClient serviceClient = new DownloadServiceClient();
                        // An empty name field, for example one the user cleared, falls back to
                        // startDownloadFromUrl, the same call used for streams picked from a
                        // master playlist.
                        if (filename.length() > 0) {
                            serviceClient.startDownloadWithName(filename, url);
                        } else {
                            serviceClient.startDownloadFromUrl(url);
                        }
                    }
                });

                // After a valid URL is opened elsewhere, the dialog stays open because this
                // listener never dismisses it.
                Button openUrlButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                openUrlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = TextInputHelper.requireText(a, urlInput, urlInputLayout, R.string.addDownloadDialogNoUrlErrorMsg);
                        if (url == null) {
                            return;
                        }
                        openUrl(a, url);
                        callbacks.onNeutralAction();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * The first option starts checked. A single MediaChoiceListener handles the list taps and both
     * buttons, so it keeps track of the current choice.
     */
    public static AlertDialog createMediaSelectDialog(Activity a, MasterPlaylist playlist,
                                                      final MediaSelectedCallback callback) {
        MediaListFactory factory = new MediaListFactory(a);
        List<MediaListFactory.MediaOption> items = factory.buildOptions(playlist);

        AlertDialog.Builder b = new AlertDialog.Builder(a);
        // One shared instance lets the positive button read the index recorded by the list taps.
        MediaChoiceListener listener = new MediaChoiceListener(items, callback);

        b.setTitle(R.string.m3u8SelectMediaListDialogTitle);
        // Checking item 0 matches the 0 that selectedIndex starts with, so pressing the positive
        // button without a tap picks the first option.
        b.setSingleChoiceItems(getItemLabels(items), 0, listener);
        b.setPositiveButton(R.string.m3u8SelectMediaListDialogPositiveButton, listener);
        b.setNegativeButton(R.string.m3u8SelectMediaListDialogNegativeButton, listener);

        return b.create();
    }

    /**
     * The master playlist's URL is the base for the chosen stream. The typed file name is not used
     * on this path.
     */
    private static void showMediaSelectDialogAndDownload(final Activity activity,
                                                         final String baseUrl, MasterPlaylist playlist,
                                                         final DialogInterface addDialog) {
        AlertDialog dialog = createMediaSelectDialog(activity, playlist, new MediaSelectedCallback() {
            @Override
            public void onSelected(MediaListFactory.MediaOption option) {
                DownloadServiceClient serviceClient = new DownloadServiceClient();
                // Stream URIs in a master playlist may be relative, so they are resolved against
                // the URL the playlist came from.
                String url = UrlUtils.resolveUrlIfRelative(baseUrl, option.url);
                serviceClient.startDownloadFromUrl(url);
            }
        });
        // The add dialog goes once the choice is made or cancelled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                addDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Labels keep the order of items, so list position i maps to items.get(i).
     */
    private static CharSequence[] getItemLabels(List<MediaListFactory.MediaOption> items) {
        CharSequence[] result = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); ++i) {
            result[i] = items.get(i).description;
        }
        return result;
    }

    /**
     * A null or empty file name is derived from the URL's path, and a null value of either field
     * is shown as empty text.
     */
    private static void fillFields(EditText filenameInput, EditText urlInput,
                                   String filename, String url) {

        if (filename == null || filename.length() == 0) {
            filename = FileUtils.getFileName(UrlUtils.getPath(url));
        }

        filenameInput.setText(filename == null ? "" : filename);
        urlInput.setText(url == null ? "" : url);
    }

    /**
     * A null or empty URL does nothing.
     */
    private static void openUrl(Activity a, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // URLs passing isMediaFile go to a video player intent, anything else to a plain URL
        // intent.
        if (FileNameSanitizer.isMediaFile(url)) {
            IntentHelper.openVideo(a, url);
        } else {
            IntentHelper.openUrl(a, url);
        }
    }

    /**
     * In onClick, which is negative for the buttons (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2)
     * and is the item index, 0 or more, for list taps, which fall to the default branch.
     */
    private static class MediaChoiceListener implements DialogInterface.OnClickListener {

        /**
         * Starts at the item that createMediaSelectDialog checks.
         */
        private int selectedIndex = 0;
        private List<MediaListFactory.MediaOption> items;
        private MediaSelectedCallback callback;

        public MediaChoiceListener(List<MediaListFactory.MediaOption> items,
                                   MediaSelectedCallback callback) {
            this.items = items;
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // Uses the last tapped index: taps on item 2 and then item 1 pick item 1.
                    // AlertDialog then dismisses the dialog on its own.
                    callback.onSelected(items.get(selectedIndex));
                    break;

                default:
                    selectedIndex = which;
                    break;
            }
        }

    }

    /**
     * Receives the stream the user confirmed in the choice dialog.
     */
    public interface MediaSelectedCallback {
        void onSelected(MediaListFactory.MediaOption option);
    }

}
