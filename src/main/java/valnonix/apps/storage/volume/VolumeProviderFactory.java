/*
 * Picks a storage provider by checking API levels from newest to oldest, so each device gets the
 * provider for the highest level it meets, and devices below KitKat get the default one. All
 * providers share one scanner built from the given context, and only the Marshmallow provider also
 * receives the context.
 */
package valnonix.apps.storage.volume;

import android.content.Context;
import android.os.Build;

import valnonix.apps.storage.provider.DefaultStorageProvider;
import valnonix.apps.storage.provider.KitKatStorageProvider;
import valnonix.apps.storage.provider.LollipopStorageProvider;
import valnonix.apps.storage.provider.MarshmallowStorageProvider;

public class VolumeProviderFactory {
    public static StorageVolumes create(Context context) {
        StorageVolumeScanner scanner = new StorageVolumeScanner(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new MarshmallowStorageProvider(context, scanner);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopStorageProvider(scanner);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new KitKatStorageProvider(scanner);
        }

        return new DefaultStorageProvider(scanner);
    }
}
