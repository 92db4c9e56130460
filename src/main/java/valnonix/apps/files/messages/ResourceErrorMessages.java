/*
 * Supplies the ErrorMessages texts from Android string resources. The constructor keeps the
 * Resources of the given Context, and each method looks up one id from AppResources.DialogStrings
 * when it is called, so nothing is cached here. Several ids end in Format, but every method
 * returns the stored string as is, with no arguments applied. A missing id makes getString throw
 * Resources.NotFoundException.
 */
package valnonix.apps.files.messages;

import android.content.Context;
import android.content.res.Resources;

import valnonix.apps.common.AppResources;

public class ResourceErrorMessages implements ErrorMessages {

    /**
     * Taken from the context once in the constructor; the Context itself is not kept.
     */
    private Resources resources;

    public ResourceErrorMessages(Context context) {
        this.resources = context.getResources();
    }

    @Override
    public String generateUniqueFileErrorMsg() {
        return resources.getString(AppResources.DialogStrings.generateUniqueFileErrorMsgFormat);
    }

    @Override
    public String sourceFileDoesNotExistMsg() {
        return resources.getString(AppResources.DialogStrings.sourceFileDoesNotExistMsgFormat);
    }

    @Override
    public String destinationFileExistsMsg() {
        return resources.getString(AppResources.DialogStrings.destinationFileExistsMsgFormat);
    }

    @Override
    public String sourceFolderReadOnlyMsg() {
        return resources.getString(AppResources.DialogStrings.sourceFolderReadOnlyMsgFormat);
    }

    @Override
    public String destinationFolderReadOnlyMsg() {
        return resources.getString(AppResources.DialogStrings.destinationFolderReadOnlyMsgFormat);
    }

    @Override
    public String unknownFileErrorMsg() {
        return resources.getString(AppResources.DialogStrings.unknownFileErrorMsg);
    }

	@Override
	public String appendSourceContainsDestinationMsg() {
		return resources.getString(AppResources.DialogStrings.appendSourceFilesContainsDestinationFileErrorMsg);
	}

	@Override
	public String appendUnknownErrorMsg() {
		return resources.getString(AppResources.DialogStrings.appendUnknownErrorMsg);
	}
	
}
