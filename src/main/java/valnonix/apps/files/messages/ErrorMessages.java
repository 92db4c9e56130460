package valnonix.apps.files.messages;

/**
 * Texts for file operation errors. The source, destination and unique-name messages are format
 * strings that take one path or name.
 */
public interface ErrorMessages {

    String generateUniqueFileErrorMsg();

    String sourceFileDoesNotExistMsg();

    String destinationFileExistsMsg();

    String sourceFolderReadOnlyMsg();

    String destinationFolderReadOnlyMsg();

    /**
     * Plain text with no argument, like the two append messages.
     */
    String unknownFileErrorMsg();

    String appendSourceContainsDestinationMsg();

    String appendUnknownErrorMsg();
}
