package app.channels;

import android.view.View;

import com.velvino.app.PlayerActivity;

public final class SelectOptionClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int index;

    public SelectOptionClickListener(int o, PlayerActivity p) {
        this.index = o;
        this.activity = p;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayerActivity this$0 = this.activity;
        int i = this.index;
        // Clicking the already selected season does nothing. Tabs are rebuilt only when
        // selectedSeason actually changes.
        if (i != this$0.selectedSeason) {
            this$0.selectedSeason = i;
            this$0.buildSeasonTabs();
        }
    }
}
