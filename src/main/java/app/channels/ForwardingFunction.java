package app.channels;

import com.velvino.app.PlayerActivity;

import java.util.ArrayList;

/**
 * kind 0 maps a dialog row to subtitle selection and kind 1 runs a state update for one id. Any
 * other value hands the argument to D on arg1.
 */
public final class ForwardingFunction implements f6.l_2 {

    public final int kind;
    public final Object arg1;
    public final Object arg2;

    public ForwardingFunction(final Object arg1, int kind_arg, final Object arg2) {
        this.kind = kind_arg;
        this.arg1 = arg1; this.arg2 = arg2;
    }

    @Override
    public final Object a(Object p) {
        switch (this.kind) {
            case 0: {
                int which = (int) p;
                ArrayList subtitleCandidates = (ArrayList) arg2;
                // which is the raw dialog row, including the disable row at index 0.
                return PlayerActivity.selectSubtitleTrack(which, (PlayerActivity) arg1, subtitleCandidates);
            }
            case 1: {
                final K1.a_2 _connection = (K1.a_2) p;
                final K1.c_2 _stmt = _connection.m0("UPDATE workspec SET state=? WHERE id=?");
                try {
                    // Bind indexes are 1-based and follow the placeholders: state first, then id.
                    int _argIndex = 1;
                    _stmt.d(n2.K_2.f((f2.z_2.b_2) arg1), _argIndex);
                    _argIndex = 2;
                    _stmt.N(_argIndex, (String) arg2);
                    _stmt.d0();
                    return E4.h_2.q(_connection);
                } finally {
                    _stmt.close();
                }
            }
        }
        t.a_2 _tmpMap = (t.a_2) p;
        ((n2.G_2) arg1).D((K1.a_2) arg2, _tmpMap);
        return R5.w_2.a;
    }
}
