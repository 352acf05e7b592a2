/*
 * Shows a full-screen video preview of an alarm theme in one of two modes, chosen by the
 * isBootPager extra. In guide mode a still image, a preview button and a close icon appear first,
 * and the video starts only when preview is tapped. Otherwise the video starts at once.
 * startPreview registers a surface callback, playVideo runs once the surface exists, and
 * surfaceDestroyed reports the play time and releases the player and audio focus. The buttons
 * finish the screen; in guide mode the use button also calls helpers that store the theme's music
 * path and the night alert mode.
 */
package qiku.xtime.ui.showring;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.xtime.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.alarmclock.AlarmHelper;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.wanghong.WangHongBean;
import qiku.xtime.ui.wanghong.WangHongHelper;

public class WangHongPreviewActivity extends StatusBarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ImageView previewImage;
	private Button btnOk;
	private Button btnNotUse;
	private Button btnUse;
	private Button btnPreview;
	private ImageView newAlarmIcon;
	private View closeIcon;
	private TextView promptText;
	private TextView toastText;
    private RelativeLayout newAlarmView;
    private RelativeLayout usedView;
    
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;

    private View maskView;
    private WangHongBean wangHongBean;
    
	private SharedPreferences prefs;
	/**
	 * Set when a preview starts; while it is zero, surfaceDestroyed leaves the playing time out of
	 * the statistics.
	 */
	private long startTime = 0;
	/**
	 * True in guide mode; it decides which buttons setControlsVisible shows and whether button
	 * taps send guide events.
	 */
	private boolean isBootPager = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XtimeUtils.applyInitialDensity(this);
		setContentView(R.layout.activity_wang_hong_preview);
		initViews();
		
		isBootPager = this.getIntent().getBooleanExtra("isBootPager", false);
		if (isBootPager) {
			showBootPagerLayout(false);
			XtimeUtils.putStringPreference(WangHongPreviewActivity.this, "bootpager_state", "true");
		}else {
			setControlsVisible(false);
			// Controls are hidden first and startPreview(false) keeps them hidden, so direct mode
			// shows only the video until it ends or is tapped.
			startPreview(false);
		}
	}
	
	private void showBootPagerLayout(boolean autoProecess) {
		previewImage.setVisibility(View.VISIBLE);
		usedView.setVisibility(View.GONE);
		btnOk.setVisibility(View.GONE);
		maskView.setVisibility(View.GONE);
		
		
		
		closeIcon.setVisibility(View.VISIBLE);
		btnPreview.setVisibility(View.VISIBLE);
		newAlarmView.setVisibility(View.VISIBLE);
		
		btnOk.setText(R.string.preview_know_it);
		
		
		previewImage.setImageResource(R.drawable.img_default_wanghong);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatisticsHelper.trackPageResume(this.getApplication(), this
				.getClass().getName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatisticsHelper.trackPageSuspend(this.getApplication(), this
				.getClass().getName());
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	private void initViews() {
        btnOk = (Button) findViewById(R.id.btn_queding);
        btnNotUse = (Button)findViewById(R.id.btn_donotuse);
        btnUse = (Button)findViewById(R.id.btn_use);
        btnPreview = (Button)findViewById(R.id.btn_preview);
        newAlarmIcon = (ImageView)findViewById(R.id.iv_new_alarm_icon);
        usedView = (RelativeLayout)findViewById(R.id.liner_usedview);
        newAlarmView = (RelativeLayout)findViewById(R.id.view_new_alarm);
        
        btnOk.setOnClickListener(this);
        btnNotUse.setOnClickListener(this);
        btnUse.setOnClickListener(this);
        btnPreview.setOnClickListener(this);
        
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);

        // The surface keeps a 1080:1920 portrait ratio scaled to the real screen height; for
        // example, a 2340-pixel-tall screen gives 2340 × 1080 / 1920 = 1316.25, which truncates to
        // a width of 1316 pixels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        float videoHeight = XtimeUtils.getRealScreenHeight(this);
        float widthTemp = (videoHeight * 1080) / 1920;
        params.width = (int) widthTemp;
        surfaceView.setLayoutParams(params);

        surfaceView.setOnClickListener(this);
        surfaceView.getHolder().setKeepScreenOn(true);

        promptText = (TextView)findViewById(R.id.tv_preview_promot);
        toastText = (TextView)findViewById(R.id.tv_preview_toast);
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        maskView = findViewById(R.id.maskview);
        maskView.setOnClickListener(this);

        closeIcon = findViewById(R.id.icon_close);
        closeIcon.setOnClickListener(this);
        
        wangHongBean = WangHongHelper.loadBean(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored auto-update choice indexes the toast text array, so it must be a valid index
        // into that array; 0 is used when nothing has been saved.
        int position = prefs.getInt("wanghong_autoupdate", 0);
        String[] strings = getResources().getStringArray(R.array.autoupdate_wanghong_toast);
        toastText.setText(strings[position]);
	}
	private AudioManager audioManager = null;
	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Every kind of focus loss, including the duck-able transient one, pauses the video;
			// regaining full focus starts it again, and transient gains are ignored.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				// 失去焦点
				try {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
				} catch (Exception e) {
					// IllegalStateException
					e.printStackTrace();
				}

				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				// 重新获得焦点,
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				// 其他
				break;
			default:
				break;
			}
		}
	};

    private void playVideo() {
        try {
            // A new player is created each time the surface is created; surfaceDestroyed releases
            // it.
            mediaPlayer = new MediaPlayer();
            
            File mp4file = WangHongHelper.getDownloadFile(this, "formal.mp4");
            // The downloaded formal.mp4 plays only when the file exists and the bean is absent or
            // not an ad; otherwise the bundled meizi3.mp4 asset plays.
            if (mp4file.exists() && (wangHongBean == null || !wangHongBean.isAd())) {
                mediaPlayer.setDataSource(mp4file.getPath());
            }else {
            	AssetFileDescriptor fd = getAssets().openFd("meizi3.mp4");
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}


            mediaPlayer.setDisplay(surfaceView.getHolder());
			try{
				// prepare is synchronous, so start runs only once the source is ready, and audio
				// focus is requested after playback has begun.
				mediaPlayer.prepare();
				mediaPlayer.start();
				audioManager.requestAudioFocus(focusListener,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

				// When the video ends the controls appear, using the button set for the current
				// mode.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						setControlsVisible(true);
					}
				});
			}catch (Exception e){
				try{
					e.printStackTrace();
					// Recovery path: reset returns the player to the idle state so a new data
					// source can be set, and the bundled asset is tried instead.
					mediaPlayer.reset();
					AssetFileDescriptor fd2 = getAssets().openFd("meizi3.mp4");
					mediaPlayer.setDataSource(fd2.getFileDescriptor(), fd2.getStartOffset(), fd2.getLength());

					mediaPlayer.prepare();
					mediaPlayer.start();
					audioManager.requestAudioFocus(focusListener,
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							setControlsVisible(true);
						}
					});

					// Once the asset plays, the download that failed is deleted and the bean is
					// rewritten with the default video, name, avatar and image strings and saved,
					// so later loads use the defaults.
					if (mp4file.exists()){
						mp4file.delete();
					}
					if (wangHongBean != null){
						wangHongBean.setVideo(getString(R.string.default_wanghong_video));
						wangHongBean.setName(getString(R.string.default_wanghong_name));
						wangHongBean.setAvatar(getString(R.string.default_wanghong_avatar));
						wangHongBean.setImage(getString(R.string.default_wanghong_image));
						WangHongHelper.saveBean(this, wangHongBean);
					}

				}catch (Exception e1){
					// If the asset also fails, the player is released and a failure toast is
					// shown.
					showPlayFailure();
				}
			}

        } catch (IOException e) {
            // Catches I/O errors from the first setDataSource or from opening the asset, which
            // happen before the inner try; they are only printed, and the player is left
            // unprepared with no message to the user.
            e.printStackTrace();
        }
    }

    private void showPlayFailure() {
		mediaPlayer.release();
        Toast.makeText(this, getString(R.string.play_video_failed), Toast.LENGTH_SHORT).show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_queding:

				if (isBootPager) {
					StatisticsHelper.trackEvent(getApplicationContext(), "guide_know");
				}
				Intent intent = new Intent();
				// alarmFlag 3 is the same value ShowRingActivity returns for request 101.
				intent.putExtra("alarmFlag", 3);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.btn_donotuse:
				StatisticsHelper.trackEvent(getApplicationContext(), "guide_disable");
				finish();
				break;
			case R.id.btn_use:
				if (isBootPager) {
					StatisticsHelper.trackEvent(getApplicationContext(), "guide_enable");
					// In guide mode, choosing the theme stores its music path under
					// key_last_wanghong, sets the night alert way and confirms with a toast;
					// outside guide mode the button only closes the screen.
					WangHongHelper.saveMusicPath(getApplicationContext(), "key_last_wanghong");
					AlarmHelper.setNightAlertWay(this);
					Toast.makeText(this, R.string.preview_used_toast, Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			
			case R.id.btn_preview:
				StatisticsHelper.trackEvent(getApplicationContext(), "guide_preview");
				// Starts the video with the controls visible from the outset.
				startPreview(true);
				break;
			case R.id.surfaceview:
				togglePlayback();
				break;
			case R.id.maskview:
				// Tapping the mask toggles playback like togglePlayback, except that the controls
				// stay visible after resuming.
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						setControlsVisible(true);
						maskView.setVisibility(View.VISIBLE);
					} else {
						mediaPlayer.start();
						setControlsVisible(true);
						maskView.setVisibility(View.GONE);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				
				break;
			case R.id.icon_close:
				StatisticsHelper.trackEvent(getApplicationContext(), "guide_close");
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Tapping the video pauses it and shows the controls and mask, or resumes it and hides both; a
	 * call on a released or unprepared player throws IllegalStateException, which is printed.
	 */
	private void togglePlayback() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setControlsVisible(true);
                maskView.setVisibility(View.VISIBLE);
            } else {
                mediaPlayer.start();
                setControlsVisible(false);
                maskView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
	}
	
	public void startPreview(boolean showBtn){
		startTime = System.currentTimeMillis();
        previewImage.setVisibility(View.GONE);
        btnPreview.setVisibility(View.GONE);
        closeIcon.setVisibility(View.GONE);
        newAlarmView.setVisibility(View.GONE);
        setControlsVisible(showBtn);
        maskView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);

        // Playback waits for surfaceCreated because setDisplay in playVideo needs a holder whose
        // surface already exists.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                playVideo();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
				Map<String,String> map= new HashMap<String, String>();
				if (startTime > 0){
					// The cast applies before the division, so the elapsed milliseconds become an
					// int and are then divided by 1000; for example, 12,500 ms is reported as
					// "12".
					map.put("playingTime",(int) (System.currentTimeMillis()-startTime)/1000 + "");
				}
				if (wangHongBean != null) {
					map.put("id",wangHongBean.getId()+"");
				}else {
					// Without a bean, the id entry is a fixed text rather than a number.
					map.put("id", "id无效");
				}
				StatisticsHelper.trackEventWithParams(getApplicationContext(),"preview_IdAndTime",map);
                if (mediaPlayer != null) {
                    // Releasing the player here and giving up audio focus keeps a hidden surface
                    // from leaving playback or focus behind.
                    mediaPlayer.release();
					if (audioManager != null && focusListener != null) {
						audioManager.abandonAudioFocus(focusListener); // 释放焦点
					}
                }
            }
        });
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saves the auto-download switch state through WangHongHelper.
		WangHongHelper.setAutoDownload(this, isChecked);
	}

	/**
	 * Visible controls depend on the mode: guide mode shows the prompt, the toast text and the
	 * use/don't-use pair, while direct mode shows the prompt, the toast text and the OK button;
	 * hiding clears all four.
	 */
	private void setControlsVisible(boolean visible) {
        if (visible) {
        	if (isBootPager) {
        		promptText.setVisibility(View.VISIBLE);
				toastText.setVisibility(View.VISIBLE);
				btnOk.setVisibility(View.GONE);
				usedView.setVisibility(View.VISIBLE);
			}else{
				promptText.setVisibility(View.VISIBLE);
				toastText.setVisibility(View.VISIBLE);
				btnOk.setVisibility(View.VISIBLE);
				usedView.setVisibility(View.GONE);
			}
        } else {
            promptText.setVisibility(View.GONE);
            toastText.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);
            usedView.setVisibility(View.GONE);
        }
    }
}
