/*
 * Click listener that makes its season index the activity's selectedSeason and rebuilds the season
 * tabs, doing nothing when that season is already selected.
 */
package app.channels;

import android.view.View;

import com.velvino.app.PlayerActivity;

public final class SelectOptionClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int index;

    public SelectOptionClickListener(int index, PlayerActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayerActivity playerActivity = this.activity;
        int seasonIndex = this.index;
        // Skipping an equal index means a repeat click on the current season does not rebuild the
        // tabs.
        if (seasonIndex != playerActivity.selectedSeason) {
            playerActivity.selectedSeason = seasonIndex;
            playerActivity.buildSeasonTabs();
        }
    }
}
