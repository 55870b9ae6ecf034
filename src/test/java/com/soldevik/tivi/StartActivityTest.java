/*
 * Checks that the launcher, run through PhoneStart against StandInServer, opens the player on the
 * catalogue's first channel, passing an empty token and the link from which to fetch one.
 */
package com.soldevik.tivi;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.welravex.model.TVChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launcherOpensThePlayerOnTheCataloguesFirstChannel() throws Exception {
		Bundle data = PhoneStart.startFromLauncher().getIntent().getBundleExtra("DATA");
		TVChannel channel = (TVChannel) data.getSerializable("CHANNEL");
		assertEquals("VTV1", channel.getName());
		assertEquals("https://channels.example/img/vtv1.png", channel.getIcon());
		assertEquals("https://channels.example/live/1000/vtv1.m3u8", channel.getLink().get(0).getStream());
		// An empty token is what makes the player request one from TOKEN_LINK.
		assertEquals("", data.getString("TOKEN"));
		assertEquals("https://channels.example/api/v1/token", data.getString("TOKEN_LINK"));
	}
}
