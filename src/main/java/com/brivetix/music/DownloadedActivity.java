/*
 * Lists the downloaded tracks from DownloadedMusic in a vertical list inside a PlayerActivity.
 * Tapping a row plays the track, and the row's delete icon removes it. onCreate starts the banner
 * and interstitial ads, sets up the toolbar and the inherited player, then takes snapshots of the
 * titles and paths that the adapter reads by row position. After each delete both snapshots are
 * re-read from DownloadedMusic. Leaving by the back key or the up arrow resets mMusicPlayer first.
 */
package com.brivetix.music;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

public class DownloadedActivity extends PlayerActivity {
    private RecyclerView mRecyclerView; //列表
    private HomeAdapter mAdapter;
    /**
     * Parallel to mPaths: index i in both lists is the same track, so the two lists are always
     * replaced together.
     */
    private List<String> mItems;//已下载歌曲标题列表
    private List<String> mPaths;//已下载歌曲路径列表
    private Toolbar mToolbar;
    /**
     * Assigned only in initInterstitialAds, so showInterstitial needs onCreate to have run first.
     */
    InterstitialAd mInterstitialAd;//插屏广告

    //展示Banner广告
    public void showBannerAds() {
        // The SDK is initialized before the banner request; the banner's visibility is changed
        // only in the listener callbacks below.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
        // Set an AdListener on the AdView to respond to lifecycle events for the ad.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Make the ad visible.
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Hide the ad.
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    //初始化插屏广告
    public void initInterstitialAds() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Starts the next load as soon as a shown ad is dismissed, so showInterstitial can
                // find a loaded ad again later.
                requestNewInterstitial();
            }
        });
        // First load, so an ad may already be ready by the time showInterstitial is called.
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        // The test device setting makes requests from the matching device receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void showInterstitial() {
        // Silently does nothing while no ad has finished loading, so callers need no check of
        // their own.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);

        //显示广告
        showBannerAds();
        initInterstitialAds();
        //设置toolbar
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Downloaded Music");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs before the adapter is attached, so the inherited player is set up before any row
        // can be tapped and call showPlayer.
        initPlayer();

        // Snapshots read once here; only the delete handler below refreshes them.
        mItems = DownloadedMusic.getItems();
        mPaths = DownloadedMusic.getPaths();
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(1));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter = new HomeAdapter());//使用adapter填充
    }

    @Override
    public void onBackPressed() {
        // Resets the player before leaving; the up-arrow path below does the same.
        mMusicPlayer.reset();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow exists because of setDisplayHomeAsUpEnabled in onCreate; after finish()
            // the item is still passed on to super.
            case android.R.id.home:
                mMusicPlayer.reset();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder
                    (LayoutInflater.from(DownloadedActivity.this).inflate(R.layout.downloaded_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // The title is captured at bind time, and the delete uses it as the key, so
            // DownloadedMusic removes the file by name rather than by index; for example,
            // "song.mp3" shows as "song ".
            final String title = mItems.get(position);
            // Only the ".mp3" ending becomes a space.
            holder.tvTrackTitle.setText(title.replaceAll("\\.mp3$", " "));
            //删除指定歌曲
            holder.ivMusicDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BtnClickUtils.isFastDoubleClick()) {
                        // After removal both lists are reloaded, and the rows from position onward
                        // are rebound so their listeners capture the shifted indices; for example,
                        // deleting row 1 of 4 leaves 3 items, and the old rows 2–3 rebind as 1–2.
                        DownloadedMusic.deleteMusic(title);
                        mAdapter.notifyItemRemoved(position);
                        mItems = DownloadedMusic.getItems();
                        mPaths = DownloadedMusic.getPaths();
                        mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BtnClickUtils.isFastDoubleClick()) {
                        // Path and title come from the same index of the parallel lists; the title
                        // is trimmed the same way as the row text.
                        showPlayer(mPaths.get(position), mItems.get(position).replaceAll("\\.mp3$", " "));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows whichever list mItems currently holds, so the count drops after a delete
            // reload.
            return mItems.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvTrackTitle;
            ImageView ivMusicDelete;

            public MyViewHolder(View view) {
                super(view);
                tvTrackTitle = view.findViewById(R.id.track_title);
                ivMusicDelete = view.findViewById(R.id.iv_delete);
            }

        }
    }
}
