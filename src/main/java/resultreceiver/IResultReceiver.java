/*
 * Defines the Binder interface that carries a result code and an optional Bundle to a receiver.
 * Stub.onTransact enforces the interface token on call transactions, answers descriptor queries,
 * and for the receive-result code unpacks the arguments and hands them to the owning
 * ResultReceiver through MyResultReceiver.dispatchResult. Proxy only holds a remote binder and
 * returns it from asBinder.
 */
package resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
  /**
   * Both sides compare this string, in enforceInterface and queryLocalInterface, so it must match
   * exactly on writer and reader.
   */
  static final String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

  abstract class Stub extends Binder implements IResultReceiver {
    /** Se lee en ResultReceiver.CREATOR antes de resolver el binder. */
    public static final int CLASS_INIT_TOKEN;

    static {
      CLASS_INIT_TOKEN = 0;
    }

    static final int TRANSACTION_receiveResult = IBinder.FIRST_CALL_TRANSACTION;

    @Override
    public final IBinder asBinder() {
      return this;
    }

    @Override
    public final boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
        throws RemoteException {
      final String descriptor = DESCRIPTOR;
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      // A descriptor query is answered before the transaction code check, so callers can identify
      // the interface.
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      if (code != TRANSACTION_receiveResult) {
        return super.onTransact(code, data, reply, flags);
      }
      final int resultCode = data.readInt();
      // A nonzero int flag means a Bundle follows; zero means null. The next line's cast requires
      // this Stub to be a ResultReceiver.MyResultReceiver, or it throws ClassCastException.
      final Bundle resultData = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
      ((ResultReceiver.MyResultReceiver) this).dispatchResult(resultCode, resultData);
      return true;
    }

    /** Proxy de un IResultReceiver remoto. */
    public static final class Proxy implements IResultReceiver {
      public IBinder remote;

      @Override
      public IBinder asBinder() {
        return remote;
      }
    }
  }
}
