package app.channels;

import android.util.Log;

import com.velvino.app.PlayerActivity;

/**
 * Mode 0 plays the ChannelItem it receives. Any other mode handles a corruption exception for the
 * DataStore named by the target.
 */
public final class ChannelSelectedHandler implements f6.l_2 {
    public final int mode;
    public final Object target;

    public ChannelSelectedHandler(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object a(Object obj) {
        Object obj2 = this.target;
        switch (this.mode) {
            case 0: {
                ChannelItem channel = (ChannelItem) obj;
                PlayerActivity instance = PlayerActivity.activeInstance;
                g6.h_2.e(channel, "channel");
                ((PlayerActivity) obj2).playChannel(channel);
                return R5.w_2.a;
            }
            default: {
                P.c_2 ex = (P.c_2) obj;
                g6.h_2.e(ex, "ex");
                // Logs a warning that includes the process id, then returns a new T.a_2 instead of
                // rethrowing.
                Log.w(g6.s_2.a(w4.e_2.class).d(),
                        "CorruptionException in " + ((w4.e_2) obj2).a + " DataStore running in process "
                        + android.os.Process.myPid(), ex);
                return new T.a_2(1, true);
            }
        }
    }
}
