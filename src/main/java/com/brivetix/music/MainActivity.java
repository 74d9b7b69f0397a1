/*
 * Hosts the catalogue browser and its player. Messages 2 to 4 reach the handler inherited from
 * PlayerActivity, and handleOtherMessage turns each into playback or a new MusicFragment, which
 * showMusic stacks over the current one. Back and the up arrow pop that stack, and showTitle then
 * retitles the toolbar from whichever fragment is on top. The track last played from a list is
 * kept so that the player's download button can save it through an AsyncTask.
 */
package com.brivetix.music;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The start: the genre index, and the track lists that open from it. Each list is added over the
 * one before, which is hidden, so that back shows that one again as it was. The bottom player
 * can also download the playing track.
 */
public class MainActivity extends PlayerActivity {
    /**
     * Set only by message 2, and null until a track has been played from a list.
     */
    private MusicData mPlayingMusic;//播放中的歌曲

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Must follow setContentView, because initPlayer looks up the player's views in this
        // layout.
        initPlayer();

        //下载播放中的歌曲
        View downloadButton = findViewById(R.id.player_download_button);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadMusic(mPlayingMusic);
            }
        });

        // On recreation the fragment manager restores its own fragments, and adding one here as
        // well would stack a second index.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new IndexFragment()).commit();
        }
    }

    /**
     * Message 2 plays the track at arg1 of the list in obj; 3 opens the uploads of the artist in
     * obj; 4 opens the genre in obj.
     */
    @Override
    protected void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // obj must be a List<MusicData> and arg1 a valid index into it; the cast is
                // unchecked.
                mPlayingMusic = ((List<MusicData>) msg.obj).get(msg.arg1);
                // Plays from the first file's URL, which is the same URL that downloadMusic
                // fetches.
                showPlayer(mPlayingMusic.getFiles().get(0).getDownload_url(), mPlayingMusic.getUpload_name());
                break;
            case 3:
                // Builds the artist query from the catalogue base URL, sorted by num_scores and
                // filtered by user, and passes tag 1; a genre passes tag 0.
                showMusic(new MusicFragment(), (String) msg.obj, MusicFragment.getCatalogueURL()
                        + "/api/query&f=js&sort=num_scores&user=" + msg.obj, 1);
                break;
            case 4:
                MusicFragment fragment = new MusicFragment();
                String genre = (String) msg.obj;
                // Page 0 of the genre's list, with the URL built by the fragment itself.
                showMusic(fragment, genre, fragment.getGenreMusicURL(genre, 0).toString(), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the list over the shown fragment, which is hidden and kept on the back stack.
     */
    private void showMusic(MusicFragment fragment, String title, String url, int tag) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Url", url);
        args.putInt("Tag", tag);
        fragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        // Hiding instead of replacing keeps the lower list's view and rows, and the back-stack
        // entry undoes both the hide and the add on back.
        manager.beginTransaction()
                .hide(manager.findFragmentById(R.id.container))
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Titles the toolbar after the fragment on top, a list as its onCreateView does.
     */
    private void showTitle() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.container);
        // Any other fragment leaves the title as it was.
        if (top instanceof MusicFragment) {
            getSupportActionBar().setTitle(((MusicFragment) top).getToolbarTitle());
        } else if (top instanceof IndexFragment) {
            getSupportActionBar().setTitle(((IndexFragment) top).getTitle());
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    @Override
    public void onBackPressed() {
        // Pops the back stack immediately, so showTitle reads the fragment that is now on top;
        // with an empty stack it finishes the activity.
        super.onBackPressed();
        showTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchTextListener(this, searchView));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow that a search shows goes back to the genre index.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showTitle();
                setDisplayHomeAsUpEnabled(false);
                break;
            case R.id.action_downloaded:
                startActivity(new Intent(this, DownloadedActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the track into DownloadedMusic's folder as "<upload_name>.mp3", off the main thread,
     * and toasts when it is done or has failed.
     */
    public void downloadMusic(final MusicData music) {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // Written beside the track first, so that a failure leaves no broken track.
                File folder = DownloadedMusic.getFolder();
                File part = new File(folder, music.getUpload_name() + ".mp3.part");
                try {
                    // params[0] is the first file's download URL, as passed to execute below.
                    HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                    connection.setConnectTimeout(7000);
                    connection.setReadTimeout(12000);
                    // Both streams close before the rename, so the part file is complete on disk
                    // when it gets its final name.
                    try (InputStream inputStream = connection.getInputStream();
                         OutputStream outputStream = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int count; (count = inputStream.read(buffer)) > 0; ) {
                            outputStream.write(buffer, 0, count);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // A failed rename returns false, which shows the failure toast.
                    return part.renameTo(new File(folder, music.getUpload_name() + ".mp3"));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes whatever was written so far; a later download opens the part file
                    // afresh in any case.
                    part.delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // onPostExecute runs on the main thread, where the toast may be shown.
                Toast.makeText(MainActivity.this, done ? "Downloaded " + music.getUpload_name() + "."
                        : "Download failed.", Toast.LENGTH_SHORT).show();
            }
        }.execute(music.getFiles().get(0).getDownload_url());
    }
}
