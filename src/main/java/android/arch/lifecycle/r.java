package android.arch.lifecycle;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

public class r {
    private final a a;
    private final ViewModelStore b;

    public interface a {
        @NonNull
        <T extends ViewModel> T create(@NonNull Class<T> cls);
    }

    public r(@NonNull ViewModelStore store, @NonNull a factory) {
        this.a = factory;
        this.b = store;
    }

    @MainThread
    @NonNull
    public <T extends ViewModel> T a(@NonNull Class<T> modelClass) {
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        return (T) a("android.arch.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, modelClass);
    }

    @MainThread
    @NonNull
    public <T extends ViewModel> T a(@NonNull String key, @NonNull Class<T> modelClass) {
        T viewModel = (T) this.b.get(key);
        if (!modelClass.isInstance(viewModel)) {
            viewModel = (T) this.a.create(modelClass);
            this.b.put(key, viewModel);
        }
        return viewModel;
    }
}
