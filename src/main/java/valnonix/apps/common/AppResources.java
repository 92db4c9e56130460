/*
 * Maps resource ids for the shared valnonix.apps code onto the vd app's generated R class. Each
 * nested holder exposes public static final int fields, each read from the R entry of the same
 * kind and name, grouped as layout, id, bool and a DialogStrings group of string ids. Shared code
 * names ids through these holders, so renaming or removing an app resource breaks compilation here
 * and not in every caller.
 */
package valnonix.apps.common;

/**
 * Resource ids used by the shared code under valnonix.apps, aliased to the app's R so that code
 * does not import the app package directly.
 */
public final class AppResources {

    /**
     * Private and empty, so no instance is ever made; only the nested holders carry values.
     */
    private AppResources() {
    }

    public static final class layout {
        public static final int settings_activity = valnonix.apps.vd.R.layout.settings_activity;
    }

    /**
     * The toolbar, a view laid over it, and the frame that receives the settings content.
     */
    public static final class id {
        public static final int toolbar = valnonix.apps.vd.R.id.toolbar;
        public static final int toolbarOverlay = valnonix.apps.vd.R.id.toolbarOverlay;
        public static final int settingsContentFrame = valnonix.apps.vd.R.id.settingsContentFrame;
    }

    /**
     * Holds only the id of a boolean resource, whose value can differ by resource qualifier; read
     * the value with Resources.getBoolean at run time.
     */
    public static final class bool {
        public static final int isTablet = valnonix.apps.vd.R.bool.isTablet;
    }

    /**
     * Strings shown by the shared dialog, intent and file helpers.
     */
    public static final class DialogStrings {
        /**
         * Button labels and the confirm title come first; the entries after them are message texts
         * for missing apps, file errors and the new-version dialog.
         */
        public static final int okButton = valnonix.apps.vd.R.string.okButton;
        public static final int noButton = valnonix.apps.vd.R.string.noButton;
        public static final int confirmDialogTitle = valnonix.apps.vd.R.string.confirmDialogTitle;
        public static final int noFileChooserAppMsg = valnonix.apps.vd.R.string.noFileChooserAppMsg;
        public static final int noVideoPlayerForFileMsg = valnonix.apps.vd.R.string.noVideoPlayerForFileMsg;
        public static final int noAppForFileMsg = valnonix.apps.vd.R.string.noAppForFileMsg;
        public static final int linkShareChooserHeader = valnonix.apps.vd.R.string.linkShareChooserHeader;
        public static final int noShareAppMsg = valnonix.apps.vd.R.string.noShareAppMsg;
        public static final int noSmsAppMsg = valnonix.apps.vd.R.string.noSmsAppMsg;
        public static final int noEmailAppMsg = valnonix.apps.vd.R.string.noEmailAppMsg;
        public static final int webBrowserNotFound = valnonix.apps.vd.R.string.webBrowserNotFound;
        public static final int googlePlayNotFound = valnonix.apps.vd.R.string.googlePlayNotFound;
        /**
         * The entries whose names end in Format hold format strings, which need their argument
         * filled in before they are shown.
         */
        public static final int generateUniqueFileErrorMsgFormat = valnonix.apps.vd.R.string.generateUniqueFileErrorMsgFormat;
        public static final int sourceFileDoesNotExistMsgFormat = valnonix.apps.vd.R.string.sourceFileDoesNotExistMsgFormat;
        public static final int destinationFileExistsMsgFormat = valnonix.apps.vd.R.string.destinationFileExistsMsgFormat;
        public static final int sourceFolderReadOnlyMsgFormat = valnonix.apps.vd.R.string.sourceFolderReadOnlyMsgFormat;
        public static final int destinationFolderReadOnlyMsgFormat = valnonix.apps.vd.R.string.destinationFolderReadOnlyMsgFormat;
        public static final int unknownFileErrorMsg = valnonix.apps.vd.R.string.unknownFileErrorMsg;
        public static final int appendSourceFilesContainsDestinationFileErrorMsg = valnonix.apps.vd.R.string.appendSourceFilesContainsDestinationFileErrorMsg;
        public static final int appendUnknownErrorMsg = valnonix.apps.vd.R.string.appendUnknownErrorMsg;
        /**
         * Four texts of one dialog, its title, summary and two button labels.
         */
        public static final int newAppVersionDialogTitle = valnonix.apps.vd.R.string.newAppVersionDialogTitle;
        public static final int newAppVersionDialogSummary = valnonix.apps.vd.R.string.newAppVersionDialogSummary;
        public static final int newAppVersionDialogPositiveButton = valnonix.apps.vd.R.string.newAppVersionDialogPositiveButton;
        public static final int newAppVersionDialogNegativeButton = valnonix.apps.vd.R.string.newAppVersionDialogNegativeButton;
    }
}
