package valnonix.apps.storage.volume;

import android.content.Context;
import android.os.Build;

import valnonix.apps.storage.provider.ConfiguredStorageProvider;
import valnonix.apps.storage.provider.DefaultStorageProvider;
import valnonix.apps.storage.provider.ExtendedStorageProvider;
import valnonix.apps.storage.provider.SettingsStorageProvider;

public class VolumeProviderFactory {
    /**
     * Checks run newest first, so each device gets the provider for its highest matching level: M,
     * then Lollipop, then KitKat, else the default.
     */
    public static StorageVolumes create(Context context) {
        StorageVolumeScanner scanner = new StorageVolumeScanner(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new ConfiguredStorageProvider(context, scanner);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new SettingsStorageProvider(scanner);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new ExtendedStorageProvider(scanner);
        }

        return new DefaultStorageProvider(scanner);
    }
}
