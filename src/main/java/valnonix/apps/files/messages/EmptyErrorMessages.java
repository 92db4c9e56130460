/*
 * Every one of the eight ErrorMessages methods returns an empty string. This gives a message
 * source with no resource lookups and no text, so callers that concatenate or display these
 * messages get nothing added.
 */
package valnonix.apps.files.messages;

public class EmptyErrorMessages implements ErrorMessages {

    @Override
    public String generateUniqueFileErrorMsg() {
        return "";
    }

    @Override
    public String sourceFileDoesNotExistMsg() {
        return "";
    }

    @Override
    public String destinationFileExistsMsg() {
        return "";
    }

    @Override
    public String sourceFolderReadOnlyMsg() {
        return "";
    }

    @Override
    public String destinationFolderReadOnlyMsg() {
        return "";
    }

    @Override
    public String unknownFileErrorMsg() {
        return "";
    }

	@Override
	public String appendSourceContainsDestinationMsg() {
		return "";
	}

	@Override
	public String appendUnknownErrorMsg() {
		return "";
	}
}
