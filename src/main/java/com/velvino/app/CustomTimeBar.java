/*
 * A media3 DefaultTimeBar whose key presses scrub by 30 seconds and which asks to be redrawn once
 * per second.
 */
package com.velvino.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.media3.ui.DefaultTimeBar;

public final class CustomTimeBar extends DefaultTimeBar {
    public CustomTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, attrs);
        // The key increment comes from getSeekIncrement, 30000 ms.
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
