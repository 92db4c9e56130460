/*
 * Reads a named file from the app's bundled assets into one String. Lines are read with a
 * BufferedReader and appended with no separator between them, so a file holding "a", a newline,
 * then "b" yields "ab". Failures are logged, not thrown.
 */
package valnonix.apps.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import valnonix.apps.logging.Logger;

public class AssetReader {
    private static final String TAG = "AssetReader";

    private AssetManager assets;

    public AssetReader(Context context) {
        assets = context.getAssets();
    }

    public String readAsset(String fileName) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            // A missing asset throws here; the catch logs it and the method returns the
            // still-empty builder's "".
            InputStream inputStream = assets.open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line);
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }

        return builder.toString();
    }
}
