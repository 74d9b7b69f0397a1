/*
 * Runs MainActivity against Host's catalogue server, which each setUp starts again if a test
 * stopped it. Helpers find the fragment on top of the container and wait for a list to leave its
 * loading state. The tests then check the genre grid, genre and artist lists with paging and a
 * retry after a network error, the back stack and titles, playback and download, and the search's
 * up arrow.
 */
package com.brivetix.music;

import static com.brivetix.music.Host.list;
import static com.brivetix.music.Host.row;
import static com.brivetix.music.Host.tap;
import static com.brivetix.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // setup runs create through resume, so the index fragment is already added.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the genre tile at position and waits for its list to settle. */
    private MusicFragment openGenre(int position) throws Exception {
        tap(row(list(top()), position));
        return settled();
    }

    private MusicFragment settled() throws Exception {
        final MusicFragment list = (MusicFragment) top();
        // The progress bar goes away when a load ends, whether it filled the list, found nothing
        // or failed.
        waitFor(() -> list.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void startShowsTheGenreGrid() throws Exception {
        assertEquals("Brivetix Music", title());
        RecyclerView grid = list(top());
        // The grid holds 53 genres, with hip_hop first, shown under its raw name.
        assertEquals(53, grid.getAdapter().getItemCount());
        assertEquals("hip_hop", text(row(grid, 0), R.id.genre_title));
        final ImageView cover = row(grid, 0).findViewById(R.id.genre_cover);
        // The cover arrives asynchronously, so the test waits for it.
        waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void genreTapListsItsTracksMostScoredFirst() throws Exception {
        View tile = row(list(top()), 0);
        tap(tile);
        // No looper time has passed since tap, so this click falls inside the 500 ms gate.
        tile.performClick(); // a double click opens nothing more
        MusicFragment genre = settled();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The title is the genre with underscores turned into spaces and a leading #.
        assertEquals("#hip hop", title());
        RecyclerView tracks = list(genre);
        // One page of 50, with the most scored first, since the query sorts by num_scores.
        assertEquals(50, tracks.getAdapter().getItemCount());
        assertEquals("Night Drive", text(row(tracks, 0), R.id.track_title));
        assertEquals("lena_vox", text(row(tracks, 0), R.id.track_artist));
        assertEquals("98", text(row(tracks, 0), R.id.track_scores));
        assertEquals("Low Tide", text(row(tracks, 1), R.id.track_title));

        activity.onBackPressed();
        // Genre 3 has no tracks on the server, so its list shows the empty message.
        MusicFragment empty = openGenre(3);
        assertEquals("#trip hop", title());
        assertEquals("No results found.", ((TextView) empty.getView().findViewById(R.id.tv_warning_message)).getText());
    }

    @Test
    public void failedListOffersATapThatLoadsAgain() throws Exception {
        // With the server down, the first load fails and offers a retry.
        Host.stopServer();
        MusicFragment genre = openGenre(0);
        TextView warning = genre.getView().findViewById(R.id.tv_warning_message);
        assertEquals("Network error. Tap to load again.", warning.getText());

        Host.start();
        // Clicking the fragment's root view retries, and the loading state shows at once, before
        // any reply.
        Host.click(genre.getView());
        assertEquals(View.VISIBLE, genre.getView().findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, warning.getVisibility());
        final RecyclerView tracks = list(genre);
        waitFor(() -> tracks.getAdapter() != null);
        assertEquals(50, tracks.getAdapter().getItemCount());
    }

    @Test
    public void lastRowLoadsTheNextPage() throws Exception {
        MusicFragment genre = openGenre(0);
        final RecyclerView tracks = list(genre);
        // Stopped after the first page, so binding the last row asks for the second page and
        // fails.
        Host.stopServer();
        View last = row(tracks, 49);
        waitFor(() -> "Network error.".equals(ShadowToast.getTextOfLatestToast()));
        // The failure toast is the only sign: the row's loading label hides and no rows are added.
        assertEquals(View.GONE, last.findViewById(R.id.tv_loading).getVisibility());
        assertEquals(50, tracks.getAdapter().getItemCount());

        Host.start();
        final RecyclerView.Adapter adapter = tracks.getAdapter();
        final List<String> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // Binding position 49 again on a spare holder repeats what scrolling to the last row does.
        RecyclerView.ViewHolder again = adapter.createViewHolder(tracks, 0);
        adapter.bindViewHolder(again, 49);
        adapter.bindViewHolder(again, 49); // bound again before the page has come: no second request
        // The second page holds 5 tracks, which arrive as one insertion after the first 50.
        waitFor(() -> adapter.getItemCount() >= 55);
        final View end = row(tracks, 54);
        // Row 54 is the last of the 55.
        assertEquals("Beat Sketch 53", text(end, R.id.track_title));
        // The page after the last one is empty: the row's label goes, and no warning covers the list.
        waitFor(() -> end.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
        assertEquals(55, adapter.getItemCount());
        assertEquals("50+5", inserted.get(0));
        assertEquals(View.GONE, genre.getView().findViewById(R.id.tv_warning_message).getVisibility());
    }

    @Test
    public void artistTapListsTheirUploadsAndBackRestoresEachScreen() throws Exception {
        RecyclerView genreTracks = list(openGenre(0));
        // Tapping a row's artist name opens that artist's uploads over the genre list.
        tap(row(genreTracks, 0).findViewById(R.id.track_artist));
        final MusicFragment artist = (MusicFragment) top();
        final RecyclerView tracks = list(artist);
        waitFor(() -> tracks.getAdapter() != null);
        assertEquals("#lena vox", title());
        assertEquals("First Sketch", text(row(tracks, 0), R.id.track_title));
        assertEquals(31, tracks.getAdapter().getItemCount());
        // Inside the artist's own list the name opens nothing more, so the stack keeps two
        // entries.
        tap(row(tracks, 30).findViewById(R.id.track_artist));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Each back shows the hidden list again, with the title and rows it had before.
        activity.onBackPressed();
        assertEquals("#hip hop", title());
        assertTrue(top().isVisible());
        assertEquals(50, genreTracks.getAdapter().getItemCount());
        activity.onBackPressed();
        assertEquals("Brivetix Music", title());
        assertTrue(top() instanceof IndexFragment);
    }

    @Test
    public void trackTapPlaysItAndDownloadSavesIt() throws Exception {
        tap(row(list(openGenre(0)), 0));
        View player = activity.findViewById(R.id.player);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Night Drive", ((TextView) activity.findViewById(R.id.player_track_title)).getText());
        waitFor(() -> MusicPlayer.getInstance().isPlaying());
        // Asks the server directly for its top hip_hop remix track, to learn the URL the app must
        // have played.
        String first = new BufferedReader(new InputStreamReader(new URL(Host.server.getURL()
                + "/api/query&f=js&tags=hip_hop&reqtags=remix&sort=num_scores&limit=1").openStream())).readLine();
        String url = JSON.parseArray(first, MusicData.class).get(0).getFiles().get(0).getDownload_url();
        assertEquals(DataSource.toDataSource(url), shadowOf(MusicPlayer.getInstance()).getDataSource());
        final SeekBar seekBar = activity.findViewById(R.id.player_seek_bar);
        // Progress above 0 shows that the polling thread is running.
        waitFor(() -> seekBar.getProgress() > 0);

        tap(activity.findViewById(R.id.player_download_button));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Downloaded Night Drive.", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadedMusic.getItems().contains("Night Drive.mp3"));
        // The saved file must hold the full byte count the server sends for this track.
        assertEquals(417 * 39, new File(DownloadedMusic.getFolder(), "Night Drive.mp3").length());

        Host.stopServer();
        // With the server down the download fails, and the track saved before stays the only one.
        tap(activity.findViewById(R.id.player_download_button));
        waitFor(() -> "Download failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, DownloadedMusic.getItems().size());
        Host.start();
    }

    @Test
    public void searchShowsTheUpArrowThatGoesBackToTheIndex() throws Exception {
        openGenre(0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();
        // Typing without submitting must already show the up arrow.
        box.setQuery("jazz", false);
        assertEquals("jazz", box.getQuery().toString());
        ActionBar bar = activity.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        box.setQuery("jazz", true);
        // Submitting closes the search box back to its icon.
        assertTrue(box.isIconified());

        // Up pops the genre list and clears the arrow, as onOptionsItemSelected does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(top() instanceof IndexFragment);
        assertEquals("Brivetix Music", title());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
