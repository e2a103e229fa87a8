package loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.loader.app.LoaderManager;

public abstract class LoaderManagers {
  // El owner también tiene que proveer un ViewModelStore.
  public static LoaderManager getInstance(LifecycleOwner owner) {
    // An owner that is not also a ViewModelStoreOwner fails here with ClassCastException.
    return LoaderManager.getInstance((LifecycleOwner & ViewModelStoreOwner) owner);
  }
}
