package callbacks;

import android.os.Bundle;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.GmsRpc;

import java.io.IOException;

/**
 * Task continuation chosen by kind. Kind 14 reads the reply of a Play services request through
 * the GmsRpc given as target.
 */
public final class KindCallback implements Continuation {
    public final int kind;
    public final Object target;

    public KindCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object then(Task task) throws Exception {
        switch (this.kind) {
            case 14:
                return ((GmsRpc) this.target).handleResponse((Bundle) ((Task<?>) task).getResult(IOException.class));
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
