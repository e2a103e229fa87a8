/*
 * Click handler whose kind picks the action: DISMISS closes the Dialog held in target, and every
 * other kind treats target as a PlayerActivity and opens a track-selection dialog offering four
 * aspect-ratio choices. The expected type of target therefore depends on kind, and a mismatch
 * shows up as a ClassCastException only when the view is clicked.
 */
package app.channels;

import android.app.Dialog;
import android.view.View;

import com.velvino.app.PlayerActivity;
import com.velvino.app.R;
import com.velvino.app.TrackSelectionDialog;

import java.util.ArrayList;

/** Clic que cierra un diálogo o abre el selector de relación de aspecto del reproductor. */
public final class DialogClickListener implements View.OnClickListener {

    /** Cerrar el diálogo. */
    public static final int DISMISS = 0;

    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case DISMISS:
                ((Dialog) target).dismiss();
                break;
            default:
                PlayerActivity activity = (PlayerActivity) target;
                // Labels are resolved anew on every click. Their order must stay aligned with
                // modes, because both arrays go to AspectRatioSetter together.
                String[] labels =
                        new String[] {
                            activity.getLocalizedString(R.string.aspect_fit, "aspect_fit"),
                            activity.getLocalizedString(R.string.aspect_fill, "aspect_fill"),
                            activity.getLocalizedString(R.string.aspect_stretch, "aspect_stretch"),
                            activity.getLocalizedString(R.string.aspect_zoom, "aspect_zoom")
                        };
                // modo de redimensionado de cada etiqueta, en el mismo orden
                final int[] modes = new int[] {0, 3, 1, 4};

                // Each label becomes one row, in array order. The capacity of 4 matches the four
                // labels.
                ArrayList<TrackSelectionDialog.TrackItem> items = new ArrayList<>(4);
                for (String label : labels) {
                    items.add(new TrackSelectionDialog.TrackItem(label));
                }
                // The dialog title is the aspect_ratio string. The activity, modes and labels are
                // handed to AspectRatioSetter, which is the listener that receives the selection.
                TrackSelectionDialog.showTrackSelectionDialog(
                        activity,
                        activity.getLocalizedString(R.string.aspect_ratio, "aspect_ratio"),
                        items,
                        new AspectRatioSetter(activity, modes, labels));
                break;
        }
    }
}
