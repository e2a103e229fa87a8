package com.velvino.app;

import android.content.Context;
import android.util.AttributeSet;

public final class CustomTimeBar extends androidx.media3.ui.b_2 {
    public CustomTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs, attrs, 0);
        setKeyTimeIncrement(getSeekIncrement());
    }

    public final long getSeekIncrement() {
        return 30000;
    }

    @Override
    public long getPreferredUpdateDelay() {
        return 1000L;
    }
}
