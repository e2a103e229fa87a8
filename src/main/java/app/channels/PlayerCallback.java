package app.channels;

import android.app.Dialog;

import com.velvino.app.PlayerActivity;

import java.util.ArrayList;

/** Función de un argumento; {@code kind} elige la acción que realiza. */
public final class PlayerCallback implements f6.l_2 {

    public final int kind;
    public final Object source;
    public final Object target;

    public PlayerCallback(Object source, int kind, Object target) {
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    @Override
    public Object a(Object value) {
        switch (kind) {
            case 0:
                {
                    Integer index = (Integer) value;
                    index.intValue();
                    // pasa la posición elegida al callback y cierra el diálogo
                    ((f6.l_2) source).a(index);
                    ((Dialog) target).dismiss();
                    break;
                }
            case 1:
                {
                    int modeToSet = (int) value;
                    ArrayList labels = (ArrayList) source;
                    PlayerActivity activity = (PlayerActivity) target;
                    return PlayerActivity.onOptionSelected(modeToSet, activity, labels);
                }
            case 2:
                {
                    j2.b_2 payload = (j2.b_2) value;
                    ((r6.r0_2) source).e(null);
                    ((t6.t_2) target).i(payload);
                    break;
                }
            default:
                {
                    K1.a_2 connection = (K1.a_2) value;
                    ((n2.G_2) source).b.P(connection, (n2.y_2) target);
                    break;
                }
        }
        return R5.w_2.a;
    }
}
