package app.channels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvino.app.TrackSelectionDialog;

/** Clics en las filas del diálogo de pistas. */
public final class TrackSelectClickListener implements View.OnClickListener {

    /** Fila del diálogo de pistas: avisa de la posición elegida. */
    public static final int TRACK_ADAPTER = 0;

    public final int kind;
    public final RecyclerView.Adapter adapter;
    public final int position;

    public TrackSelectClickListener(RecyclerView.Adapter adapter, int position, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case TRACK_ADAPTER:
                ((TrackSelectionDialog.TrackAdapter) adapter).onItemClick.invoke(position);
                break;
        }
    }
}
