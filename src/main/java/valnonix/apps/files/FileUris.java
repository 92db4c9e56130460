/*
 * Returns a Uri for a file: on Android N and later a FileProvider content Uri whose authority is
 * the package name plus ".fileProvider", otherwise a plain file Uri from Uri.fromFile.
 */
package valnonix.apps.files;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUris {
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String providerPackage = context.getApplicationContext().getPackageName() + ".fileProvider";
            return FileProvider.getUriForFile(context.getApplicationContext(), providerPackage, file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
