/*
 * Thin static wrappers that send GET and POST requests through one shared AsyncHttpClient and
 * report each result to the caller's response handler.
 */
package com.welravex.model;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class AsyncHTTPRest {

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.get(url, params, responseHandler);
	}
	
	public static void get(String url, Header[] headers, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// The first argument is the context, passed as null here; the given headers are sent along
		// with the query parameters.
		client.get(null, url, headers, params, responseHandler);
	}
	
	public static void postH(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(url, params, responseHandler);
	}
}
