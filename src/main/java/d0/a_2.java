package d0;

import androidx.lifecycle.Q;
import androidx.lifecycle.o_2;

public abstract class a_2 {
  // El owner también tiene que proveer un ViewModelStore.
  public static b_2 a(o_2 owner) {
    // An owner that is not also a Q fails here with ClassCastException.
    return new b_2(owner, ((Q) owner).getViewModelStore());
  }
}
