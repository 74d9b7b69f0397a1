/*
 * Loads a list of tracks from a catalogue URL on a background task, parses the JSON into MusicData
 * and shows the tracks in a RecyclerView. The first load uses the "Url" argument. When mTag is 0,
 * binding the last row asks for the next page of the "Title" genre by offset and appends the
 * results. A failed first load replaces the spinner with a warning, and tapping the root view
 * retries. Row and artist taps are not handled here but passed as messages to the hosting
 * activity's handler. onCreate must run before onCreateView, because the activity, the handler and
 * the list are set there.
 */
package com.brivetix.music;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends Fragment implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private HomeAdapter mAdapter;
    private MainActivity mActivity;
    private CircularProgressBar mCircularProgressBar;
    /**
     * Every loaded track, shared by the adapter and the fetch task; the code here only appends to
     * it, so adapter positions stay valid.
     */
    private List<MusicData> mMusicData;
    private HttpURLConnection mConnection;
    /**
     * Handler of the hosting MainActivity; row taps send what 2 and artist taps send what 3
     * through it.
     */
    private Handler mHandler;
    private View root;
    private String mStrTitle;
    private String mUrl;
    /**
     * Taken from the "Tag" argument: 0 turns on paging at the last row, and 1 stops artist taps
     * from sending messages.
     */
    private int mTag;
    private TextView mWarningMessage;
    /**
     * True while a next-page request is in flight; onBindViewHolder sets it and onPostExecute
     * clears it, so scrolling past the last row again sends no second request.
     */
    private boolean mLoadingPage;
    private String TAG = "MusicFragment";

    public String getTitle() {
        return mStrTitle;
    }

    /**
     * The title as the toolbar shows it, e.g. "#hip hop" for "hip_hop".
     */
    public String getToolbarTitle() {
        return "#" + mStrTitle.replaceAll("_", " ");
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Runs only after the first page arrives; mAdapter stays null until then, and paged inserts
     * rely on it existing.
     */
    public void showRecyclerView() {
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(1));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(mAdapter = new HomeAdapter());
        // progressiveStop followed by setIndeterminate(false) ends the spinner's animation.
        mCircularProgressBar.progressiveStop();
        mCircularProgressBar.setIndeterminate(false);
    }

    /**
     * Stops the spinner and shows msg in place of the list, for a failed or empty first load.
     */
    public void showWarningMessage(String msg) {
        mCircularProgressBar.progressiveStop();
        mCircularProgressBar.setIndeterminate(false);
        mWarningMessage.setText(msg);
        mWarningMessage.setVisibility(View.VISIBLE);
    }

    /**
     * The catalogue's address: the system property "catalogue.url", else the public server.
     */
    public static String getCatalogueURL() {
        return System.getProperty("catalogue.url", "http://ccmixter.org");
    }

    /**
     * Builds one page query of 50 tracks sorted by score; for genre "hip_hop" and offset 50 it
     * appends
     * "/api/query&limit=50&f=js&offset=50&reqtags=remix&tags=hip_hop&type=any&sort=num_scores" to
     * the catalogue address.
     */
    public StringBuilder getGenreMusicURL(String genre, int offset) {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(getCatalogueURL());
        sbUrl.append("/api/query&limit=50&f=js");
        sbUrl.append("&offset=");
        sbUrl.append(offset + "");
        sbUrl.append("&reqtags=remix");
        sbUrl.append("&tags=");
        sbUrl.append(genre);
        sbUrl.append("&type=any");
        sbUrl.append("&sort=num_scores");
        return sbUrl;
    }

    /**
     * A location of 0 means the first load, and loading may then be null; a location above 0 is
     * the index to append at, and loading is that row's label to hide. doInBackground does the
     * network work off the main thread, and onPostExecute updates views on it.
     */
    public void setMusicData(String url, final int location, final TextView loading) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // An answer, or a failure, lets the last row ask for the next page again.
                mLoadingPage = false;
                // doInBackground returns null on any failure, and that case is handled as a null
                // list below.
                List<MusicData> musicDatas = JSON.parseObject(s,
                        new TypeReference<List<MusicData>>() {
                        });
                if (musicDatas == null) {
                    // A failed next page keeps the shown list, hides the row label and shows a
                    // toast. A failed first load shows a warning and makes the root clickable for
                    // a retry.
                    if (location > 0) {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(mActivity, "Network error.", Toast.LENGTH_SHORT).show();
                    } else {
                        root.setClickable(true);
                        showWarningMessage("Network error. Tap to load again.");
                    }
                } else if (musicDatas.size() == 0 && location == 0) {
                    showWarningMessage("No results found.");
                } else {
                    mWarningMessage.setVisibility(View.GONE);
                    // The paging caller passes the current size, so this appends. An empty page
                    // after the last one adds nothing and only hides the row's label.
                    mMusicData.addAll(location, musicDatas);
                    if (location > 0) {
                        loading.setVisibility(View.GONE);
                        mAdapter.notifyItemRangeInserted(location, musicDatas.size());
                    } else {
                        showRecyclerView();
                    }
                }

            }


            @Override
            protected String doInBackground(String... params) {
                try {
                    URL url = new URL(params[0]);
                    mConnection = (HttpURLConnection) url.openConnection();
                    //需要设定超时 setConnectTimeout、setReadTimeout
                    mConnection.setConnectTimeout(7000);
                    mConnection.setReadTimeout(12000);
                    //getResponseCode耗时
                    mConnection.getResponseCode();
                    InputStream inputStream = mConnection.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // Only the first line of the body is read, so the whole JSON array must arrive
                    // on one line.
                    String s = bufferedReader.readLine();
                    // An empty body gives a null line and falls through to return null.
                    if (s != null) {
                        bufferedReader.close();
                        inputStreamReader.close();
                        inputStream.close();
                        return s;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Releases the connection whether the line came, the body was empty or reading failed.
                    if (mConnection != null) {
                        mConnection.disconnect();
                    }
                }
                // Reached after any exception or an empty body; onPostExecute treats null as a
                // network error.
                return null;
            }
        }.execute(url);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e(TAG, "onAttach");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a MainActivity, or this cast throws.
        mActivity = (MainActivity) getActivity();
        mHandler = mActivity.updateUIHandler;
        mMusicData = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_main, container, false);
        // The retry listener does something only while the root is clickable, which happens after
        // a failed first load.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "setOnClickListener");
                // Clears clickability at once so that repeated taps start only one reload.
                root.setClickable(false);
                mWarningMessage.setVisibility(View.GONE);
                mCircularProgressBar.setIndeterminate(true);
                setMusicData(mUrl, 0, null);
            }
        });
        // Not clickable until a first load fails.
        root.setClickable(false);

        mRecyclerView = root.findViewById(R.id.recycler_view);
        mCircularProgressBar = root.findViewById(R.id.progress_bar);
        mCircularProgressBar.setIndeterminate(true);
        mWarningMessage = root.findViewById(R.id.tv_warning_message);
        // Arguments must be set and carry "Title", "Url" and "Tag".
        mStrTitle = getArguments().getString("Title");
        mUrl = getArguments().getString("Url");
        mTag = getArguments().getInt("Tag");
        // The first load uses the given Url as it is, not getGenreMusicURL, and starts at location
        // 0.
        setMusicData(mUrl, 0, null);
        // Hides the toolbar's up arrow and titles the toolbar with this genre.
        mActivity.setDisplayHomeAsUpEnabled(false);
        mActivity.getSupportActionBar().setTitle(getToolbarTitle());
        Log.e(TAG, "onCreateView");
        return root;
    }

    /**
     * One row per mMusicData entry; the last row also holds the label shown while the next page
     * loads.
     */
    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Binding the last row fetches the next page, unless one is on its way. With 50 items
            // loaded, it requests offset 50 and inserts at 50.
            if (position == mMusicData.size() - 1 && mTag == 0 && !mLoadingPage) {
                mLoadingPage = true;
                holder.tvLoading.setVisibility(View.VISIBLE);
                setMusicData(getGenreMusicURL(mStrTitle, mMusicData.size()).toString(), mMusicData.size(), holder.tvLoading);
            }
            holder.tvTrackScores.setText(mMusicData.get(position).getUpload_num_scores());
            holder.tvTrackTitle.setText(mMusicData.get(position).getUpload_name());
            holder.tvTrackArtist.setText(mMusicData.get(position).getUser_name());
            // Sends the artist name as what 3 unless mTag is 1; BtnClickUtils drops taps that come
            // too fast.
            holder.tvTrackArtist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BtnClickUtils.isFastDoubleClick()) {
                        if (mTag != 1) {
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = holder.tvTrackArtist.getText().toString();
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        Log.e("tvTrackArtist", "FastDoubleClick");
                    }
                }
            });
            // Sends what 2 with the bound position in arg1 and the whole track list in obj, so the
            // receiver can play from that index.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BtnClickUtils.isFastDoubleClick()) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = position;
                        msg.obj = mMusicData;
                        mHandler.sendMessage(msg);
                    } else {
                        Log.e(TAG, "FastDoubleClick");
                    }
                    Log.e(TAG, holder.getLayoutPosition() + "");
                    Log.e(TAG, mMusicData.get(position).getUpload_name());
                    Log.e(TAG, mMusicData.get(position).getUser_name());
                    Log.e(TAG, mMusicData.get(position).getUpload_num_scores() + "");
                    // Assumes the track has at least one file; an empty files list makes get(0)
                    // throw.
                    Log.e(TAG, mMusicData.get(position).getFiles().get(0).getDownload_url());
                }
            });
        }

        @Override
        public int getItemCount() {

            // Rows match loaded tracks exactly, so the last row is the trigger for the next page.
            return mMusicData.size();
        }

        /**
         * Holds the row's views so they are looked up once per row, not on every bind.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvTrackArtist;
            TextView tvTrackTitle;
            TextView tvTrackScores;
            TextView tvLoading;

            public MyViewHolder(View view) {
                super(view);
                tvTrackArtist = view.findViewById(R.id.track_artist);
                tvTrackTitle = view.findViewById(R.id.track_title);
                tvTrackScores = view.findViewById(R.id.track_scores);
                tvLoading = view.findViewById(R.id.tv_loading);
            }
        }
    }
}
