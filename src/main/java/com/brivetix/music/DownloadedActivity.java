package com.brivetix.music;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.List;

/**
 * Lists the downloaded tracks and plays one at a time in the bottom player, whose seek bar follows
 * playback while isRun is true.
 */
public class DownloadedActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView; //列表
    private HomeAdapter mAdapter;
    private List<String> mItme;//已下载歌曲标题列表
    private List<String> mPath;//已下载歌曲路径列表
    private MediaPlayer mMusicPlayer;//音乐播放器
    private SeekBar mSeekBar;//播放器进度条
    private TextView mPlayerTrackTitle;//播放器标题
    private int mSeekBarProgress;//播放进度大小
    private ImageView mPlayButton;//播放按钮
    private boolean isRun;//进度条运行，播放中
    private LinearLayout mPlayerLayout;//播放器全局布局
    private Animation mOperatingAnim;//旋转图标
    private Toolbar mToolbar;
    InterstitialAd mInterstitialAd;//插屏广告

    /**
     * Runs on the main thread. Message 0 pushes the last computed progress to the seek bar;
     * message 1 returns the bar to the start.
     */
    public Handler updateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    mSeekBar.setProgress(mSeekBarProgress);
                    break;
                case 1:
                    mSeekBar.setProgress(mSeekBar.getMax() * 0);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Each call starts another polling thread. It samples progress every 10 ms until isRun turns
     * false, then sends one reset message.
     */
    public void updateSeekBarUI() {
        new Thread() {
            @Override
            public void run() {
                while (isRun) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Computed off the main thread, but only the handler touches the view.
                    mSeekBarProgress = getSeekBarProgress();
                    updateUIHandler.sendEmptyMessage(0);

                }
                updateUIHandler.sendEmptyMessage(1);

            }


        }.start();
    }

    /**
     * Reset first, because setDataSource is only accepted while the player is idle. prepareAsync
     * returns at once, and playback starts only in onPrepared.
     */
    public void playerMusic(String path) {
        //每次点击是重置，重新播放音乐
        mMusicPlayer.reset();
        try {
            mMusicPlayer.setDataSource(path);
            mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMusicPlayer.prepareAsync();
            mMusicPlayer.setLooping(false);//是否循环
            mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //播放完重设播放器状态

                    isRun = false;
                    mPlayButton.setImageResource(R.mipmap.ic_play_arrow_white_48dp);
                    mSeekBar.setEnabled(false);
                    Log.e("setOnCompletionListener", "setOnCompletionListener");

                }
            });
            mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Re-enables the controls that the item click disabled, and stops the loading
                    // spin.
                    mPlayButton.setImageResource(R.mipmap.ic_pause_white_48dp);
                    mPlayButton.clearAnimation();
                    mPlayButton.setClickable(true);
                    mSeekBar.setEnabled(true);
                    isRun = true;
                    mMusicPlayer.start();
                    updateSeekBarUI();
                    Log.e("setOnPreparedListener", "onPrepared");
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns position scaled to the seek bar range. For example, 30000 ms into a 120000 ms track
     * with max 100 gives (3000000 + 1) / 120000 = 25. A zero duration makes the long division
     * throw, and 0 is returned.
     */
    public int getSeekBarProgress() {
        long position = mMusicPlayer.getCurrentPosition();
        long time = mMusicPlayer.getDuration();
        long max = mSeekBar.getMax();
        long result = 0;
        try {
            long scaled = position * max + 1;
            result = scaled / time;
        } catch (Exception e) {
            // 时长为0时忽略
        }
        return (int) result;
    }

    //展示Banner广告
    public void showBannerAds() {
        // The banner stays hidden until onAdLoaded makes it visible, and it is hidden again if
        // loading fails.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        final AdView mAdView = (AdView) findViewById(R.id.adView);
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

        // Loads the next ad as soon as one is closed, so a later pause can show one.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_HASH")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing if no ad has finished loading yet.
     */
    public void showInterstitial() {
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
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("Downloaded Music");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Every reset and start in this activity goes through this player instance.
        mMusicPlayer = MusicPlayer.getInstance();
        mSeekBar = (SeekBar) findViewById(R.id.player_seek_bar);
        mPlayerTrackTitle = (TextView) findViewById(R.id.player_track_title);
        mPlayButton = (ImageView) findViewById(R.id.player_play_button);
        mPlayerLayout = (LinearLayout) findViewById(R.id.player);

        //旋转
        mOperatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        //匀速旋转
        LinearInterpolator lin = new LinearInterpolator();
        mOperatingAnim.setInterpolator(lin);

        //播放开始暂停按钮
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon on the button is the only playback state checked here: the play icon
                // means paused, so resume; otherwise pause.
                if (mPlayButton.getDrawable().getCurrent().getConstantState().equals
                        (getResources().getDrawable(R.mipmap.ic_play_arrow_white_48dp).getConstantState())) {
                    Log.e("mPlayButton", "播放");
                    //显示为播放图标时，表明歌曲处于暂停状态，继续播放
                    isRun = true;
                    mSeekBar.setEnabled(true);
                    updateSeekBarUI();
                    mPlayButton.setImageResource(R.mipmap.ic_pause_white_48dp);
                    mMusicPlayer.start();
                } else {
                    Log.e("mPlayButton", "暂停");
                    //暂停时显示插屏广告
                    showInterstitial();

                    mPlayButton.setImageResource(R.mipmap.ic_play_arrow_white_48dp);
                    mMusicPlayer.pause();
                }
            }
        });

        //关闭播放控件动作
        findViewById(R.id.player_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerLayout.setAnimation(AnimationUtils.loadAnimation(DownloadedActivity.this, R.anim.player_in));
                mPlayerLayout.setVisibility(View.GONE);//图标消失
                //重置音频播放器
                mMusicPlayer.reset();
            }
        });

        //进度条监听
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int dest = seekBar.getProgress();
                int time = mMusicPlayer.getDuration();
                int max = seekBar.getMax();

                // Maps the released bar position back to milliseconds. For example, progress 50 of
                // 100 on a 200000 ms track seeks to 100000.
                int position = time * dest / max;

                mMusicPlayer.seekTo(position);
            }
        });

        mItme = DownloadedMusic.getItems();
        mPath = DownloadedMusic.getPaths();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(1));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter = new HomeAdapter());//使用adapter填充
    }

    @Override
    public void onBackPressed() {
        // Stops playback before the activity goes away.
        mMusicPlayer.reset();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow stops playback the same way as the back key.
                mMusicPlayer.reset();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder
                    (LayoutInflater.from(DownloadedActivity.this).inflate(R.layout.downloaded_item, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final String title = mItme.get(position);
            // replaceAll takes a regular expression, so the dot in ".mp3" matches any character.
            // Each match becomes a space.
            holder.tvTrackTitle.setText(title.replaceAll(".mp3", " "));
            //删除指定歌曲
            holder.ivMusicDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BtnClickUtils.isFastDoubleClick()) {
                    } else {
                        // Rows after the removed one keep listeners bound to their old position.
                        // The lists are reloaded and the following rows rebound, so those
                        // positions index the new lists.
                        DownloadedMusic.deleteMusic(title);
                        mAdapter.notifyItemRemoved(position);
                        mItme = DownloadedMusic.getItems();
                        mPath = DownloadedMusic.getPaths();
                        mAdapter.notifyItemRangeChanged(position, mAdapter.getItemCount());
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click judged to be a fast double click is ignored, both here and for
                    // delete.
                    if (BtnClickUtils.isFastDoubleClick()) {
                    } else {
                        playerMusic(mPath.get(position));
                        mPlayerTrackTitle.setText(mItme.get(position).replaceAll(".mp3", " "));
                        //暂停播放阻止用户播放控制
                        mSeekBar.setEnabled(false);
                        mPlayButton.setClickable(false);
                        //图片旋转动画
                        mPlayButton.startAnimation(mOperatingAnim);
                        // Only animates the player in when it is hidden, so switching tracks does
                        // not replay the animation.
                        if (mPlayerLayout.getVisibility() == View.GONE) {
                            mPlayerLayout.setAnimation(AnimationUtils.loadAnimation(DownloadedActivity.this, R.anim.player_out));
                            mPlayerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItme.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvTrackTitle;
            ImageView ivMusicDelete;

            public MyViewHolder(View view) {
                super(view);
                tvTrackTitle = (TextView) view.findViewById(R.id.track_title);
                ivMusicDelete = (ImageView) view.findViewById(R.id.iv_delete);
            }

        }
    }
}
