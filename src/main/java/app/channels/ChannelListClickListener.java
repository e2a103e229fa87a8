/*
 * Handles two player buttons, picked by kind. Kind 0 shows a playback speed dialog with eight
 * presets. Any other kind toggles the episode panel of the channel list overlay. On the first
 * opening the panel also gets a bold header label and a horizontal season tab strip, which are
 * stored on the activity and reused afterwards. Each opening recomputes the distinct seasons in
 * list order, selects the season of the channel now playing, and asks the activity to build the
 * tabs. All panel state lives in PlayerActivity fields.
 */
package app.channels;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.velvino.app.PlayerActivity;
import com.velvino.app.R;
import com.velvino.app.TrackSelectionDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public final class ChannelListClickListener implements View.OnClickListener {

    /**
     * Zero selects the speed dialog; every other value selects the episode panel.
     */
    public final int kind;
    public final PlayerActivity activity;

    public ChannelListClickListener(int clickKind, PlayerActivity playerActivity) {
        kind = clickKind; activity = playerActivity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity activity = this.activity;
        switch (this.kind) {
            default: {
                // A click while the panel is open closes the overlay, so the button toggles the
                // panel.
                if (activity.seasonPanelOpen) {
                    activity.closeChannelOverlay();
                } else {
                    ArrayList<ChannelItem> items = activity.channelEpisodeItems;
                    // With no episodes the click does nothing and both open flags stay false.
                    if (!items.isEmpty()) {
                        activity.seasonPanelOpen = true;
                        activity.channelPanelOpen = true;

                        // A null seasonPanel means the extra views were never built. They are
                        // created once and reused on later openings.
                        if (activity.seasonPanel == null) {
                            LinearLayout sideLayout = (LinearLayout) activity.findViewById(R.id.channel_panel_content);
                            // Read from the layout params, so this is the declared width rather
                            // than a measured one, and it is taken before the tab strip is
                            // inserted.
                            activity.channelPanelWidthPx = sideLayout.getLayoutParams().width;

                            ViewParent parent = activity.channelCountText.getParent();
                            // The label is added only when channelCountText sits directly in a
                            // RelativeLayout; otherwise channelHintView is not set.
                            RelativeLayout panelHeader = parent instanceof RelativeLayout ? (RelativeLayout) parent : null;
                            if (panelHeader != null) {
                                TextView hintView = new TextView(activity);
                                hintView.setText(activity.getLocalizedString(R.string.episodes, "episodes"));
                                // -1 is opaque white, and size unit 2 is scaled pixels, so the
                                // text is 18 sp. The label starts hidden.
                                hintView.setTextColor(-1);
                                hintView.setTextSize(2, 18.0f);
                                hintView.setTypeface(hintView.getTypeface(), Typeface.BOLD);
                                hintView.setVisibility(View.GONE);
                                // Wraps its content, aligned to the parent's start edge (rule 20)
                                // and centered vertically (rule 15).
                                RelativeLayout.LayoutParams hintLp = new RelativeLayout.LayoutParams(-2, -2);
                                hintLp.addRule(20);
                                hintLp.addRule(15);
                                panelHeader.addView(hintView, hintLp);
                                activity.channelHintView = hintView;
                            }

                            LinearLayout tabContainer = new LinearLayout(activity);
                            // Orientation 0 is horizontal, so the season tabs are laid out in one
                            // row.
                            tabContainer.setOrientation(0);

                            HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
                            tabScroll.setHorizontalScrollBarEnabled(false);
                            // 393216 is FOCUS_BLOCK_DESCENDANTS. Together with
                            // setFocusable(false), neither the scroll view nor the tabs inside it
                            // can take focus.
                            tabScroll.setDescendantFocusability(393216);
                            tabScroll.setFocusable(false);
                            tabScroll.setVisibility(View.GONE);
                            tabScroll.addView(tabContainer);

                            // Inserting at the recycler's index puts the strip directly above the
                            // list. If the recycler is not a child, the index is -1 and addView
                            // appends the strip at the end.
                            int index = sideLayout.indexOfChild(activity.channelListRecycler);
                            LinearLayout.LayoutParams tabScrollLp = new LinearLayout.LayoutParams(-1, -2);
                            tabScrollLp.bottomMargin = activity.dpToPx(10);
                            sideLayout.addView(tabScroll, index, tabScrollLp);
                            activity.seasonTabContainer = tabContainer;
                            activity.seasonPanel = tabScroll;
                        }

                        activity.setChannelPanelOpen(true);
                        View overlay = activity.channelListOverlay;
                        overlay.setVisibility(View.VISIBLE);

                        PlayerView playerView = activity.playerView;
                        playerView.hideController();

                        // The capacity call only sizes the list to the number of items.
                        ArrayList<Integer> seasonNums = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
                        for (ChannelItem ep : items) {
                            seasonNums.add(ep.season);
                        }
                        // A LinkedHashSet removes duplicates and keeps first-appearance order:
                        // seasons 1, 1, 2, 1, 3 become [1, 2, 3].
                        activity.seasonNumbers = CollectionsKt.toList(new LinkedHashSet<>(seasonNums));

                        ChannelItem activeEp = null;
                        for (Object itemObj : items) {
                            // Objects.equals also treats two null ids as a match.
                            if (Objects.equals(((ChannelItem) itemObj).channelId, activity.currentChannelId)) {
                                activeEp = (ChannelItem) itemObj;
                                break;
                            }
                        }
                        // The panel opens on the season of the channel now playing. With no match
                        // it falls back to the first of seasonNumbers, which is non-empty here because
                        // items is.
                        activity.selectedSeason = activeEp != null ? activeEp.season : ((Number) CollectionsKt.first(activity.seasonNumbers)).intValue();
                        // seasonNumbers and selectedSeason are both assigned before the tabs are
                        // built.
                        activity.buildSeasonTabs();
                    }
                }
                break;
            }
            case 0: {
                // The two arrays are parallel, and PlaybackSpeedListener indexes both with the
                // chosen row, so their order and length (eight, also hard-coded in the loop) must
                // stay in step.
                String[] speedNames = new String[]{"0.25x", "0.5x", "0.75x", "Normal", "1.25x", "1.5x", "1.75x", "2x"};
                float[] speedValues = new float[]{0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};

                ArrayList<TrackSelectionDialog.TrackItem> trackItems = new ArrayList<>(8);
                for (int i = 0; i < 8; i++) {
                    String speedLabel = speedNames[i];
                    trackItems.add(new TrackSelectionDialog.TrackItem(speedLabel));
                }

                String dialogTitle = activity.getLocalizedString(R.string.playback_speed, "playback_speed");
                PlaybackSpeedListener listener = new PlaybackSpeedListener(activity, speedValues, speedNames);
                TrackSelectionDialog.showTrackSelectionDialog(activity, dialogTitle, trackItems, listener);
                break;
            }
        }
    }
}
