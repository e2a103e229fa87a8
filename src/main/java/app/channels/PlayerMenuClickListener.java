/*
 * Kind 1 sends the current title and stream URL to the Flutter side to open multiscreen and then
 * closes the player activity. Kind 0 lists every track of every audio group in the current tracks
 * and shows a picker. Its rows follow the candidate order, and the same list goes to a
 * PlayerCallback of kind 1.
 */
package app.channels;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import com.velvino.app.MainActivity;
import com.velvino.app.PlayerActivity;
import com.velvino.app.R;
import com.velvino.app.TrackSelectionDialog;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * One listener class serves several click targets. kind picks the branch; target must be a
 * PlayerActivity for 0 and 1. Any other kind does nothing.
 */
public final class PlayerMenuClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public PlayerMenuClickListener(int clickKind, final Object clickTarget) {
        kind = clickKind; target = clickTarget;
    }

    @Override
    public final void onClick(View view) {
        Object targetObject = target;
        int selectedKind = kind;

        switch (selectedKind) {
            case 1: {
                PlayerActivity activity = (PlayerActivity) targetObject;

                try {
                    // With no cached engine no message is sent, but the activity is still finished
                    // below.
                    FlutterEngine flutterEngine = MainActivity.cachedFlutterEngine;
                    if (flutterEngine != null) {
                        // The channel name must match the one the Dart side listens on, or the
                        // call has no receiver.
                        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velvino.app/native_player");
                        String episodeTitle = activity.mediaTitle;
                        // A null title and null URLs become empty strings, so both channel
                        // arguments are always strings. currentStreamUrl takes precedence over
                        // contentUrl, so after an autoplay switch the episode now playing is the one
                        // passed.
                        if (episodeTitle == null) episodeTitle = "";
                        Pair[] argumentsPairs = new Pair[]{
                                new Pair("title", episodeTitle),
                                new Pair("url", activity.currentStreamUrl != null ? activity.currentStreamUrl : (activity.contentUrl != null ? activity.contentUrl : "")),
                        };
                        // The null result handler means no reply or error from Dart is observed.
                        methodChannel.invokeMethod("openMultiscreen", MapsKt.mapOf(argumentsPairs), null);
                    }
                } catch (Exception e) {
                    Log.e(PlayerActivity.class.getSimpleName(), "❌ Error abriendo multiscreen: " + e.getMessage());
                }
                // finish runs whether the call succeeded, failed or was skipped.
                activity.finish();
                break;
            }

            case 0: {
                PlayerActivity activity = (PlayerActivity) targetObject;
                // Without a player the click does nothing, not even a toast.
                if (activity.player != null) {
                    Tracks tracks = activity.player.getCurrentTracks();
                    // Each Triple holds the group index, the track index within the group and the
                    // track's Format.
                    ArrayList<Triple> audioCandidates = new ArrayList<>();

                    int groupIndex = 0;
                    for (Object item : tracks.getGroups()) {
                        Tracks.Group group = (Tracks.Group) item;
                        if (group.getMediaTrackGroup().type == C.TRACK_TYPE_AUDIO) {
                            // Every track in an audio group is listed, with no check of support or
                            // current selection.
                            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                                Format format = group.getTrackFormat(trackIndex);
                                audioCandidates.add(new Triple(groupIndex, trackIndex, format));
                            }
                        }
                        // groupIndex advances for every group, not only audio ones, so each
                        // candidate keeps its real index in tracks.getGroups().
                        groupIndex++;
                    }

                    if (audioCandidates.isEmpty()) {
                        Toast.makeText(activity, "No hay pistas de audio disponibles", Toast.LENGTH_SHORT).show();
                    } else {
                        // Row i of the dialog corresponds to audioCandidates[i], and
                        // PlayerCallback receives that same list.
                        ArrayList<TrackSelectionDialog.TrackItem> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(audioCandidates, 10));
                        for (Triple candidate : (ArrayList<Triple>) audioCandidates) {
                            int candidateGroup = (int) candidate.getFirst();
                            int trackIndex = (int) candidate.getSecond();
                            Format format = (Format) candidate.getThird();
                            String lang = format.language != null ? format.language : "unknown";
                            // The fallback number restarts in each group: an unlabeled second
                            // track with no language shows "Audio 2 (unknown)", and two groups can
                            // both show "Audio 1".
                            String labelName = format.label != null ? format.label : ("Audio " + (trackIndex + 1));
                            String displayStr = labelName + " (" + lang + ")";
                            items.add(new TrackSelectionDialog.TrackItem(displayStr));
                        }
                        String title = activity.getLocalizedString(R.string.select_audio, "select_audio");
                        TrackSelectionDialog.showTrackSelectionDialog(activity, title, items, new PlayerCallback(audioCandidates, 1, activity));
                    }
                }
                break;
            }
        }
    }
}
