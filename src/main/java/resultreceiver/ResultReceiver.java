/*
 * Passes a result callback through a Parcel as a strong binder. writeToParcel creates a
 * MyResultReceiver stub on the first write and writes its binder. CREATOR reads it back as the
 * local stub when the binder lives in this process, or as a Proxy otherwise. Incoming results
 * reach onReceiveResult through dispatchResult.
 */
package resultreceiver;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
  public IResultReceiver receiver;

  /**
   * The default ignores results. It runs from dispatchResult when a receive-result transaction
   * arrives.
   */
  public void onReceiveResult(int resultCode, Bundle resultData) {}

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The lock makes concurrent writes create only one stub, so every write sends the same binder.
    synchronized (this) {
      if (receiver == null) {
        receiver = new MyResultReceiver();
      }
      out.writeStrongBinder(receiver.asBinder());
    }
  }

  public final class MyResultReceiver extends IResultReceiver.Stub {
    public MyResultReceiver() {
      // Registering under DESCRIPTOR lets queryLocalInterface in CREATOR return this stub directly
      // within the same process.
      attachInterface(this, DESCRIPTOR);
    }

    /** Entrega a este ResultReceiver el resultado recibido por Binder. */
    void dispatchResult(int resultCode, Bundle resultData) {
      onReceiveResult(resultCode, resultData);
    }
  }

  public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
    @Override
    public ResultReceiver createFromParcel(Parcel in) {
      final ResultReceiver rr = new ResultReceiver();
      final IBinder binder = in.readStrongBinder();
      final int stubInit = IResultReceiver.Stub.CLASS_INIT_TOKEN;
      IResultReceiver receiver;
      // A null binder leaves receiver null, so a later writeToParcel on this copy creates a fresh
      // local stub.
      if (binder == null) {
        receiver = null;
      } else {
        // Local si el binder vive en este proceso; si no, un proxy.
        final IInterface iin = binder.queryLocalInterface(IResultReceiver.DESCRIPTOR);
        if (iin instanceof IResultReceiver) {
          receiver = (IResultReceiver) iin;
        } else {
          final IResultReceiver.Stub.Proxy proxy = new IResultReceiver.Stub.Proxy();
          proxy.remote = binder;
          receiver = proxy;
        }
      }
      rr.receiver = receiver;
      return rr;
    }

    @Override
    public ResultReceiver[] newArray(int size) {
      return new ResultReceiver[size];
    }
  };
}
