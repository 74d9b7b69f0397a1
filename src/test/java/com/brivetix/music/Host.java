/*
 * Static helpers shared by the Robolectric tests: one catalogue server per process, which tests
 * may stop and start again, a media info provider, and clicks and waits that advance the main
 * looper's clock in step with the app's timing.
 */
package com.brivetix.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import catalogue.CatalogueServer;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the host gives the app under test: the catalogue stand-in that the "catalogue.url" setting
 * points at, media info for Robolectric's MediaPlayer (10 s a track, prepared in 0.1 s), and a main looper to run.
 */
class Host {
    static CatalogueServer server;
    static int port;

    static void start() throws Exception {
        if (server == null) {
            server = new CatalogueServer(port);
            // The greedy pattern drops everything up to the last colon, so a URL ending in ":1234"
            // gives 1234; a restart after stopServer reuses that port, so catalogue.url stays
            // valid.
            port = Integer.parseInt(server.getURL().replaceAll(".*:", ""));
            System.setProperty("catalogue.url", server.getURL());
        }
        // A new process has had no click yet; the sandbox keeps the last test's.
        Field lastClickTime = BtnClickUtils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        lastClickTime.setLong(null, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
    }

    static void stopServer() {
        server.stop();
        server = null;
    }

    /** Runs the main looper until done holds, while background work finishes. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep plus 10 ms of looper time, so about 5 s of each.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A click a second after the last one, so that none is taken for a double click. */
    static void click(View view) {
        // Robolectric's SystemClock follows the main looper, so idling for a second moves
        // uptimeMillis past the 500 ms gate in BtnClickUtils.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
    }

    /** A click, and what it posts run. */
    static void tap(View view) {
        click(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the row is not laid out after scrolling, and the call then fails with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
