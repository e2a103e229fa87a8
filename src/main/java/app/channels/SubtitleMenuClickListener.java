package app.channels;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import com.velvino.app.PlayerActivity;
import com.velvino.app.R;
import com.velvino.app.TrackSelectionDialog;

import java.util.ArrayList;

/**
 * kind 0 opens the subtitle picker and kind 1 handles the next-episode button, both with a
 * PlayerActivity target. Any other value expects the view holder type cast in the default branch.
 */
public final class SubtitleMenuClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public SubtitleMenuClickListener(int k, final Object p) {
        kind = k; target = p;
    }

    @Override
    public final void onClick(View view) {
        Object x = target;
        int i = kind;

        switch (i) {
            default: {
                androidx.media3.ui.c_2 e = ((androidx.media3.ui.c_2.j) x).this$0$;
                androidx.media3.common.f_2 player = e.E0;
                // The parameter change and the dismiss happen only when a player exists and R(29)
                // holds. Otherwise the menu stays open.
                if (player != null && player.R(29)) {
                    h0.t_2 params = player.b0();
                    player.a0(params.a().b(C.TRACK_TYPE_TEXT).f().h(null).j(0)
                        .a());
                    e.F.dismiss();
                }
                break;
            }

            case 0: {
                PlayerActivity activity = (PlayerActivity) x;
                if (activity.player != null) {
                    h0.u_2 tracks = activity.player.C();
                    ArrayList<R5.l_2> subtitleCandidates = new ArrayList<>();

                    int groupIndex = 0;
                    for (Object item : tracks.a) {
                        h0.u_2.a_2 group = (h0.u_2.a_2) item;
                        if (group.b.c == C.TRACK_TYPE_TEXT) {
                            for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                                Format format = group.a(trackIndex);
                                subtitleCandidates.add(new R5.l_2(groupIndex, trackIndex, format));
                            }
                        }
                        // groupIndex counts every group, not only text ones, so each candidate
                        // keeps its index in tracks.a.
                        groupIndex++;
                    }

                    if (subtitleCandidates.isEmpty()) {
                        Toast.makeText(activity, "No hay subtítulos disponibles", Toast.LENGTH_SHORT).show();
                    } else {
                        ArrayList<TrackSelectionDialog.TrackItem> items = new ArrayList<>();
                        String offLabel = activity.getLocalizedString(R.string.disable, "disable");
                        // Row 0 is the disable entry, so each subtitle row is one past its index
                        // in subtitleCandidates. For example, row 2 is candidate 1.
                        items.add(new TrackSelectionDialog.TrackItem(offLabel));

                        for (R5.l_2 candidate : (ArrayList<R5.l_2>) subtitleCandidates) {
                            int g = (int) candidate.o;
                            int t = (int) candidate.p;
                            Format format = (Format) candidate.q;
                            String lang = format.d != null ? format.d : "unknown";
                            String labelName = format.b != null ? format.b : "Sub";
                            String displayStr = labelName + " (" + lang + ")";
                            items.add(new TrackSelectionDialog.TrackItem(displayStr));
                        }
                        String title = activity.getLocalizedString(R.string.select_subtitles, "select_subtitles");
                        TrackSelectionDialog.showTrackSelectionDialog(activity, title, items, new ForwardingFunction(activity, 0, subtitleCandidates));
                    }
                }
                break;
            }

            case 1: {
                PlayerActivity activity = (PlayerActivity) x;
                // While pendingUiRefresh is set, further presses do nothing, so a double press
                // cannot trigger the loading view and the seek twice.
                if (!activity.pendingUiRefresh) {
                    activity.pendingUiRefresh = true;
                    Log.d(PlayerActivity.class.getSimpleName(), "⏭️ Botón Siguiente Episodio presionado");

                    View pv = activity.playerView;

                    View loadingView = pv.findViewById(R.id.loading_view);
                    if (loadingView != null) loadingView.setVisibility(View.VISIBLE);

                    View playerView = activity.playerView;
                    View playButton = playerView.findViewById(R.id.play_button);
                    if (playButton != null) playButton.setVisibility(View.GONE);

                    activity.seekTo(0L);
                }
                break;
            }
        }
    }
}
