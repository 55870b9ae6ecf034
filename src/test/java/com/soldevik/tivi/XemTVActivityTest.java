/*
 * Drives XemTVActivity under Robolectric against StandInServer, whose streams list records each
 * request it answers as the path and the status, such as "/live/1000/vtv1.m3u8 200". Each test
 * builds the player from a DATA bundle laid out as StartActivity lays it out. It then runs the
 * main looper with PhoneStart.idleUntil until an expected request or view state appears. After
 * that it checks buttons, dialogs, toasts, system settings and the channel list. Quality choice,
 * server choice and stream fallback are checked only through which stream URLs the server is asked
 * for.
 */
package com.soldevik.tivi;

import static com.soldevik.tivi.PhoneStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welravex.model.ChannelStream;
import com.welravex.model.TVChannel;

import dk.albevex.tivdep.R;

import io.vov.vitamio.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class XemTVActivityTest {

	/**
	 * The number after this prefix is the part a quality choice rewrites: the tests expect 1000
	 * for HD and 500 for VGA.
	 */
	private static final String LIVE = "https://channels.example/live/";
	/**
	 * Filled with each request the server answers, so a test can wait on a request before
	 * asserting the next step.
	 */
	private List<String> streams;

	@Before
	public void startServer() throws Exception {
		streams = StandInServer.start().streams;
		// Cleared so that waitForStream can only match requests made by the current test.
		streams.clear();
	}

	/** Starts the player as a caller does, with a "DATA" bundle holding a one-stream channel. */
	private static XemTVActivity play(String stream, int type) {
		// Passes a ready token and a null TOKEN_LINK, so no token request is involved; only tests
		// that pass "" exercise fetching a token.
		return play("?token=unused", null, stream(stream, type));
	}

	/** Starts the player on a channel of these streams, with this token or a link to fetch one. */
	private static XemTVActivity play(String token, String tokenLink, ChannelStream... links) {
		TVChannel channel = new TVChannel();
		// Copied into an ArrayList because setLink takes that type, as in StartActivity.
		channel.setLink(new ArrayList<ChannelStream>(List.of(links)));
		Bundle data = new Bundle();
		data.putSerializable("CHANNEL", channel);
		data.putString("TOKEN", token);
		data.putString("TOKEN_LINK", tokenLink);
		// Fixed values take the place of the package name and the epoch seconds that StartActivity
		// sends as "st" and "e".
		data.putString("HEADER1", "dk.albevex.tivdep");
		data.putString("HEADER2", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XemTVActivity.class)
				.putExtra("DATA", data);
		// setup() takes the activity through create, start and resume, so the player has already
		// begun opening its stream when this returns.
		return Robolectric.buildActivity(XemTVActivity.class, intent).setup().get();
	}

	private static ChannelStream stream(String data, int type) {
		ChannelStream link = new ChannelStream();
		link.setStream(data);
		link.setType(type);
		return link;
	}

	/** Taps the named channel in the list once the catalogue has loaded. */
	private static void tap(XemTVActivity player, String name) throws InterruptedException {
		StickyListHeadersListView list = player.findViewById(R.id.listView1);
		idleUntil(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by toString(), which these tests take to give the channel name.
			if (list.getAdapter().getItem(i).toString().equals(name)) {
				// The click is made on the ListView that StickyListHeadersListView wraps, passing
				// the row index as both position and id, which matches the adapter's getItemId.
				list.getWrappedList().performItemClick(null, i, i);
			}
		}
	}

	private void waitForStream(String request) throws InterruptedException {
		idleUntil(() -> streams.contains(request));
	}

	/** Runs the main looper for about a second of real time without moving its clock on. */
	private static void idleForASecond() throws InterruptedException {
		// Fifty 20 ms sleeps give server threads about a second, while idle() runs only tasks that
		// are already due, so a delayed task such as a retry stays pending.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(XemTVActivity player, int button) {
		return ((Button) player.findViewById(button)).getText().toString();
	}

	/** Picks an entry of the dialog that a button opens; returns the entries. */
	private static List<String> pick(XemTVActivity player, int button, int position) {
		player.findViewById(button).performClick();
		// Takes the dialog that the click just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			entries.add(list.getAdapter().getItem(i).toString());
		}
		// Every picker is expected to close its dialog once an entry is chosen.
		list.performItemClick(null, position, position);
		assertFalse(dialog.isShowing());
		return entries;
	}

	@Test
	public void opensTheChannelsFirstStream() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		waitForStream("/live/1000/vtv1.m3u8 200");
		VideoView video = player.findViewById(R.id.xemtv);
		idleUntil(video::isPlaying);
	}

	@Test
	public void fptStreamPlaysWithTheTokenFetchedFromTokenLinkAddedOnce() throws Exception {
		XemTVActivity player = play("", "https://channels.example/api/v1/token",
				stream("https://channels.example/fptplay/1000/fpt.m3u8", 1));
		// The FPT URL must gain a token, a did and nettype=wifi, with %d standing for the quality.
		// The single "\\?" and the [^?&]* part fail the match if the query is appended twice.
		String fpt = "/fptplay/%d/fpt\\.m3u8\\?token=[a-z]+&did=[^?&]*&nettype=wifi 200";
		idleUntil(() -> streams.stream().anyMatch(s -> s.matches(String.format(fpt, 1000))));
		// Picked while the stream plays, a quality opens it again with the one token.
		pick(player, R.id.button2, 0);
		// Waits on the newest request only, because the 1000 request is still in the list.
		idleUntil(() -> streams.get(streams.size() - 1).startsWith("/fptplay/500/"));
		assertTrue(streams.get(streams.size() - 1).matches(String.format(fpt, 500)));
	}

	@Test
	public void failedTokenRequestIsRepeatedOnlyAfterAPause() throws Exception {
		play("", "https://channels.example/token-down", stream(LIVE + "1000/vtv1.m3u8", 1));
		waitForStream("/token-down 404");
		idleForASecond();
		// Exactly one 404 after a second of real time, because the looper clock has not moved and
		// the retry is scheduled on it.
		assertEquals(1, Collections.frequency(streams, "/token-down 404"));
		// Moving the looper clock five seconds forward lets the delayed retry run, which yields
		// the second 404.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		idleUntil(() -> Collections.frequency(streams, "/token-down 404") == 2);
	}

	@Test
	public void pageStreamPlaysTheLastMatchOfTheDecodedRegex() throws Exception {
		// A type 4 stream is a page URL and a Base64 regex joined by "|"; the player fetches the
		// page and plays a match of the decoded regex.
		play("https://channels.example/page/htv9.html|aHR0cHM6Ly9jaGFubmVsc1wuZXhhbXBsZS9saXZlL1xkKy9odHY5XC5tM3U4", 4);
		waitForStream("/live/1000/htv9.m3u8 200");
		// The 1000 URL must be requested and the 500 one never, so only one match, the last, is
		// opened.
		assertFalse(streams.contains("/live/500/htv9.m3u8 200"));
	}

	@Test
	public void catalogueFillsHeadersAndRowsWithIcons() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		StickyListHeadersListView list = player.findViewById(R.id.listView1);
		idleUntil(() -> list.getCount() > 0);
		StickyListHeadersAdapter adapter = list.getAdapter();
		// The catalogue's five channels appear in order, each under the name of its category.
		String[] rows = { "VTV1", "VTV3", "HTV7", "HTV9", "FPT Play" };
		String[] headers = { "VTV", "VTV", "HTV", "HTV", "FPT" };
		assertEquals(rows.length, adapter.getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.textView1)).getText());
			View header = adapter.getHeaderView(i, null, list);
			assertEquals(headers[i], ((TextView) header.findViewById(R.id.textView2)).getText());
		}
		// HTV7 and HTV9 share a header id, and VTV3 and HTV7 differ, so rows are grouped by
		// category.
		assertEquals(adapter.getHeaderId(2), adapter.getHeaderId(3));
		assertTrue(adapter.getHeaderId(1) != adapter.getHeaderId(2));
		ImageView icon = adapter.getView(4, null, list).findViewById(R.id.imageView1);
		// The icon arrives asynchronously through ImageLoader, so the test waits for a drawable
		// rather than checking it at once.
		idleUntil(() -> icon.getDrawable() != null);
	}

	@Test
	public void tappingAChannelPlaysItAndHidesListAndControls() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		// Button 1 opens the list before the tap, as a user would.
		player.findViewById(R.id.button1).performClick();
		tap(player, "HTV7");
		waitForStream("/live/1000/htv7.m3u8 200");
		// Playing a tapped channel hides the list and both rows of controls.
		assertEquals(View.GONE, player.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.tableRow1).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.tableRow2).getVisibility());
	}

	@Test
	public void listButtonShowsAndHidesTheList() {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		View list = player.findViewById(R.id.listView1);
		player.findViewById(R.id.button1).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		player.findViewById(R.id.button1).performClick();
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void chosenQualityRewritesTheStreamAndHoldsAfterARestart() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		waitForStream("/live/1000/vtv1.m3u8 200");
		// HD is the default quality, matching the 1000 in the URL.
		assertEquals("HD", text(player, R.id.button2));
		assertEquals(List.of("Standard - VGA", "High - HD"), pick(player, R.id.button2, 0));
		assertEquals("VGA", text(player, R.id.button2));
		waitForStream("/live/500/vtv1.m3u8 200");
		streams.clear();
		// A fresh player is given the 1000 URL again; the VGA choice has to survive into the new
		// instance and rewrite it to 500.
		player = play(LIVE + "1000/vtv1.m3u8", 1);
		assertEquals("VGA", text(player, R.id.button2));
		waitForStream("/live/500/vtv1.m3u8 200");
		// The 1000 URL must never be requested, so the kept quality is applied before the first
		// request.
		assertFalse(streams.contains("/live/1000/vtv1.m3u8 200"));
	}

	@Test
	public void qualityPickedOnAPageStreamPlaysThatStreamAgain() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		tap(player, "HTV7");
		waitForStream("/live/1000/htv7.m3u8 200");
		streams.clear();
		// VGA is picked, yet the same 1000 URL is requested once more and nothing else, so a page
		// stream is reopened as it is and not rewritten.
		pick(player, R.id.button2, 0);
		waitForStream("/live/1000/htv7.m3u8 200");
		assertEquals(List.of("/live/1000/htv7.m3u8 200"), streams);
	}

	@Test
	public void serverButtonPlaysThePickedStream() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		tap(player, "VTV3");
		// Lists one entry per stream of VTV3; entry 2 is its third stream.
		assertEquals(List.of("Server 1", "Server 2", "Server 3"), pick(player, R.id.button10, 2));
		// HD, the default quality, rewrites the stream's 500 to 1000.
		waitForStream("/live/1000/vtv3-backup.m3u8 200");
	}

	@Test
	public void soundButtonTogglesMute() {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		player.findViewById(R.id.button5).performClick();
		// The label flips between "Mute" and "Sound" with each click.
		assertEquals("Mute", text(player, R.id.button5));
		player.findViewById(R.id.button5).performClick();
		assertEquals("Sound", text(player, R.id.button5));
	}

	@Test
	public void pauseButtonPausesAndResumes() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		VideoView video = player.findViewById(R.id.xemtv);
		waitForStream("/live/1000/vtv1.m3u8 200");
		// Waits until buffering has ended, which hides the progress bar, so the pause is not
		// undone by the end of buffering.
		idleUntil(() -> video.isPlaying() && player.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		player.findViewById(R.id.button3).performClick();
		assertFalse(video.isPlaying());
		// The rest of the stream arrives while paused, and buffering does not resume it.
		idleForASecond();
		assertFalse(video.isPlaying());
		player.findViewById(R.id.button3).performClick();
		assertTrue(video.isPlaying());
	}

	@Test
	public void volumeButtonsStepMediaVolume() {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 makes each click a one-step change: one raise gives 6, then two lowers
		// give 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		player.findViewById(R.id.button6).performClick();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Tăng Âm : 6", ShadowToast.getTextOfLatestToast());
		player.findViewById(R.id.button4).performClick();
		player.findViewById(R.id.button4).performClick();
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Giảm Âm : 4", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brightnessButtonsStepByFiveWithin0To255() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		String brightness = Settings.System.SCREEN_BRIGHTNESS;
		// Brightness steps by 5 and is clamped: 100 gives 105, 253 gives 255 rather than 258, and
		// 3 gives 0 rather than -2.
		Settings.System.putInt(player.getContentResolver(), brightness, 100);
		player.findViewById(R.id.button9).performClick();
		assertEquals(105, Settings.System.getInt(player.getContentResolver(), brightness));
		assertEquals("Độ Sáng Tăng : 105", ShadowToast.getTextOfLatestToast());
		Settings.System.putInt(player.getContentResolver(), brightness, 253);
		player.findViewById(R.id.button9).performClick();
		assertEquals(255, Settings.System.getInt(player.getContentResolver(), brightness));
		Settings.System.putInt(player.getContentResolver(), brightness, 3);
		player.findViewById(R.id.button7).performClick();
		assertEquals(0, Settings.System.getInt(player.getContentResolver(), brightness));
		assertEquals("Độ Sáng Giảm : 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedStreamFallsBackToTheNextOne() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		tap(player, "VTV3");
		// VTV3's first stream answers 404, and the player has to move on to its next stream.
		waitForStream("/live/1000/vtv3-old.m3u8 404");
		waitForStream("/live/1000/vtv3.m3u8 200");
		// A channel tapped again falls back from its first stream again, to its second.
		streams.clear();
		tap(player, "VTV3");
		waitForStream("/live/1000/vtv3.m3u8 200");
		assertEquals(List.of("/live/1000/vtv3-old.m3u8 404", "/live/1000/vtv3.m3u8 200"), streams);
		// A stream that breaks off while it plays falls back too, here to the channel's last one.
		play("?token=unused", null, stream(LIVE + "1000/vtv1-drop.m3u8", 1),
				stream(LIVE + "1000/vtv1.m3u8", 1));
		// This stream answers 200 but ends short of its length, which MediaPlayer reports as an
		// error while reading, after the channel has begun playing.
		waitForStream("/live/1000/vtv1-drop.m3u8 200");
		waitForStream("/live/1000/vtv1.m3u8 200");
	}

	@Test
	public void bufferingShowsProgressAndPausesUntilItEnds() throws Exception {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		View progress = player.findViewById(R.id.progressBar1);
		VideoView video = player.findViewById(R.id.xemtv);
		idleUntil(() -> video.isPlaying() && progress.getVisibility() == View.GONE);
		// Opened again from the server button: setup, which runs the looper at will, is over, so
		// each step of its buffering is seen.
		pick(player, R.id.button10, 0);
		// While buffering, the progress bar shows and the video is paused.
		idleUntil(() -> progress.getVisibility() == View.VISIBLE);
		assertFalse(video.isPlaying());
		idleUntil(() -> progress.getVisibility() == View.GONE);
		// When buffering ends, the bar hides and playback resumes by itself.
		assertTrue(video.isPlaying());
	}

	@Test
	public void touchShowsControlsThatHideFiveSecondsAfterTheLastTouch() {
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		View controls = player.findViewById(R.id.tableRow1);
		assertEquals(View.GONE, controls.getVisibility());
		// The event is dated at the current uptime, so the five-second hide runs from the moment
		// of the touch.
		long now = SystemClock.uptimeMillis();
		player.findViewById(R.id.xemtv).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.tableRow2).getVisibility());
		// Three seconds after the touch the controls are still shown; two seconds more reach five,
		// and they hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, controls.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, controls.getVisibility());
	}

	@Test
	public void withoutNetworkADialogClosesThePlayer() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as no connection, so the player shows its error dialog
		// during setup.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		XemTVActivity player = play(LIVE + "1000/vtv1.m3u8", 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection error", shadowOf(dialog).getTitle());
		assertEquals("No internet connection", shadowOf(dialog).getMessage());
		// The negative button closes the player; idle() runs the posted work so that isFinishing
		// becomes true.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}
}
