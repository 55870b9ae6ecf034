/*
 * Plays one TV channel stream full-screen in a Vitamio VideoView and lets the user change channel,
 * stream source, quality, volume, brightness and pause state. onCreate reads the launching
 * intent's "DATA" bundle and starts the channel's first stream. In parallel, an AsyncTask loads
 * the channel catalogue JSON into the sticky-header list. Each stream is routed by its type: types
 * 3 and 4 go through PlayHTVLink, which scrapes the real URL from a page, and every other type
 * goes through playVideo. The shared fields channelclick, currentStream, path, mData and k carry
 * the current channel, the chosen stream and the fallback index between listeners. The control rows
 * auto-hide by comparing the last-touch timestamp with a check posted 5 seconds later.
 */
package com.soldevik.tivi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.welravex.model.AsyncHTTPRest;
import com.welravex.model.ChannelJsonParse;
import com.welravex.model.ChannelListAdapter;
import com.welravex.model.ChannelStream;
import com.welravex.model.TVChannel;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import dk.albevex.tivdep.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.Base64;
import io.vov.vitamio.widget.VideoView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements Vitamio's info and buffering listeners, which pause playback and show the progress
 * bar while the stream buffers.
 */
@SuppressLint("ClickableViewAccessibility")
public class XemTVActivity extends Activity implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener {

	StickyListHeadersListView stickyList;
	StickyListHeadersAdapter adapter;
	private VideoView mVideoView;
	/**
	 * Roles as wired in allFunction: btk shows or hides the channel list, btq opens the quality
	 * dialog, bts toggles mute, btp pauses or resumes, btsd/btsu lower or raise media volume,
	 * btbd/btbu lower or raise screen brightness, btser opens the server dialog.
	 */
	Button btq, bts, btk, btp, btsd, btsu, btbu, btbd, btser;
	/**
	 * Index of the category being parsed, copied into each channel's position so the adapter can
	 * group channels under arrHeader entries.
	 */
	private int order;
	ProgressBar pstatus;
	// URL API
	private String api = "https://channels.example/api/v1/tv_category_v2/1";

	/**
	 * Position last picked in the quality dialog (0 VGA, 1 HD), persisted under "QualityNo".
	 */
	int quality_number;
	int auto_choose;
	/**
	 * count_sound starts even, so the first mute press makes it 3 (odd) and mutes; the next press
	 * makes it 4 and restores sound.
	 */
	int count_sound = 2, count_ad;
	/**
	 * Index into channelclick.getLink() of the stream being tried; the error listeners advance it
	 * to fall back to the next stream.
	 */
	int k = 0;

	TableRow controlRow2;
	TableRow controlRow1;

	AlertDialog dialog;

	/**
	 * Query suffix appended to stream paths containing "fptplay"; it comes from the intent or is
	 * built by getTokenFPT.
	 */
	private String token_fpt = "";
	private String icon_link = "";
	private TVChannel channelclick = new TVChannel();
	private String path = "";
	private String mToken;
	/**
	 * For type 3/4 streams, first holds "pageUrl|base64Regex", then the URL that PlayHTVLink
	 * finally plays.
	 */
	private String mData = "";
	private ChannelStream currentStream;
	/**
	 * Epoch seconds of the last user interaction; checktime compares against it to decide whether
	 * to hide the controls.
	 */
	int time;
	/**
	 * Name of the SharedPreferences file that stores the quality choice.
	 */
	private String save_quality = "quality_state";
	private String api_token;
	private String api_header1;
	private String api_header2;
	/**
	 * Replaced with a fresh list for every parsed channel, so each TVChannel keeps its own stream
	 * list.
	 */
	private ArrayList<ChannelStream> channelserver = new ArrayList<ChannelStream>();

	/**
	 * Backing lists handed to ChannelListAdapter in loadAllWidget; ChannelParse appends to them
	 * and then notifies the adapter.
	 */
	private ArrayList<TVChannel> arrChannel = new ArrayList<TVChannel>();
	private ArrayList<String> arrHeader = new ArrayList<String>();
	Banner sBanner;
	StartAppAd startAppAd;
	boolean doubleBackToExitPressedOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while video plays.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Vitamio.isInitialized(this);
		StartAppSDK.init(this, "", true);
		initImageLoader();
		setContentView(R.layout.xem_tivi);

