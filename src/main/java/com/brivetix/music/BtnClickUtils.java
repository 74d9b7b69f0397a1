/*
 * Debounces clicks across the whole app: one static timestamp holds the last accepted click, and
 * any call within 500 ms of it reports a double click.
 */
package com.brivetix.music;

import android.os.SystemClock;

/**
 * Tells a second click that comes too soon after the last one that was let through.
 */
public class BtnClickUtils {
    private static final long MIN_INTERVAL = 500;//毫秒
    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        long interval = time - lastClickTime;
        // A rejected click leaves lastClickTime alone, so taps every 300 ms pass only at 0, 600,
        // 1200 ms and so on.
        if (interval >= 0 && interval < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
