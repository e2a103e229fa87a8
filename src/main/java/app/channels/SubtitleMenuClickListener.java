/*
 * Kind 0 gathers every track of every text group into (group index, track index, Format)
 * candidates. It shows a picker whose first row turns subtitles off, with a ForwardingFunction of
 * kind 0 holding the activity and the candidates. Kind 1 starts the next episode: it shows the
 * loading view, hides the play button and calls playNextEpisode, guarded by pendingUiRefresh.
 */
package app.channels;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import com.velvino.app.PlayerActivity;
import com.velvino.app.R;
import com.velvino.app.TrackSelectionDialog;

import java.util.ArrayList;

import kotlin.Triple;

/**
 * kind 0 opens the subtitle picker and kind 1 handles the next-episode button, both with a
 * PlayerActivity target. Any other value does nothing.
 */
public final class SubtitleMenuClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public SubtitleMenuClickListener(int clickKind, final Object clickTarget) {
        kind = clickKind; target = clickTarget;
    }

    @Override
    public final void onClick(View view) {
        Object targetObject = target;
        int selectedKind = kind;

        switch (selectedKind) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) targetObject;
                // Without a player the click does nothing.
                if (activity.player != null) {
                    Tracks tracks = activity.player.getCurrentTracks();
                    ArrayList<Triple> subtitleCandidates = new ArrayList<>();

                    int groupIndex = 0;
                    for (Object item : tracks.getGroups()) {
                        Tracks.Group group = (Tracks.Group) item;
                        if (group.getMediaTrackGroup().type == C.TRACK_TYPE_TEXT) {
                            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                                Format format = group.getTrackFormat(trackIndex);
                                subtitleCandidates.add(new Triple(groupIndex, trackIndex, format));
                            }
                        }
                        // groupIndex counts every group, not only text ones, so each candidate
                        // keeps its index in tracks.getGroups().
                        groupIndex++;
                    }

                    if (subtitleCandidates.isEmpty()) {
                        Toast.makeText(activity, "No hay subtítulos disponibles", Toast.LENGTH_SHORT).show();
                    } else {
                        ArrayList<TrackSelectionDialog.TrackItem> items = new ArrayList<>();
                        String offLabel = activity.getLocalizedString(R.string.disable, "disable");
                        // The off row sits at position 0, so for track rows the dialog index the
                        // callback receives is one ahead of the index in subtitleCandidates.
                        items.add(new TrackSelectionDialog.TrackItem(offLabel));

                        for (Triple candidate : (ArrayList<Triple>) subtitleCandidates) {
                            int candidateGroup = (int) candidate.getFirst();
                            int trackIndex = (int) candidate.getSecond();
                            Format format = (Format) candidate.getThird();
                            String lang = format.language != null ? format.language : "unknown";
                            // An unlabeled track with language "es" shows as "Sub (es)"; one with
                            // neither shows as "Sub (unknown)".
                            String labelName = format.label != null ? format.label : "Sub";
                            String displayStr = labelName + " (" + lang + ")";
                            items.add(new TrackSelectionDialog.TrackItem(displayStr));
                        }
                        String title = activity.getLocalizedString(R.string.select_subtitles, "select_subtitles");
                        // The arguments map to arg1 = activity, kind 0 and arg2 =
                        // subtitleCandidates.
                        TrackSelectionDialog.showTrackSelectionDialog(activity, title, items, new ForwardingFunction(activity, 0, subtitleCandidates));
                    }
                }
                break;
            }

            case 1: {
                PlayerActivity activity = (PlayerActivity) targetObject;
                // While pendingUiRefresh is set, further presses do nothing, so a double press
                // cannot trigger the loading view and the episode switch twice.
                if (!activity.pendingUiRefresh) {
                    // Nothing in this class clears the flag, so the button stays inert until other
                    // code resets it.
                    activity.pendingUiRefresh = true;
                    Log.d(PlayerActivity.class.getSimpleName(), "⏭️ Botón Siguiente Episodio presionado");

                    View loadingViewParent = activity.playerView;

                    // Both views are looked up inside playerView, and a missing one is simply
                    // skipped.
                    View loadingView = loadingViewParent.findViewById(R.id.loading_view);
                    if (loadingView != null) loadingView.setVisibility(View.VISIBLE);

                    View playerView = activity.playerView;
                    View playButton = playerView.findViewById(R.id.play_button);
                    if (playButton != null) playButton.setVisibility(View.GONE);

                    activity.playNextEpisode(0L);
                }
                break;
            }
        }
    }
}