		// Must run first: every later step dereferences the views and buttons it looks up.
		// channelclick starts as a non-null TVChannel, so checkWidget then enables all buttons.
		loadAllWidget();
		checkWidget();
		// Before getData, so that the first stream already plays at the stored quality.
		setQuality();
		getData();
		allFunction();
		// Starts the catalogue download, or shows a dialog whose button closes the activity when
		// there is no connection.
		checkNetwork();
		touchHandler();
		// Controls and channel list start hidden; the first touch on the video shows them.
		hideWidget();
		loadStartAppAd();
	}

	/**
	 * Sends a GET with headers "st" and "e" from the intent and builds token_fpt from the
	 * response's X-TOKEN header. The request is asynchronous and getData starts playback straight
	 * after calling this, so an fptplay stream opened before the token arrives is opened again
	 * once it does.
	 */
	public void getTokenFPT(String link) {
		try {

			Header[] arrayOfHeader = { new BasicHeader("st", api_header1),
					new BasicHeader("e", api_header2) };
			AsyncHTTPRest.get(link, arrayOfHeader, null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// On failure it calls itself again with api_token (not the link it was
							// given) 5 s later, so requests repeat until one succeeds.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									getTokenFPT(api_token);
								}
							}, 5000);

						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// Walks the headers from last to first, so with several X-TOKEN
							// headers the earliest one wins; an empty value stops the scan and
							// leaves mToken empty. If no X-TOKEN is present, mToken keeps its old
							// value (null at first), and the concatenation below writes "null".
							for (int i = headers.length - 1; i >= 0; i--) {
								Header header = headers[i];

								if (header.getName().equals("X-TOKEN")) {

									mToken = header.getValue();

									if (mToken.equals(""))
										break;
								}
							}
							// Result looks like "?token=T&did=<ANDROID_ID>&nettype=wifi";
							// playVideo appends it verbatim to matching paths.
							token_fpt = "?token="
									+ mToken
									+ "&did="
									+ android.provider.Settings.Secure
											.getString(getContentResolver(),
													android.provider.Settings.Secure.ANDROID_ID)
									+ "&nettype=wifi";
							// path is the current stream, unless that is a page stream (type 3 or 4).
							if (path.contains("fptplay") && currentStream.getType() != 3
									&& currentStream.getType() != 4) {
								playVideo();
							}
						}
					});
		} catch (Exception e) {

		}
	}

	private void loadStartAppAd() {
		startAppAd = new StartAppAd(this);
		startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
		sBanner = findViewById(R.id.startAppBanner);
	}

	/**
	 * Requires the intent to carry a "DATA" bundle with a non-null "TOKEN" string and a "CHANNEL"
	 * that has at least one stream; an empty TOKEN triggers a token request.
	 */
	private void getData() {
		Bundle b = getIntent().getBundleExtra("DATA");
		channelclick = (TVChannel) b.getSerializable("CHANNEL");

		token_fpt = b.getString("TOKEN");
		api_token = b.getString("TOKEN_LINK");
		api_header1 = b.getString("HEADER1");
		api_header2 = b.getString("HEADER2");
		if (token_fpt.equalsIgnoreCase("")) {
			getTokenFPT(api_token);
		}
		// Playback always begins with the channel's first stream; later streams are reached
		// through the error listeners or the server dialog.
		currentStream = channelclick.getLink().get(0);
		if (currentStream.getType() == 3 || currentStream.getType() == 4) {
			mData = currentStream.getStream();
			PlayHTVLink();
		} else {
			path = currentStream.getStream();
			playVideo();
		}
	}

	/**
	 * The same test runs after every channel pick; with channelclick null, all nine controls are
	 * disabled together.
	 */
	private void checkWidget() {
		if (channelclick == null) {
			btk.setEnabled(false);
			btq.setEnabled(false);
			bts.setEnabled(false);
			btp.setEnabled(false);
			btsd.setEnabled(false);
			btsu.setEnabled(false);
			btbd.setEnabled(false);
			btbu.setEnabled(false);
			btser.setEnabled(false);
		} else {
			btk.setEnabled(true);
			btq.setEnabled(true);
			bts.setEnabled(true);
			btp.setEnabled(true);
			btsd.setEnabled(true);
			btsu.setEnabled(true);
			btbd.setEnabled(true);
			btbu.setEnabled(true);
			btser.setEnabled(true);
		}
	}

	private void allFunction() {
		// Tapping a channel replaces channelclick, plays its first stream (so fallback starts again
		// from index 0) and hides both the controls and the list.
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				channelclick = (TVChannel) adapter.getItem(pos);
				k = 0;

				checkWidget();

				currentStream = channelclick.getLink().get(0);
				if (currentStream.getType() == 3 || currentStream.getType() == 4) {
					mData = currentStream.getStream();
					PlayHTVLink();
				} else {
					path = currentStream.getStream();
					playVideo();
				}

				hideWidget();

				stickyList.setVisibility(View.GONE);

				count_ad++;

			}
		});

		btk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each control records the tap time and calls handleWidget, so the controls stay
				// up about 5 seconds after the last tap.
				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();
				if (stickyList.getVisibility() == View.VISIBLE) {
					stickyList.setVisibility(View.GONE);

				} else {
					stickyList.setVisibility(View.VISIBLE);
				}

			}
		});

		btq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				time = (int) (System.currentTimeMillis() / 1000);
				handleWidget();
				chooseQuality();
			}
		});

		bts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();
				// ToggleSound acts on the parity of count_sound, so only the count's evenness
				// matters.
				count_sound++;
				ToggleSound(count_sound);
			}
		});

		btsu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();
				volumeUp();
			}
		});

		btbd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();
				try {
					BrightnessDown();
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		btbu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();
				try {
					BrightnessUp();
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		btsd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();
				volumeDown();
			}
		});

		btp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();

				// Toggles between pause and resume based on the player's current state.
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
				} else {
					mVideoView.start();
				}

			}
		});

		btser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				time = (int) (System.currentTimeMillis() / 1000);

				handleWidget();
				if (channelclick == null) {
					Toast.makeText(XemTVActivity.this, "Chua chon kenh", Toast.LENGTH_SHORT)
							.show();

				} else {
					choseServer();
				}

			}
		});

		// Falls back through the channel's streams on a VideoView error. With 3 streams and k=0:
		// the first error sets k=1 and plays stream 1, the second sets k=2 and plays stream 2, and
		// the third gives k=3 > 2 and returns false.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean isCheck;
				k++;
				if (k <= channelclick.getLink().size() - 1) {

					currentStream = channelclick.getLink().get(k);
					if (currentStream.getType() == 3
							|| currentStream.getType() == 4) {
						mData = currentStream.getStream();
						PlayHTVLink();
					} else {
						path = currentStream.getStream();
						playVideo();
					}
					isCheck = true;
				} else {
					isCheck = false;
				}
				return isCheck;
			}
		});
	}

	/**
	 * Even values restore full volume (100,100) and show "Sound"; odd values set volume to 0 and
	 * show "Mute".
	 */
	private void ToggleSound(int i) {

		if (i % 2 == 0) {

			mVideoView.setVolume(100, 100);
			bts.setText("Sound");
		} else {
			mVideoView.setVolume(0, 0);
			bts.setText("Mute");
		}
	}

	/**
	 * mData must be "pageUrl|base64Pattern". The pattern is decoded as UTF-8, and the page is
	 * fetched on a new thread with a 10 s timeout. The pattern then runs over the page HTML, and
	 * the match becomes the stream URL. This path calls setVideoPath directly, skipping
	 * playVideo's token, quality and prepared-listener handling.
	 */
	private void PlayHTVLink() {
		try {
			String[] array = mData.split("\\|");
			mData = array[0];
			final String regex = new String(Base64.decode(array[1],
					Base64.DEFAULT), "UTF-8");
			new Thread(new Runnable() {

				@Override
				public void run() {
					Document doc;
					try {
						doc = Jsoup.connect(mData).timeout(10000).get();
						Pattern p = Pattern.compile(regex);

						Matcher m = p.matcher(doc.toString());

						// Each match overwrites mData, so the last match is played. If nothing
						// matches, mData stays the page URL.
						while (m.find()) {
							mData = m.group();

						}
						// setVideoPath touches the view, so it is posted back to the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mVideoView.setVideoPath(mData);
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						// If the page cannot be loaded, the page URL itself is handed to the
						// player.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mVideoView.setVideoPath(mData);
							}
						});
					}
				}
			}).start();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			mVideoView.setVideoPath(mData);
		}
	}

	private void playVideo() {
		if (path == "") {
			// Tell the user to provide a media file URL.
			Toast.makeText(XemTVActivity.this,
					"Please edit VideoViewDemo Activity, and set path"
							+ " variable to your media file URL/path",
					Toast.LENGTH_LONG).show();

		} else {

			// Only paths containing "fptplay" receive the token query string, on the path that is
			// opened, so that path itself never holds it and a replay adds it once.
			String token = "";
			if (path.contains("fptplay")) {
				token = token_fpt;
			}
			// qua 0 rewrites every "1000" in the path to "500", and qua 1 does the reverse; for
			// example, "live/1000/x" becomes "live/500/x" when qua is 0.
			if (qua == 0) {
				if (path.contains("1000")) {

					path = path.replace("1000", "500");
				}
			} else if (qua == 1) {
				if (path.contains("500")) {

					path = path.replace("500", "1000");
				}
			}

			mVideoView.setVideoPath(path + token);
			mVideoView.requestFocus();

			// Listeners are installed on each prepare, because they belong to the MediaPlayer
			// instance being prepared.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mediaPlayer.setPlaybackSpeed(1.0f);
					mediaPlayer
							.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

								@Override
								public void onBufferingUpdate(MediaPlayer mp,
										int percent) {
									// Above 15% buffered, a player that buffering paused (the
									// progress bar shows) is resumed and the progress bar hidden.
									// At 15% or below, it is paused and the progress bar shown.
									if (percent > 15) {
										if (!mp.isPlaying()
												&& pstatus.getVisibility() == View.VISIBLE) {
											mp.start();
											pstatus.setVisibility(View.GONE);
										}
									} else {
										if (mp.isPlaying()) {
											mp.pause();
										}
										pstatus.setVisibility(View.VISIBLE);
									}

								}
							});
					// Second fallback chain on the MediaPlayer itself. It moves on while k <=
					// size-1, returning false, and returns true once no stream is left. With 3
					// streams, k=1 plays stream 1, k=2 plays stream 2, and k=3 returns true.
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Toast.makeText(XemTVActivity.this, "Cannot Play", Toast.LENGTH_LONG)
									.show();
							k++;
							boolean isPl;
							if (k <= channelclick.getLink().size() - 1) {
								currentStream = channelclick.getLink().get(k);
								if (currentStream.getType() == 3
										|| currentStream.getType() == 4) {
									mData = currentStream.getStream();
									PlayHTVLink();
								} else {
									path = currentStream.getStream();
									playVideo();
								}
								isPl = false;
							} else {
								isPl = true;
							}

							return isPl;
						}
					});
				}
			});
		}
	}

	/**
	 * Fetches the catalogue only when an active network reports connected.
	 */
	private void checkNetwork() {
		ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			// fetch data
			new ChannelParse().execute();
		} else {
			// display error
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.connect_error));
			builder.setMessage(getString(R.string.no_internet));
			builder.setNegativeButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			builder.show();
		}
	}

	/**
	 * Configures the global ImageLoader singleton: disc and memory caching, exact scaling, a 300
	 * ms fade-in, weakly held memory cache and a 100 MB disc cache (104,857,600 bytes).
	 */
	private void initImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024)
				.build();
		ImageLoader.getInstance().init(config);
	}

	private void loadAllWidget() {
		stickyList = findViewById(R.id.listView1);
		// The adapter wraps the same list objects that ChannelParse fills, so new items appear
		// after notifyDataSetChanged.
		adapter = new ChannelListAdapter(XemTVActivity.this, arrChannel,
				arrHeader);
		stickyList.setAdapter(adapter);
		mVideoView = findViewById(R.id.xemtv);
		mVideoView.setOnInfoListener(this);
		mVideoView.setOnBufferingUpdateListener(this);

		mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);

		btk = findViewById(R.id.button1);
		btq = findViewById(R.id.button2);
		bts = findViewById(R.id.button5);
		btp = findViewById(R.id.button3);
		btsd = findViewById(R.id.button4);
		btsu = findViewById(R.id.button6);
		btbd = findViewById(R.id.button7);
		btbu = findViewById(R.id.button9);
		btser = findViewById(R.id.button10);

		// The two control rows, shown and hidden together by showWidget and hideWidget.
		controlRow1 = findViewById(R.id.tableRow1);
		controlRow2 = findViewById(R.id.tableRow2);
		pstatus = findViewById(R.id.progressBar1);
		pstatus.setVisibility(View.GONE);

	}

	/**
	 * Downloads the catalogue from api off the UI thread, then parses it on the UI thread into
	 * arrHeader and arrChannel. The expected shape is {img_url, data:[{name, data:[{name,
	 * description, icon, stream:[{data, type}]}]}]}.
	 */
	private class ChannelParse extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			ChannelJsonParse jParser = new ChannelJsonParse();
			return jParser.getJSONFromUrl(api);
		}

		@Override
		protected void onPostExecute(JSONObject json) {

			// A failed download gives null and leaves the list empty. A JSONException stops
			// parsing: channels already added stay in the lists, but notifyDataSetChanged is
			// skipped.
			if (json == null) {
				return;
			}
			try {
				icon_link = json.getString("img_url");
				JSONArray data = json.getJSONArray("data");

				for (int j = 0; j < data.length(); j++) {
					order = j;
					JSONObject full_list = data.getJSONObject(j);

					arrHeader.add(full_list.getString("name"));

					JSONArray channel_category = full_list
							.getJSONArray("data");

					for (int i = 0; i < channel_category.length(); i++) {
						TVChannel ca = new TVChannel();

						JSONObject channel = channel_category.getJSONObject(i);
						// Storing each json item in variable
						ca.setName(channel.getString("name"));
						ca.setDes(channel.getString("description"));

						String ic = channel.getString("icon");
						// Icon URL is img_url joined with the icon name, e.g. "base" and "a.png"
						// give "base/a.png".
						ca.setIcon(icon_link + "/" + ic);
						ca.setPosition(order);

						JSONArray channel_server = channel
								.getJSONArray("stream");

						channelserver = new ArrayList<ChannelStream>();
						for (int m = 0; m < channel_server.length(); m++) {
							ChannelStream ct = new ChannelStream();
							JSONObject channel_detail = channel_server
									.getJSONObject(m);
							// Storing each json item in variable
							String clink = channel_detail.getString("data");
							int typ = channel_detail.getInt("type");
							ct.setType(typ);
							ct.setStream(clink);
							channelserver.add(ct);
						}
						ca.setLink(channelserver);
						arrChannel.add(ca);

					}
				}
				((BaseAdapter) adapter).notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Pauses and shows the progress bar when buffering starts, then resumes and hides it when
	 * buffering ends, unless the user paused meanwhile; always reports the info as handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					pstatus.setVisibility(View.VISIBLE);
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				if (pstatus.getVisibility() == View.VISIBLE) {
					mVideoView.start();
					pstatus.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Same 15% threshold rule as the listener installed in playVideo.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (percent > 15) {
			if (!mp.isPlaying() && pstatus.getVisibility() == View.VISIBLE) {
				mp.start();
				pstatus.setVisibility(View.GONE);
			}
		} else {
			if (mp.isPlaying()) {
				mp.pause();
			}
			pstatus.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Read by playVideo to choose the bitrate rewrite; set from the stored choice by setQuality and
	 * from the quality dialog.
	 */
	int qua = 1;

	/**
	 * Builds a two-entry dialog (position 0 VGA, 1 HD). Picking one updates the button label,
	 * stores the choice and replays the current stream.
	 */
	public void chooseQuality() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("Chọn Chất Lượng");
		builder.setNegativeButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		ListView list = new ListView(this);
		list.setItemsCanFocus(true);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice);
		ArrayList<String> ser = new ArrayList<String>();

		ser.add(getString(R.string.vga) + "- VGA");
		ser.add(getString(R.string.hd) + "- HD");
		arrayAdapter.addAll(ser);
		arrayAdapter.notifyDataSetChanged();
		list.setAdapter(arrayAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				quality_number = position;
				qua = position;
				setButtonQuality(quality_number);
				saveQuality();
				if (currentStream.getType() == 3 || currentStream.getType() == 4) {
					mData = currentStream.getStream();
					PlayHTVLink();
				} else {
					playVideo();
				}
				// dialog is assigned just before show, so it refers to this dialog when the item
				// is clicked.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		builder.setView(list);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * commit writes synchronously before returning.
	 */
	private void saveQuality() {
		SharedPreferences pre = getSharedPreferences(save_quality, MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putInt("QualityNo", quality_number);
		editor.commit();
	}

	/**
	 * Defaults to 1 (HD) when nothing is stored. Sets qua, which playVideo applies, and the button
	 * label.
	 */
	private void setQuality() {
		SharedPreferences pre = getSharedPreferences(save_quality, MODE_PRIVATE);
		qua = pre.getInt("QualityNo", 1);
		setButtonQuality(qua);
	}

	/**
	 * Values other than 0 and 1 leave the label unchanged.
	 */
	public void setButtonQuality(int c) {
		if (c == 0) {
			btq.setText("VGA");
		} else if (c == 1) {
			btq.setText("HD");
		}
	}

	public void checkApp() {
	}

	public void hideWidget() {
		controlRow2.setVisibility(View.GONE);
		controlRow1.setVisibility(View.GONE);
		stickyList.setVisibility(View.GONE);
	}

	public void showWidget() {
		controlRow2.setVisibility(View.VISIBLE);
		controlRow1.setVisibility(View.VISIBLE);
	}

	/**
	 * Each call posts another check 5 s later, so rapid taps queue several checks that each
	 * compare against the newest time.
	 */
	public void handleWidget() {
		showWidget();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				checktime();
			}
		}, 5000);

	}

	/**
	 * Hides the controls once at least 4 s have passed since the last tap. Example: taps at t=100
	 * and t=103 give checks at 105 (105 < 107, stay shown) and 108 (108 ≥ 107, hide).
	 */
	public void checktime() {
		int time2 = (int) (System.currentTimeMillis() / 1000);
		if (time2 >= time + 4) {
			hideWidget();
		} else {
			showWidget();
		}

	}

	/**
	 * Both touch listeners return false, so the video view and list still receive their normal
	 * touch handling.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void touchHandler() {
		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (channelclick != null) {
					time = (int) (System.currentTimeMillis() / 1000);
					handleWidget();
				}
				return false;
			}
		});

		stickyList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (channelclick != null) {
					time = (int) (System.currentTimeMillis() / 1000);
					handleWidget();
				}
				return false;
			}
		});
	}

	/**
	 * Raises media volume by one step, capped at the stream maximum. Flag 0 suppresses the system
	 * volume UI, so a toast shows the new level.
	 */
	public void volumeUp() {
		android.media.AudioManager audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager
				.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
		int step = currentVolume + 1;
		if (step > maxVolume)
			step = maxVolume;
		audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
				step, 0);
		Toast.makeText(this, "Tăng Âm : " + step, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lowers media volume by one step, not below 0.
	 */
	public void volumeDown() {
		android.media.AudioManager audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager
				.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
		int step = currentVolume - 1;
		if (step < 0)
			step = 0;
		audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
				step, 0);
		Toast.makeText(this, "Giảm Âm : " + step, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Raises system brightness by 5, capped at 255. Reading throws SettingNotFoundException if the
	 * setting is absent, and the click handlers catch and log it. Writing system settings requires
	 * the WRITE_SETTINGS permission.
	 */
	public void BrightnessUp() throws Settings.SettingNotFoundException {
		ContentResolver cResolver = getApplicationContext()
				.getContentResolver();
		int brightness = android.provider.Settings.System.getInt(cResolver,
				android.provider.Settings.System.SCREEN_BRIGHTNESS);
		int step = brightness + 5;
		if (step > 255)
			step = 255;
		android.provider.Settings.System.putInt(cResolver,
				android.provider.Settings.System.SCREEN_BRIGHTNESS, step);
		Toast.makeText(this, "Độ Sáng Tăng : " + step, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lowers brightness by 5, not below 0.
	 */
	public void BrightnessDown() throws Settings.SettingNotFoundException {
		ContentResolver cResolver = getApplicationContext()
				.getContentResolver();
		int brightness = android.provider.Settings.System.getInt(cResolver,
				android.provider.Settings.System.SCREEN_BRIGHTNESS);
		int step = brightness - 5;
		if (step < 0)
			step = 0;
		android.provider.Settings.System.putInt(cResolver,
				android.provider.Settings.System.SCREEN_BRIGHTNESS, step);
		Toast.makeText(this, "Độ Sáng Giảm : " + step, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lists one "Server n" entry per stream of channelclick, so the channel must be non-null;
	 * btser checks this first. Picking index i plays stream i directly and leaves k unchanged.
	 */
	public void choseServer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("Ch\u00e1\u00bb\ufffdn Server");
		builder.setNegativeButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		ListView list = new ListView(this);
		list.setItemsCanFocus(true);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice);
		ArrayList<String> ser = new ArrayList<String>();

		for (int i = 0; i < channelclick.getLink().size(); i++)
			ser.add("Server " + (i + 1));
		arrayAdapter.addAll(ser);
		arrayAdapter.notifyDataSetChanged();
		list.setAdapter(arrayAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				currentStream = channelclick.getLink().get(position);
				path = currentStream.getStream();

				if (currentStream.getType() == 3 || currentStream.getType() == 4) {
					mData = currentStream.getStream();
					PlayHTVLink();
				} else {
					path = currentStream.getStream();
					playVideo();
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		builder.setView(list);
		dialog = builder.create();
		dialog.show();
	}
}
