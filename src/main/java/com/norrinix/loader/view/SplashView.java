/*
 * Loads and shows one splash ad. create starts an optional timeout, asks the shared ReaperApi for
 * ads at the position id, and on success inflates a layout into the container that shows either a
 * video or an image from the first ad. When the material is ready, the listener gets
 * onSplashAdShow, adinfo.onAdShow is called with the view, and a countdown on mSkipHandler ticks
 * once per second until it ends in onSplashAdDismiss, unless the skip view or the end of the video
 * dismisses the ad earlier. Instances come from Builder.build, and create must be called after
 * that.
 */
package com.norrinix.loader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norrinix.common.Device;
import com.norrinix.common.utils.Logger;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequestPolicyFactory;
import com.norrinix.loader.AdRequester;
import com.norrinix.loader.R;
import com.norrinix.loader.listener.SplashViewListener;
import com.norrinix.loader.policy.SplashPolicy;

import java.io.File;
import java.util.List;

public class SplashView extends AdView {

    private static final String TAG = "SplashView";

    private Activity mActivity;

    private ViewGroup mContainer;

    private SplashViewListener mListener;

    private int skipTime;

    private TextView skipView;

    private TextView adFlagView;

    private VideoView videoPlayer;

    private boolean isMute = false;

    /**
     * Last ACTION_DOWN and ACTION_UP positions, relative to the ad view, passed to
     * AdInfo.onAdClicked when the ad is clicked.
     */
    public int downX;

    public int downY;

    public int upX;

    public int upY;

    /**
     * Request timeout in milliseconds; 0 disables it, and the Builder turns negative input into 0.
     */
    private long timeout;

    private static final int EVENT_REQUEST_TIMEOUT = 1;

    private static final int WHAT_SKIP_TIME = 1;

    /**
     * Set once the timeout fires, so a successful response that arrives later is dropped instead
     * of drawing the ad.
     */
    private boolean mTimedOut;

