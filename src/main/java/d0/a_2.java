package d0;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.loader.app.LoaderManager;

public abstract class a_2 {
  // El owner también tiene que proveer un ViewModelStore.
  public static LoaderManager a(LifecycleOwner owner) {
    // An owner that is not also a ViewModelStoreOwner fails here with ClassCastException.
    return LoaderManager.getInstance((LifecycleOwner & ViewModelStoreOwner) owner);
  }
}
