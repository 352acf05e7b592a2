/*
 * Plays a generated voice file for one VoiceItem. init starts a background thread that runs
 * generation, takes transient audio focus and creates a MediaPlayer; play then runs on its own
 * thread, waits for generation to end and plays the file from the app's files directory. The
 * finish listener is told when playback completes, the file is missing, reading it fails or focus
 * is lost.
 */
package qiku.xtime.logic.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import qiku.xtime.ui.main.TraceLog;

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener,Player  {
	
	
	private VoiceItem source;
	private OnFinishListener finishListener;
	private MediaPlayer mediaPlayer;
	private Context  context;
	private AudioManager audioManager;
	/**
	 * Volatile because init writes it on the caller's thread and playRunnable reads it on the play
	 * thread.
	 */
	private volatile Thread generateThread;
	
	
	
	public AudioPlayer(VoiceItem source) {
		this.source = source;
	}
	
	
	@Override
	public void init(Context context) {
		TraceLog.debug("play"+"---"+"init"+"---"+"generate mp3 file.  ");
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		generateThread = new Thread() {
			public void run() {
				WeatherVoiceBuilder wb = WeatherVoiceBuilder.getInstance(AudioPlayer.this.context);
				try {
					wb.generate(source.getUrl());
				} catch (Exception e) {
					TraceLog.debug(" generateWavFile fail "+e.getMessage());
				}
			};
		};
		generateThread.start();
		// Transient focus on the music stream; stop gives it up again.
		audioManager. requestAudioFocus(AudioPlayer.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error handled, so the completion listener is not called
				// and the finish listener is not notified here.
				TraceLog.warn("Error occurred while playing audio." +what+"  "+extra);
				mp.stop();
				mp.release();
				mediaPlayer = null;
				return true;
			}
		});
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (finishListener != null) {
					finishListener.onFinish();
				}
			
			}
		});
		
	}
	

	@Override
	public void play() {
		TraceLog.debug("play"+"---"+"play mp3 file.  ");

		// Each call starts a new thread; init must have run first, since the runnable uses the
		// context, player and generation thread it sets.
		new Thread(playRunnable).start();
	
	}

	@Override
	public void stop() {
		// The null checks make a repeated stop, or a stop after the error listener released the
		// player, do nothing to it.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	@Override
	public void release() {
		stop();
	}

	@Override
	public void setFinishListener(OnFinishListener finishListener) {
		this.finishListener = finishListener;
		TraceLog.debug("play"+"---"+"play finish .  ");

	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		TraceLog.debug("onAudioFocusChange: focusChange= " + focusChange);
		switch (focusChange) {
		// Regaining transient focus resumes the existing player; focus values not listed here are
		// ignored.
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			if (mediaPlayer == null) {
				return;
			}
			mediaPlayer.start();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

			if (mediaPlayer == null) {
				return;
			}
			stop();
			if (finishListener != null) {
				finishListener.onFinish();
			}
			break;
		}
	}

	Runnable playRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Reading the volatile field once into a local keeps the null check and join on
				// the same thread; joining makes playback wait until generation ends, even if it
				// failed.
				Thread thread = generateThread;
				if (thread != null) {
					thread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// For a source URL of abc this gives <filesDir>/abcplay.mp3.
			String musicFilePath = context.getFilesDir().getAbsolutePath()+"/"+source.getUrl()+"play.mp3";
			TraceLog.debug("musicFilePath : "+musicFilePath);
			try {
				File file = new File(musicFilePath);
				if (!file.exists()) {
					TraceLog.debug("TTS file is null ");
					if (finishListener != null) {
						finishListener.onFinish();
					}
					return;
				}
				// The player is null if stop or the error listener ran first; playback is then
				// skipped without notifying the finish listener.
				if (mediaPlayer == null) {
					return;
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(musicFilePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (NullPointerException e) {
				TraceLog.debug("error:" + e.getMessage());
			} catch (IllegalArgumentException e) {
				TraceLog.debug("error:" + e.getMessage());
			} catch (SecurityException e) {
				TraceLog.debug("error:" + e.getMessage());
			} catch (IllegalStateException e) {
				TraceLog.debug("error:" + e.getMessage());
			} catch (IOException e) {
				// Only an IOException from setDataSource or prepare notifies the finish listener;
				// the other caught exceptions are just logged.
				TraceLog.debug("error:" + e.getMessage());
				if (finishListener != null) {
					finishListener.onFinish();
				}
			}
		}
	};
}