    private MediaPlayer mMediaPlayer;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the SplashView. Its only message is the request timeout.
     */
    private Handler mTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mTimedOut = true;
            if (mListener != null) {
                // 广告请求超时
                mListener.onSplashAdFailed("request time out");
            }
        }
    };

    private boolean isVideoTest;

    private boolean isGifTest;


    private static final int EVENT_SHOW_SKIP_FLAG = 1;

    /**
     * Bound to the main looper, so the visibility change runs on the main thread whichever thread
     * onMaterialLoad is called from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EVENT_SHOW_SKIP_FLAG) {
                skipView.setVisibility(View.VISIBLE);
                adFlagView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Counts down in whole seconds. A message with arg1 5 shows "5|" plus the skip text and
     * reposts itself with 4 one second later, and so on down to 0. At 0 it dismisses instead of
     * showing text. So a skip time of 5 dismisses about five seconds after the material loads, and
     * 0 dismisses at once.
     */
    private Handler mSkipHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int time = msg.arg1;
            if (time > 0) {
                skipView.setText(time + "|" + mContext.getString(R.string.skip_text));
                Message message = obtainMessage(WHAT_SKIP_TIME);
                message.arg1 = time - 1;
                sendMessageDelayed(message, 1000L);
            } else {
                if (mListener != null) {
                    mListener.onSplashAdDismiss();
                }
            }
        }
    };

    private SplashView(Context context) {
        super(context);
    }

    /**
     * super.create must run first because it sets up the shared ReaperApi used a few lines below.
     * The timeout is armed before the request, so a requester that is slow or never answers still
     * ends in a failure callback.
     */
    @Override
    public void create() {
        super.create();
        if (timeout > 0) {
            // 广告请求超时
            mTimeoutHandler.sendEmptyMessageDelayed(EVENT_REQUEST_TIMEOUT, timeout);
        }
        // Debug system properties that, when set to true, replace the ad's own material with a
        // fixed test video or GIF.
        isVideoTest = "true".equalsIgnoreCase(Device.getProperty("debug.reaper.video.test", "false"));
        isGifTest = "true".equalsIgnoreCase(Device.getProperty("debug.reaper.gif.test", "false"));
        AdRequester adRequester = mReaperApi.getAdRequester(mPosId, new AdRequester.AdRequestCallback() {
            @Override
            public void onSuccess(String posId, List<AdInfo> list) {
                // 广告请求成功，处理业务即可
                // 处理超时回调
                mTimeoutHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
                // The timeout message is removed first so it cannot fire now. If it has already
                // fired, the listener has already been told of a failure, so the ad is not drawn.
                if (mTimedOut) {
                    return;
                }
                createReaperSplashView(list);
            }

            @Override
            public void onFailed(String posId, String errorMessage) {
                // 处理超时回调
                mTimeoutHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
                if (mListener != null) {
                    mListener.onSplashAdFailed(errorMessage);
                }
            }
        }, false);

        // The policy listener wraps the caller's listener, so any event routed through it cancels
        // the pending timeout before it is forwarded.
        SplashPolicy.Builder builder = AdRequestPolicyFactory.createSplashPolicyBuilder();
        // 根据业务需求设置SplashPolicy中的参数。
        builder
                .setActivity(mActivity)
                .setAdContainer(mContainer)
                .setListener(new SplashViewListener() {
                    @Override
                    public void onSplashAdShow() {
                        // 处理超时回调
                        mTimeoutHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
                        if (mListener != null) {
                            mListener.onSplashAdShow();
                        }
                    }

                    @Override
                    public void onSplashAdClick() {
                        if (mListener != null) {
                            mListener.onSplashAdClick();
                        }
                    }

                    @Override
                    public void onSplashAdDismiss() {
                        // 处理超时回调
                        mTimeoutHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
                        if (mListener != null) {
                            mListener.onSplashAdDismiss();
                        }
                    }

                    @Override
                    public void onSplashAdFailed(String failReason) {
                        // 处理超时回调
                        mTimeoutHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
                        if (mListener != null) {
                            mListener.onSplashAdFailed(failReason);
                        }
                    }
                });

        adRequester.setAdRequestPolicy(builder.build());
        adRequester.requestAd(1);
    }

    /**
     * Builds the ad from the first AdInfo only. With no activity or an empty list it only logs and
     * returns.
     */
    private void createReaperSplashView(List<AdInfo> infoList) {
        if (mActivity == null) {
            Logger.log(TAG, "createReaperSplashView. mActivity is null");
            return;
        }

        if (infoList == null || infoList.isEmpty()) {
            Logger.log(TAG, "createReaperSplashView. adInfo is empty");
            return;
        }

        AdInfo adinfo = infoList.get(0);

        final View adView = LayoutInflater.from(mActivity).inflate(R.layout.layout_splash_view, null, false);

        // 监听点击事件
        adView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    downX = (int)event.getX();
                    downY = (int)event.getY();
                }
                else if(event.getAction()==MotionEvent.ACTION_UP){
                    upX = (int)event.getX();
                    upY = (int)event.getY();
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires, and the coordinates are already stored by then.
                return false;
            }
        });

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSplashAdClick();
                }
                adinfo.onAdClicked(mActivity, adView, downX, downY, upX, upY);
            }
        });

        // 点击跳过
        skipView = (TextView) adView.findViewById(R.id.id_skip_text);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending countdown tick stops the timer from sending a second
                // dismiss later.
                mSkipHandler.removeMessages(WHAT_SKIP_TIME);
                if (mListener != null) {
                    mListener.onSplashAdDismiss();
                }
            }
        });

        // 广告标志控件
        adFlagView = (TextView) adView.findViewById(R.id.id_ad_flag_text);
        String adFlag = adinfo.getAdFlag();
        if (!TextUtils.isEmpty(adFlag)) {
            Logger.log(TAG, "adFlag: " + adFlag);
            adFlagView.setText(adFlag);
        } else {
            Logger.log(TAG, "adFlag is empty");
        }

        // 静音按钮
        final ImageView muteBtn = (ImageView) adView.findViewById(R.id.id_mute_btn);
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the icon and applies the new state to the video player's volume.
                isMute = !isMute;
                // applyMute does nothing before the video is prepared; in that case the flag is
                // applied in onPrepared instead.
                applyMute();
                if (isMute) {
                    // 静音
                    muteBtn.setImageResource(R.drawable.ic_qs_mute_mode);
                } else {
                    muteBtn.setImageResource(R.drawable.ic_qs_ring_mode);
                }
            }
        });

        if (mContainer != null) {
            mContainer.removeAllViews();
            mContainer.addView(adView);

            // Obtained from mSkipHandler, so sendToTarget in onMaterialLoad delivers it there. Its
            // arg1 is filled in below with the countdown length.
            Message message = mSkipHandler.obtainMessage(WHAT_SKIP_TIME);

            ImageView imageView = (ImageView) adView.findViewById(R.id.id_splash_image);
            videoPlayer = (VideoView) adView.findViewById(R.id.id_video_player);

            View videoLayout = adView.findViewById(R.id.id_video_layout);
            String videoUrl = adinfo.getVideoUrl();
            int videoDuration = adinfo.getVideoDuration();
            // With the test property on, a fixed URL and a duration of 180 replace the ad's own
            // video values.
            if (isVideoTest) {
                videoUrl = "http://video.example/c6e3dc12a1154626b3476d9bf3bd7266/6b56c5f0dc31428083757a45764763b0-5287d2089db37e62345123a1be272f8b.mp4";
                videoDuration = 180;
            }
            // An empty video URL selects the image path, which counts down from the builder's skip
            // time. Otherwise the video duration is the countdown, so an ad with videoDuration 15
            // dismisses after about 15 seconds unless playback completes first.
            if (TextUtils.isEmpty(videoUrl)) {
                // 展示图片
                message.arg1 = skipTime;
                imageView.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                showImageView(adinfo, imageView, message);
            } else {
                // 播放视频
                message.arg1 = videoDuration;
                imageView.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                showVideoPlayer(adinfo, videoUrl, message);
            }
        } else {
            // Without a container the inflated view is never attached, so nothing is shown and no
            // countdown starts.
            Logger.log(TAG, "createReaperSplashView. mContainer is null");
        }
    }

    /**
     * Sets volume 0 or 1 on both channels. It does nothing until onPrepared has stored the player.
     */
    private void applyMute() {
        if (mMediaPlayer != null) {
            float volume = isMute ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Shared by the image and video paths. It reveals the skip and flag views, then starts the
     * countdown by delivering the prepared message to mSkipHandler.
     */
    private void onMaterialLoad(Message skipMsg) {
        Logger.log(TAG, "onMaterialLoad.");
        // 展示跳过控件和广告标志，并开始倒计时
        mHandler.sendEmptyMessage(EVENT_SHOW_SKIP_FLAG);
        skipMsg.sendToTarget();
    }

    /**
     * 展示视频
     * @param adinfo
     * @param videoUrl
     * @param skipMsg
     */
    private void showVideoPlayer(final AdInfo adinfo, String videoUrl, final Message skipMsg) {
        videoPlayer.setVideoURI(Uri.parse(videoUrl));
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback starts in onPrepared. onSplashAdShow, onAdShow and the countdown follow.
                mMediaPlayer = mediaPlayer;
                // Applies any mute choice made before preparation finished.
                applyMute();
                mediaPlayer.start();

                if (mListener != null) {
                    mListener.onSplashAdShow();
                }

                adinfo.onAdShow(videoPlayer);

                onMaterialLoad(skipMsg);
            }
        });

        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Dismisses only if the countdown has not already ended or been skipped.
                if (!mSkipHandler.hasMessages(WHAT_SKIP_TIME)) {
                    return;
                }
                // Removing the pending tick stops the countdown, so the dismiss below is the only
                // one sent.
                mSkipHandler.removeMessages(WHAT_SKIP_TIME);
                if (mListener != null) {
                    mListener.onSplashAdDismiss();
                }
            }
        });

    }

    /**
     *  展示图片
     *
     * @param adinfo
     * @param imageView
     * @param skipMsg
     */
    private void showImageView(final AdInfo adinfo,
                               final ImageView imageView, final Message skipMsg) {
        // Uses the cached image file when it exists. Otherwise, or in GIF test mode, the image
        // loads from a URL instead.
        File imgFile = adinfo.getImgFile();
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Logger.log(TAG, "load image failed when show image view.");
                if (mListener != null) {
                    mListener.onSplashAdFailed("");
                }
                // Returning false lets Glide carry on with its normal failure handling on the
                // target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Logger.log(TAG, "load image success when show image view.");

                if (mListener != null) {
                    mListener.onSplashAdShow();
                }

                adinfo.onAdShow(imageView);

                onMaterialLoad(skipMsg);

                // Returning false lets Glide still place the drawable into imageView.
                return false;
            }
        };

        if (isGifTest || imgFile == null || !imgFile.exists()) {
            String imgUrl = adinfo.getImgUrl();
            if (isGifTest) {
                // 测试gif图片
                imgUrl = "http://img.zcool.cn/community/01af3f59a55246a801211d2538f0f8.gif";
            }
            Glide.with(mContext).load(imgUrl).listener(listener).into(imageView);
        } else {
            Glide.with(mContext).load(imgFile).listener(listener).into(imageView);
        }
    }

    /**
     * 开屏广告构造器类
     */
    public static class Builder extends AdView.Builder {

        /**
         * Countdown length in seconds, since each tick of mSkipHandler waits one second.
         */
        public static final int DEFAULT_SKIP_TIME = 5;

        private Activity activity;

        private ViewGroup container;

        private SplashViewListener listener;

        private int skipTime = DEFAULT_SKIP_TIME;

        private long timeout;

        protected Builder(Context context) {
            super(context);
        }


        /**
         * 设置 activity
         *
         * @param acty
         */
        public void setActivity(Activity acty) {
            this.activity = acty;
        }

        /**
         * 设置广告容器
         *
         * @param viewGroup
         */
        public void setContainer(ViewGroup viewGroup) {
            this.container = viewGroup;
        }

        /**
         * 设置监听事件
         *
         * @param l
         */
        public void setListener(SplashViewListener l) {
            this.listener = l;
        }

        /**
         * 设置跳过时间
         *
         * @param time
         */
        public void setSkipTime(int time) {
            // Used only for image ads; video ads count down from their duration. There is no range
            // check, so 0 or less dismisses as soon as the image loads.
            this.skipTime = time;
        }

        /**
         * 设置广告请求超时时间
         *
         * @param time
         */
        public void setTimeout(long time) {
            // In milliseconds. Negative values become 0, which leaves the request without a
            // timeout.
            this.timeout = time < 0 ? 0 : time;
        }

        /**
         * 构建开屏广告对象
         */
        public SplashView build() {
            // super.build copies the common app and position settings and may replace the shared
            // ReaperApi before the splash fields are set. The view does nothing until create is
            // called.
            SplashView adView = new SplashView(context);
            super.build(adView);
            adView.mActivity = activity;
            adView.mContainer = container;
            adView.mListener = listener;
            adView.skipTime = skipTime;
            adView.timeout = timeout;
            return adView;
        }

    }

}
