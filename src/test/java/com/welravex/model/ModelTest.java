/*
 * Exercises the model's network helpers against StandInServer: AsyncHTTPRest's get, with and
 * without headers, and its postH, and the three JSON parsers. The parsers are expected to return a
 * JSONObject on success and null on any failure. ChannelJsonParse and RegisterJsonParse read the
 * encrypted catalogue, and StatusJSONParse reads plain JSON, so each is expected to give null for
 * the other kind of URL.
 */
package com.welravex.model;

import static com.soldevik.tivi.PhoneStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	/**
	 * Answers with Base64 AES text that decrypts to the channel catalogue.
	 */
	private static final String CATALOGUE = "https://channels.example/api/v1/tv_category_v2/1";
	/**
	 * Answers with plain JSON whose "status" is "ok".
	 */
	private static final String STATUS = "https://channels.example/api/v1/status";
	/**
	 * Answers 200 with an X-TOKEN header and an empty body, but only when the st and e headers are
	 * sent.
	 */
	private static final String TOKEN = "https://channels.example/api/v1/token";

	@Before
	public void startServer() throws Exception {
		StandInServer.start();
	}

	/** Records each result as its status, any X-TOKEN header and the body. */
	private static AsyncHttpResponseHandler record(Map<String, String> results, String call) {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				StringBuilder result = new StringBuilder().append(statusCode);
				for (Header header : headers) {
					if (header.getName().equals("X-TOKEN")) {
						result.append(" X-TOKEN=").append(header.getValue());
					}
				}
				// Keying by call lets the test wait for three keys whatever order the replies
				// arrive in.
				results.put(call, result.append(" ").append(new String(responseBody)).toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				results.put(call, "failed " + statusCode);
			}
		};
	}

	@Test
	public void asyncHttpRestSendsGetWithAndWithoutHeadersAndPost() throws Exception {
		Map<String, String> results = new ConcurrentHashMap<String, String>();
		AsyncHTTPRest.get(TOKEN, null, record(results, "get"));
		Header[] headers = { new BasicHeader("st", "app"), new BasicHeader("e", "1") };
		AsyncHTTPRest.get(TOKEN, headers, null, record(results, "get with headers"));
		AsyncHTTPRest.postH(CATALOGUE, null, record(results, "post"));
		// The replies arrive through the main looper, so it has to be run until all three are in.
		idleUntil(() -> results.size() == 3);
		// Without the st and e headers the token URL answers 401, which the handler reports
		// through onFailure.
		assertEquals("failed 401", results.get("get"));
		assertTrue(results.get("get with headers").matches("200 X-TOKEN=[a-z]+ "));
		String post = results.get("post");
		assertTrue(post.startsWith("200 "));
		// substring(4) strips "200 " to leave the Base64 body, which Security.decrypt turns into
		// catalogue text containing img_url.
		assertTrue(Security.decrypt(post.substring(4), "ENCRYPTION_KEY_PLACEHOLDER").contains("img_url"));
	}

	@Test
	public void jsonParsersFetchAndDecryptTheCatalogue() throws Exception {
		JSONObject channels = new ChannelJsonParse().getJSONFromUrl(CATALOGUE);
		assertEquals("https://channels.example/img", channels.getString("img_url"));
		JSONObject registered = new RegisterJsonParse().getJSONFromUrl(CATALOGUE);
		// RegisterJsonParse exposes the catalogue's categories under "data", with VTV first.
		assertEquals("VTV", registered.getJSONArray("data").getJSONObject(0).getString("name"));
	}

	@Test
	public void failedFetchesGiveNullNotAnEarlierResult() {
		// Port 1 refuses the connection, so this URL stands for a server that is down.
		String down = "https://channels.example:1/";
		// A successful fetch comes first, so the null results that follow show that a failed fetch
		// does not return the previous object.
		assertNotNull(new ChannelJsonParse().getJSONFromUrl(CATALOGUE));
		// The status is plain JSON, which does not decrypt; the catalogue is not plain JSON.
		assertNull(new ChannelJsonParse().getJSONFromUrl(STATUS));
		assertNull(new ChannelJsonParse().getJSONFromUrl(down));
		// A string that is not a URL also has to give null rather than throw.
		assertNull(new ChannelJsonParse().getJSONFromUrl("no URL"));
		assertNotNull(new RegisterJsonParse().getJSONFromUrl(CATALOGUE));
		assertNull(new RegisterJsonParse().getJSONFromUrl(STATUS));
		assertNull(new RegisterJsonParse().getJSONFromUrl(down));
		assertNotNull(new StatusJSONParse().getJSONFromUrl(STATUS));
		// The catalogue is not plain JSON, so the status parser gives null for it.
		assertNull(new StatusJSONParse().getJSONFromUrl(CATALOGUE));
		assertNull(new StatusJSONParse().getJSONFromUrl(down));
	}

	@Test
	public void statusParserReadsPlainJson() throws Exception {
		assertEquals("ok", new StatusJSONParse().getJSONFromUrl(STATUS).getString("status"));
	}
}
