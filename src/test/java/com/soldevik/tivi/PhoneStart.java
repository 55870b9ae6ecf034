/*
 * The start that the README names (no test: mvn test leaves it out). It starts the stand-in
 * server, then the app as a phone does, from the launcher that the manifest declares, follows it
 * to the player, lets that load, shows the channel list as a user would and prints what the
 * screen shows. The tests start the app through it too.
 */
package com.soldevik.tivi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.albevex.tivdep.R;

import io.vov.vitamio.widget.VideoView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	/** Opens the app from its launcher and returns the player that the launcher starts. */
	public static XemTVActivity startFromLauncher() throws Exception {
		StandInServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		Activity launcher = Robolectric.buildActivity(Class.forName(
				launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		idleUntil(launcher::isFinishing);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(XemTVActivity.class, next).setup().get();
	}

	/**
	 * Runs the main looper a task at a time, as the phone does, until the condition holds, so that
	 * no state between two tasks is missed; fails after 20 s with nothing to run.
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; !condition.getAsBoolean();) {
			if (main.isIdle()) {
				assertTrue("timed out", i++ < 2000);
				Thread.sleep(10);
			} else {
				main.runOneTask();
			}
		}
	}

	@Test
	public void start() throws Exception {
		XemTVActivity player = startFromLauncher();
		VideoView video = player.findViewById(R.id.xemtv);
		View progress = player.findViewById(R.id.progressBar1);
		List<String> streams = StandInServer.start().streams;
		StickyListHeadersListView list = player.findViewById(R.id.listView1);
		idleUntil(() -> list.getCount() > 0 && !streams.isEmpty() && video.isPlaying()
				&& progress.getVisibility() == View.GONE);
		player.findViewById(R.id.button1).performClick();
		// One frame, so that the list that the button shows is laid out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		idleUntil(() -> !loading(player.getWindow().getDecorView()));
		System.out.println("Stream: " + streams.get(streams.size() - 1)
				+ (video.isPlaying() ? ", playing" : ", not playing"));
		print(player.getWindow().getDecorView());
	}

	/** Whether an image on the screen has yet to arrive. */
	private static boolean loading(View view) {
		if (view instanceof ImageView) {
			return view.isShown() && ((ImageView) view).getDrawable() == null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (loading(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Prints the text and images of each view on the screen, in the order that it is laid out. */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
				: view.getResources().getResourceEntryName(view.getId());
		if (view instanceof ImageView) {
			System.out.println(name + ": " + (((ImageView) view).getDrawable() == null
					? "no image" : "image"));
		} else if (view instanceof TextView) {
			System.out.println(name + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
