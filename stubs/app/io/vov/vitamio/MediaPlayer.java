/*
 * Stand-in for Vitamio's MediaPlayer (Vitamio is not served here, and a renderer is not rebuilt).
 * It opens its data source off the main thread and reads the stream through, decoding and drawing
 * nothing, and reports on the main thread as a player does: a source that can't be opened to the
 * error listener; one that opens to the prepared listener, then buffering start, the share read so
 * far and buffering end; a failure while reading, or a stream that ends short of its length, to the
 * error listener. A stopped player plays again only once it is prepared again.
 */
package io.vov.vitamio;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MediaPlayer {

	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	private static final int MEDIA_ERROR_UNKNOWN = 1;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnPreparedListener preparedListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;
	private OnBufferingUpdateListener bufferingListener;
	private String path;
	private boolean playing;
	private boolean stopped;
	private volatile boolean released;

	public void setDataSource(String path) {
		this.path = path;
	}

	public void prepareAsync() {
		new Thread(this::read).start();
	}

	private void read() {
		InputStream in;
		int length;
		try {
			URLConnection connection = new URL(path).openConnection();
			in = connection.getInputStream();
			length = connection.getContentLength();
		} catch (IOException e) {
			post(() -> errorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0));
			return;
		}
		post(() -> preparedListener.onPrepared(this));
		post(() -> infoListener.onInfo(this, MEDIA_INFO_BUFFERING_START, 0));
		try (InputStream stream = in) {
			byte[] buffer = new byte[1024];
			int total = 0;
			for (int n; (n = stream.read(buffer)) != -1;) {
				total += n;
				int percent = total * 100 / length;
				post(() -> bufferingListener.onBufferingUpdate(this, percent));
			}
			if (total < length) {
				throw new IOException("the stream broke off");
			}
		} catch (IOException e) {
			post(() -> errorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0));
			return;
		}
		post(() -> infoListener.onInfo(this, MEDIA_INFO_BUFFERING_END, 0));
	}

	/** Delivers an event on the main thread unless the player was released meanwhile. */
	private void post(Runnable event) {
		handler.post(() -> {
			if (!released) {
				event.run();
			}
		});
	}

	public void release() {
		released = true;
		playing = false;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	public void setPlaybackSpeed(float speed) {
	}

	public boolean isPlaying() {
		return playing;
	}

	public void start() {
		playing = !stopped;
	}

	public void pause() {
		playing = false;
	}

	public void stop() {
		playing = false;
		stopped = true;
	}
}
