/*
 * Drives one shared MediaPlayer from a bottom bar with a title, a play/pause button, a seek bar
 * and a close button. showPlayer disables the controls and spins the button, while playerMusic
 * resets the player and prepares the track asynchronously; onPrepared then starts playback,
 * restores the controls and starts a polling thread. That thread and the main-thread handler share
 * mSeekBarProgress and isRun, and the handler passes any other message to handleOtherMessage for
 * subclasses.
 */
package com.brivetix.music;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The bottom player that MainActivity and DownloadedActivity share: one track at a time through
 * MusicPlayer, whose seek bar follows playback while isRun is true.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Assigned in initPlayer; every other method assumes that initPlayer has already run.
     */
    MediaPlayer mMusicPlayer;//音乐播放器
    SeekBar mSeekBar;//播放器进度条
    TextView mPlayerTrackTitle;//播放器标题
    /**
     * Written by the polling thread and read by the handler's message 0.
     */
    int mSeekBarProgress;//播放进度大小
    ImageView mPlayButton;//播放按钮
    /**
     * Cleared only by onCompletion, which lets the polling thread end.
     */
    boolean isRun;//进度条运行，播放中
    LinearLayout mPlayerLayout;//播放器全局布局
    Animation mOperatingAnim;//旋转图标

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
                    mSeekBar.setProgress(0);
                    break;

                default:
                    // MainActivity's messages 2 to 4 arrive here, for example.
                    handleOtherMessage(msg);
                    break;
            }
        }

    };

    /**
     * Starts the polling thread, unless one runs: a pause leaves it running, and only completion,
     * which clears isRun, ends it. It samples progress every 10 ms until isRun turns false, then
     * sends one reset message.
     */
    public void updateSeekBarUI() {
        if (isRun) {
            return;
        }
        // Set before the thread starts, so a second call made right after this one returns at
        // once.
        isRun = true;
        new Thread() {
            @Override
            public void run() {
                while (isRun) {
                    try {
                        // About a hundred updates a second; an interrupt is only logged and the
                        // loop carries on.
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Computed off the main thread, but only the handler touches the view.
                    mSeekBarProgress = getSeekBarProgress();
                    updateUIHandler.sendEmptyMessage(0);

                }
                // Sent once, after the loop ends, so the bar returns to 0 when the track
                // completes.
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
            // Returns before the track is ready; the listeners below carry the work on from there.
            mMusicPlayer.prepareAsync();
            mMusicPlayer.setLooping(false);//是否循环
            // Completion clears isRun, which ends the polling thread and so resets the bar, and it
            // shows the play icon; pressing play afterwards restarts both.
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
                    mMusicPlayer.start();
                    // Returns at once if a thread from an earlier track is still polling, so one
                    // thread serves every track.
                    updateSeekBarUI();
                    Log.e("setOnPreparedListener", "onPrepared");
                }
            });

        } catch (IOException e) {
            // A failed setDataSource is only logged: onPrepared never comes, so the controls stay
            // disabled and the button keeps spinning.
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
        // Widened to long before multiplying, since position * max can pass the int range.
        long position = mMusicPlayer.getCurrentPosition();
        long time = mMusicPlayer.getDuration();
        long max = mSeekBar.getMax();
        long result = 0;
        try {
            result = (position * max + 1) / time;
        } catch (Exception e) {
            // 时长为0时忽略
        }
        return (int) result;
    }

    /**
     * Messages other than 0 and 1, for a screen that posts its own.
     */
    protected void handleOtherMessage(Message msg) {
    }

    /**
     * Called when playback is paused, for a screen that shows an ad then.
     */
    public void showInterstitial() {
    }

    /**
     * Looks up the player's views and wires its controls; call after setContentView.
     */
    protected void initPlayer() {
        // Every reset and start in this activity goes through this player instance.
        mMusicPlayer = MusicPlayer.getInstance();
        // These ids must exist in the content view set before this call.
        mSeekBar = findViewById(R.id.player_seek_bar);
        mPlayerTrackTitle = findViewById(R.id.player_track_title);
        mPlayButton = findViewById(R.id.player_play_button);
        mPlayerLayout = findViewById(R.id.player);

        //旋转
        mOperatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        //匀速旋转
        mOperatingAnim.setInterpolator(new LinearInterpolator());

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
                    mSeekBar.setEnabled(true);
                    // Completion cleared isRun, so replaying a finished track starts a new polling
                    // thread; after a pause the old thread is still running and this call returns
                    // at once.
                    updateSeekBarUI();
                    mPlayButton.setImageResource(R.mipmap.ic_pause_white_48dp);
                    mMusicPlayer.start();
                } else {
                    Log.e("mPlayButton", "暂停");
                    //暂停时显示插屏广告
                    showInterstitial();

                    mPlayButton.setImageResource(R.mipmap.ic_play_arrow_white_48dp);
                    // isRun stays true, so the polling thread keeps sending the same position
                    // until play resumes.
                    mMusicPlayer.pause();
                }
            }
        });

        //关闭播放控件动作
        findViewById(R.id.player_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerLayout.setAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.player_in));
                // Hides the bar; the reset below stops playback but leaves isRun and its thread as
                // they were.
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
                // Read only on release; dragging the bar changes nothing in the player.
                int dest = seekBar.getProgress();
                // Uses the same 0-to-max scale as getSeekBarProgress, converted the other way.
                int time = mMusicPlayer.getDuration();
                int max = seekBar.getMax();

                // Maps the released bar position back to milliseconds. For example, progress 50 of
                // 100 on a 200000 ms track seeks to 100000.
                int position = time * dest / max;

                // The position is in milliseconds; the polling thread moves the bar from there at
                // its next sample.
                mMusicPlayer.seekTo(position);
            }
        });
    }

    /**
     * Plays path in the player, titled title; the controls wait until the track is prepared.
     */
    public void showPlayer(String path, String title) {
        // Starts preparation first; the disabling below lasts until onPrepared undoes it.
        playerMusic(path);
        mPlayerTrackTitle.setText(title);
        //暂停播放阻止用户播放控制
        mSeekBar.setEnabled(false);
        // Blocks play and pause while the track prepares, since the player cannot start before it
        // is prepared.
        mPlayButton.setClickable(false);
        //图片旋转动画
        mPlayButton.startAnimation(mOperatingAnim);
        // Only animates the player in when it is hidden, so switching tracks does
        // not replay the animation.
        if (mPlayerLayout.getVisibility() == View.GONE) {
            // player_out is the entry animation here, and close uses player_in for the exit.
            mPlayerLayout.setAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.player_out));
            mPlayerLayout.setVisibility(View.VISIBLE);
        }
    }
}
