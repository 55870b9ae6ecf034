/*
 * The launcher. It loads the channel catalogue through ChannelJsonParse, builds the catalogue's
 * first channel as XemTVActivity's ChannelParse builds a TVChannel, and opens XemTVActivity on it.
 * It knows no FPT token, so TOKEN is empty and the player asks TOKEN_LINK for one, sending this
 * app's package as "st" and the time in epoch seconds as "e". Then it finishes.
 */
package com.soldevik.tivi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.welravex.model.ChannelJsonParse;
import com.welravex.model.ChannelStream;
import com.welravex.model.TVChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {

	// URL API
	private String api = "https://channels.example/api/v1/tv_category_v2/1";
	private String api_token = "https://channels.example/api/v1/token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AsyncTask<String, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... args) {
				return new ChannelJsonParse().getJSONFromUrl(api);
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				// A failed download gives null, and there is no channel to open.
				try {
					if (json != null) {
						openChannel(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finish();
			}
		}.execute();
	}

	private void openChannel(JSONObject json) throws JSONException {
		JSONObject channel = json.getJSONArray("data").getJSONObject(0)
				.getJSONArray("data").getJSONObject(0);
		TVChannel ca = new TVChannel();
		ca.setName(channel.getString("name"));
		ca.setDes(channel.getString("description"));
		ca.setIcon(json.getString("img_url") + "/" + channel.getString("icon"));
		ca.setPosition(0);

		JSONArray channel_server = channel.getJSONArray("stream");
		ArrayList<ChannelStream> channelserver = new ArrayList<ChannelStream>();
		for (int m = 0; m < channel_server.length(); m++) {
			ChannelStream ct = new ChannelStream();
			JSONObject channel_detail = channel_server.getJSONObject(m);
			ct.setType(channel_detail.getInt("type"));
			ct.setStream(channel_detail.getString("data"));
			channelserver.add(ct);
		}
		ca.setLink(channelserver);

		Bundle b = new Bundle();
		b.putSerializable("CHANNEL", ca);
		b.putString("TOKEN", "");
		b.putString("TOKEN_LINK", api_token);
		b.putString("HEADER1", getPackageName());
		b.putString("HEADER2", String.valueOf(System.currentTimeMillis() / 1000));
		startActivity(new Intent(this, XemTVActivity.class).putExtra("DATA", b));
	}
}
