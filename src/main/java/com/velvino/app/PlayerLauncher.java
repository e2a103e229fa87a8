package com.velvino.app;

/** Steps that run before a fullscreen PlayerActivity is started. */
public final class PlayerLauncher {

    private PlayerLauncher() {
    }

    /** Drops any inline player still parked from an earlier launch (see PlayerHandoff.prepare). */
    public static void prepareLaunch() {
        PlayerHandoff.prepare();
    }
}
