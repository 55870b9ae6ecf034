/*
 * Stand-in for Vitamio's VideoView (Vitamio is not served here, and a renderer is not rebuilt): a
 * blank view that plays each path through a new MediaPlayer stand-in, releasing the one before.
 * It hands the player's reports on to the listeners set here, as Vitamio's view does, and starts
 * playing once the player is prepared. No picture is drawn and no sound is made.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends View {

	public static final int VIDEO_LAYOUT_STRETCH = 2;

	private MediaPlayer mediaPlayer;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnInfoListener infoListener;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoPath(String path) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(mp -> {
			if (preparedListener != null) {
				preparedListener.onPrepared(mp);
			}
			mp.start();
		});
		mediaPlayer.setOnErrorListener((mp, what, extra) ->
				errorListener != null && errorListener.onError(mp, what, extra));
		mediaPlayer.setOnInfoListener((mp, what, extra) ->
				infoListener != null && infoListener.onInfo(mp, what, extra));
		mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
			if (bufferingListener != null) {
				bufferingListener.onBufferingUpdate(mp, percent);
			}
		});
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepareAsync();
	}

	/** The layout of the picture; there is no picture here. */
	public void setVideoLayout(int layout, float aspectRatio) {
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		infoListener = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/** No sound is made, so there is no volume to set. */
	public void setVolume(float leftVolume, float rightVolume) {
	}
}
