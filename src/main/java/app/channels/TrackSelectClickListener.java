package app.channels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvino.app.TrackSelectionDialog;

/** Clics en las filas del diálogo de pistas y en las del panel de ajustes de la UI de media3. */
public final class TrackSelectClickListener implements View.OnClickListener {

    /** Fila del diálogo de pistas: avisa de la posición elegida. */
    public static final int TRACK_ADAPTER = 0;

    public final int kind;
    public final RecyclerView.d_2 holder;
    public final int position;

    public TrackSelectClickListener(RecyclerView.d_2 holder, int position, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case TRACK_ADAPTER:
                ((TrackSelectionDialog.TrackAdapter) holder).onItemClick.a(position);
                break;
            default:
                androidx.media3.ui.c_2.e_2 row = (androidx.media3.ui.c_2.e_2) holder;
                int old = row.e;
                int index = position;
                androidx.media3.ui.c_2 outer = row.this$0;
                if (index != old) {
                    androidx.media3.ui.c_2.b(outer, row.d[index]);
                }
                outer.F.dismiss();
                break;
        }
    }
}
