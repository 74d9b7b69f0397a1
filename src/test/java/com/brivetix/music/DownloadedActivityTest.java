/*
 * Drives DownloadedActivity as a user would, opening it through MainActivity's menu, against a
 * folder seeded with two tracks and one other file. Host supplies clicks that step the main looper
 * past the double-click gate, and the media timing that Robolectric's MediaPlayer follows. The
 * tests cover the listing, the playback controls and the polling thread, deletion, leaving the
 * screen, and the ad views.
 */
package com.brivetix.music;

import static com.brivetix.music.Host.row;
import static com.brivetix.music.Host.tap;
import static com.brivetix.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadedActivityTest {
    /**
     * The same shared instance the activity plays through, so its state can be asserted directly.
     */
    private final MediaPlayer player = MusicPlayer.getInstance();
    private DownloadedActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Written out of order and with one file that is not .mp3, so both the sorting and the
        // filtering show; the content does not matter, because Host's media info provider answers
        // for any source.
        for (String name : new String[]{"B Song.mp3", "A Song.mp3", "notes.txt"}) {
            Files.write(new File(DownloadedMusic.getFolder(), name).toPath(), new byte[]{1});
        }
        activity = open();
        list = activity.findViewById(R.id.recycler_view);
    }

    /** Opens the screen from MainActivity's menu item. */
    private static DownloadedActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the real menu item yields the intent that MainActivity starts, which then
        // builds the screen.
        shadowOf(main).clickMenuItem(R.id.action_downloaded);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DownloadedActivity downloaded = Robolectric.buildActivity(DownloadedActivity.class, intent).setup().get();
        // Lets the work posted during setup run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return downloaded;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean shows(ImageView button, int icon) {
        return button.getDrawable().getConstantState()
                .equals(activity.getResources().getDrawable(icon).getConstantState());
    }

    /** The seek bar's polling threads alive in this process. */
    private static long pollers() {
        // The polling thread is an anonymous Thread subclass declared inside PlayerActivity, so
        // its enclosing class identifies it.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == PlayerActivity.class).count();
    }

    private void playFirst() throws Exception {
        tap(row(list, 0));
        waitFor(player::isPlaying);
    }

    @Test
    public void listsTracksAndPlaysPausesSeeksAndCloses() throws Exception {
        // Three files are present, but only the two .mp3 files become rows, A before B.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("A Song ", title(row(list, 0)));
        assertEquals("B Song ", title(row(list, 1)));

        // Clicks without idling, so the loading state is seen before preparation finishes.
        Host.click(row(list, 0));
        ImageView play = activity.findViewById(R.id.player_play_button);
        SeekBar seekBar = activity.findViewById(R.id.player_seek_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player).getVisibility());
        assertNotNull(play.getAnimation());
        assertFalse(play.isClickable());
        // waitFor advances the looper clock past the 100 ms preparation, which fires onPrepared.
        waitFor(player::isPlaying);
        assertEquals("A Song ", ((TextView) activity.findViewById(R.id.player_track_title)).getText());
        assertEquals(DataSource.toDataSource(new File(DownloadedMusic.getFolder(), "A Song.mp3").getAbsolutePath()),
                shadowOf(player).getDataSource());
        assertNull(play.getAnimation());
        assertTrue(shows(play, R.mipmap.ic_pause_white_48dp));
        assertTrue(seekBar.isEnabled());
        long polling = pollers();

        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        // Half of max 100 on the 10000 ms track gives 10000 * 50 / 100 = 5000.
        assertEquals(5000, player.getCurrentPosition());

        tap(play);
        assertFalse(player.isPlaying());
        assertTrue(shows(play, R.mipmap.ic_play_arrow_white_48dp));
        tap(play);
        assertTrue(player.isPlaying());
        assertTrue(shows(play, R.mipmap.ic_pause_white_48dp));
        // Pause and play again, then switch tracks; none of these may start another polling
        // thread.
        tap(play);
        tap(play);
        tap(row(list, 1));
        waitFor(player::isPlaying);
        assertEquals(polling, pollers()); // one thread follows playback through pauses and tracks

        // Closing resets the player, so it no longer reports playing.
        tap(activity.findViewById(R.id.player_close_button));
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
        assertFalse(player.isPlaying());
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        // The row's delete button removes the file and its row, and the next file moves up to
        // position 0.
        tap(row(list, 0).findViewById(R.id.iv_delete));
        assertFalse(new File(DownloadedMusic.getFolder(), "A Song.mp3").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("B Song ", title(row(list, 0)));
    }

    @Test
    public void backAndUpStopPlayback() throws Exception {
        playFirst();
        // Back on this screen must both finish it and stop the shared player.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying());

        // Reopened because the first screen is finishing.
        activity = open();
        list = activity.findViewById(R.id.recycler_view);
        playFirst();
        // The up arrow must do here what back does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying());
    }

    @Test
    public void bannerShowsAndPausingShowsTheInterstitialThenLoadsTheNext() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // An interstitial is loaded as soon as the screen opens.
        assertTrue(activity.mInterstitialAd.isLoaded());
        playFirst();

        // Uses performClick without idling, so the state between showing the ad and loading the
        // next one can be seen.
        activity.findViewById(R.id.player_play_button).performClick();
        assertFalse(activity.mInterstitialAd.isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mInterstitialAd.isLoaded());
    }
}
