/*
 * Kotlin one-argument function whose behaviour depends on kind. Kind 0 forwards a chosen index to
 * the function in source and then dismisses the Dialog in target. Kind 1 passes a selected row, a
 * label list and the activity to PlayerActivity.selectAudioTrack.
 */
package app.channels;

import android.app.Dialog;

import com.velvino.app.PlayerActivity;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Función de un argumento; {@code kind} elige la acción que realiza. */
public final class PlayerCallback implements Function1 {

    public final int kind;
    public final Object source;
    public final Object target;

    public PlayerCallback(Object source, int kind, Object target) {
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 0:
                {
                    Integer index = (Integer) value;
                    index.intValue();
                    // pasa la posición elegida al callback y cierra el diálogo
                    ((Function1) source).invoke(index);
                    ((Dialog) target).dismiss();
                    break;
                }
            case 1:
                {
                    // The cast unboxes an Integer, so a null value throws a NullPointerException.
                    int selectedRow = (int) value;
                    ArrayList labels = (ArrayList) source;
                    PlayerActivity activity = (PlayerActivity) target;
                    // Kind 1 returns the result of selectAudioTrack directly. Kind 0 and any
                    // unknown kind return Unit.INSTANCE.
                    return PlayerActivity.selectAudioTrack(selectedRow, activity, labels);
                }
        }
        return Unit.INSTANCE;
    }
}
