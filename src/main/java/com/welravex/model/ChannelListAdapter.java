/*
 * Backs the sticky-header channel list with the very lists that ChannelParse fills: a row shows a
 * channel's name and its icon, loaded through the shared ImageLoader, and a channel sits under the
 * header arrHeader[getPosition()], the name of its category.
 */
package com.welravex.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.albevex.tivdep.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Backs a sticky-header list view: rows come from arrChannel, and each row's header text is found
 * by using its channel's getPosition() value as an index into arrHeader.
 */
public class ChannelListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	/**
	 * Made once from the constructor's context and reused for every row and header that has to be
	 * inflated.
	 */
	private LayoutInflater inflater;
	/**
	 * Holds the caller's own list, not a copy, so any change the caller makes to it is what the
	 * next getCount or getView reads.
	 */
	private ArrayList<TVChannel> arrChannel;
	/**
	 * Indexed by TVChannel.getPosition(), so every channel's position must be a valid index here,
	 * or getHeaderView throws.
	 */
	private ArrayList<String> arrHeader;

	public ChannelListAdapter(Context context, ArrayList<TVChannel> arrChannel,
			ArrayList<String> arrHeader) {
		inflater = LayoutInflater.from(context);
		this.arrChannel = arrChannel;
		this.arrHeader = arrHeader;
	}

	@Override
	public int getCount() {
		return arrChannel.size();
	}

	@Override
	public Object getItem(int position) {
		return arrChannel.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as its id, so an id names a row's place in the list and not a
		// particular channel.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only a fresh row is inflated; the text and icon
		// are set in both cases.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_adapter, parent, false);
		}
		TVChannel channel = arrChannel.get(position);
		((TextView) convertView.findViewById(R.id.textView1)).setText(channel
				.getName());
		// Goes through the ImageLoader singleton, which has to be initialised before the first row
		// is drawn.
		ImageLoader.getInstance().displayImage(channel.getIcon(),
				(ImageView) convertView.findViewById(R.id.imageView1));
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.header_listview, parent,
					false);
		}
		((TextView) convertView.findViewById(R.id.textView2)).setText(arrHeader
				.get(arrChannel.get(position).getPosition()));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows whose channels share a position share one header; for example, two channels with
		// position 1 both sit under arrHeader.get(1).
		return arrChannel.get(position).getPosition();
	}
}
