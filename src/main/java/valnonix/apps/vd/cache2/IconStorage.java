/*
 * Saves, loads and deletes bitmaps as PNG files in the application's private internal storage,
 * adding ".png" to each given name. The context comes from the application singleton at
 * construction, so callers need not pass one. Each method opens and closes its own stream.
 * Failures are logged rather than thrown, so on load the caller sees only a null bitmap.
 */
package valnonix.apps.vd.cache2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.application.MyApplication;

// TODO update image...
public class IconStorage {
	private final static String TAG = "IconStorage";
	private final static Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.PNG;

	private Context context;

	public IconStorage() {
		this.context = MyApplication.getInstance();
	}

	public void saveIcon(String filename, Bitmap icon) {
		FileOutputStream f = null;
		try {
			// MODE_PRIVATE overwrites any existing file of the same name, so saving again replaces
			// the icon.
			f = context.openFileOutput(fileName(filename), Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect here.
			icon.compress(FORMAT, 100, f);
			f.flush();
		}
		catch (Exception e) {
			Logger.errorWithThrowable(TAG, "Can't save icon to filename: " + filename, e);
		}
		finally {
			if (f != null) {
				try {
					f.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	public Bitmap loadIcon(String filename) {
		Bitmap ret = null;
		FileInputStream f = null;
		try {
			f = context.openFileInput(fileName(filename));
			// decodeStream gives null when the data cannot be decoded, and that null is returned
			// as is.
			ret = BitmapFactory.decodeStream(f);
		}
		catch (FileNotFoundException e) {
			// silently ignore
		}
		catch (Exception e) {
			Logger.errorWithThrowable(TAG, "Can't load icon from filename: " + filename, e);
		}
		finally {
			if (f != null) {
				try {
					f.close();
				}
				catch (Exception e) {
				}
			}
		}
		return ret;
	}

	public void deleteIcon(String filename) {
		if (!context.deleteFile(fileName(filename))) {
			Logger.error(TAG, "Icon filename: " + filename + " can't be deleted");
		}
	}

	private String fileName(String filename) {
		return filename + ".png";
	}
}
