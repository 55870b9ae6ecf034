/*
 * Serializable data holder for one stream of a TV channel: its text (a URL, or for types 3 and 4
 * "pageUrl|base64Regex") and its type.
 */
package com.welravex.model;

import java.io.Serializable;

public class ChannelStream implements Serializable {
	String stream;
	int type;

	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
