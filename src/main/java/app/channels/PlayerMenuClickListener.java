package app.channels;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.recyclerview.widget.RecyclerView;

import com.velvino.app.MainActivity;
import com.velvino.app.PlayerActivity;
import com.velvino.app.R;
import com.velvino.app.TrackSelectionDialog;

import java.util.ArrayList;

/**
 * One listener class serves several click targets. kind picks the branch and fixes what target
 * must be: a PlayerActivity for 0 and 1, and the view holder type cast in the default branch for
 * any other value. A wrong pairing throws ClassCastException.
 */
public final class PlayerMenuClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public PlayerMenuClickListener(int k, final Object p) {
        kind = k; target = p;
    }

    @Override
    public final void onClick(View view) {
        Object x = target;
        int i = kind;

        switch (i) {
            default: {
                androidx.media3.ui.c_2.g_2 gVh = (androidx.media3.ui.c_2.g_2) x;
                // Posición del ViewHolder en su adaptador actual, o -1 si ya no pertenece a él.
                int pos = -1;
                if (gVh.r != null && gVh.q != null) {
                    RecyclerView.Adapter currentAdapter = gVh.q.getAdapter();
                    if (currentAdapter != null) {
                        int p = gVh.q.F(gVh);
                        // A position counts only while the holder is still bound to the adapter
                        // now set on q. A stale holder falls through to the dismiss branch.
                        if (p != androidx.recyclerview.widget.RecyclerView.NO_POSITION && gVh.r == currentAdapter) {
                            pos = p;
                        }
                    }
                }

                androidx.media3.ui.c_2 ex = gVh.this$0;
                if (pos == 0) {
                    View anchor = ex.U;
                    // getClass() is called only for its side effect: a null U throws
                    // NullPointerException here, before it is used as the anchor.
                    anchor.getClass();
                    ex.e(ex.B, anchor);
                } else if (pos == 1) {
                    View anchor = ex.U;
                    anchor.getClass();
                    ex.e(ex.D, anchor);
                } else {
                    ex.F.dismiss();
                }
                break;
            }

            case 1: {
                PlayerActivity activity = (PlayerActivity) x;

                try {
                    io.flutter.embedding.engine.a_2 flutterEngine = MainActivity.cachedFlutterEngine;
                    if (flutterEngine != null) {
                        B5.l_2 methodChannel = new B5.l_2(flutterEngine.b.e, "com.velvino.app/native_player");
                        String episodeTitle = activity.title;
                        // A null title and null URLs become empty strings, so both channel
                        // arguments are always strings. currentStreamUrl takes precedence over
                        // url, so after an autoplay switch the episode now playing is the one
                        // passed.
                        if (episodeTitle == null) episodeTitle = "";
                        R5.g_2[] argumentsPairs = new R5.g_2[]{
                                new R5.g_2("title", episodeTitle),
                                new R5.g_2("url", activity.currentStreamUrl != null ? activity.currentStreamUrl : (activity.url != null ? activity.url : "")),
                        };
                        methodChannel.a("openMultiscreen", S5.A_2.Q(argumentsPairs), null);
                    }
                } catch (Exception e) {
                    Log.e(PlayerActivity.class.getSimpleName(), "❌ Error abriendo multiscreen: " + e.getMessage());
                }
                activity.finish();
                break;
            }

            case 0: {
                PlayerActivity activity = (PlayerActivity) x;
                if (activity.player != null) {
                    h0.u_2 tracks = activity.player.C();
                    ArrayList<R5.l_2> audioCandidates = new ArrayList<>();

                    int groupIndex = 0;
                    for (Object item : tracks.a) {
                        h0.u_2.a_2 group = (h0.u_2.a_2) item;
                        if (group.b.c == C.TRACK_TYPE_AUDIO) {
                            for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
                                Format format = group.a(trackIndex);
                                audioCandidates.add(new R5.l_2(groupIndex, trackIndex, format));
                            }
                        }
                        // groupIndex advances for every group, not only audio ones, so each
                        // candidate keeps its real index in tracks.a.
                        groupIndex++;
                    }

                    if (audioCandidates.isEmpty()) {
                        Toast.makeText(activity, "No hay pistas de audio disponibles", Toast.LENGTH_SHORT).show();
                    } else {
                        // Rows are added in audioCandidates order, one row per candidate, and the
                        // callback receives that same list.
                        ArrayList<TrackSelectionDialog.TrackItem> items = new ArrayList<>(S5.m_2.N(audioCandidates, 10));
                        for (R5.l_2 candidate : (ArrayList<R5.l_2>) audioCandidates) {
                            int g = (int) candidate.o;
                            int t = (int) candidate.p;
                            Format format = (Format) candidate.q;
                            String lang = format.d != null ? format.d : "unknown";
                            // An unlabeled track is named by its 1-based position in its group, so
                            // trackIndex 0 shows as "Audio 1".
                            String labelName = format.b != null ? format.b : ("Audio " + (t + 1));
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
