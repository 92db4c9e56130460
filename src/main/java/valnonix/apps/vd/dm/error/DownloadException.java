/*
 * Checked exception that carries an integer error code, set at construction and read through
 * getErrorCode; the code-only constructor passes an empty message.
 */
package valnonix.apps.vd.dm.error;

public class DownloadException extends Exception {

    private int errorCode;

    public DownloadException(int errorCode) {
        this("", errorCode);
    }

    public DownloadException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
