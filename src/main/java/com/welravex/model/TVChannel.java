/*
 * Serializable data holder for one TV channel, with its name, description, type, icon link,
 * ordering position and two stream lists.
 */
package com.welravex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TVChannel implements Serializable {
	String name, des, type, iconlink;
	int order;
	/**
	 * Written by setLink and read by getLink; stays null until setLink is called.
	 */
	ArrayList<ChannelStream> listchannel;
	/**
	 * A separate list that starts empty and is returned by getList; nothing here connects it to
	 * listchannel, and serializing it requires its ChannelStream elements to be serializable.
	 */
	private ArrayList<ChannelStream> listChannel = new ArrayList<ChannelStream>();
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}
	
	public String getType() {
		return type;
	}

	public void setCategory(String type) {
		this.type = type;
	}
	
	public ArrayList<ChannelStream> getLink() {
		return listchannel;
	}

	public void setLink(ArrayList<ChannelStream> listchannel) {
		this.listchannel = listchannel;
	}

	public String getIcon() {
		return iconlink;
	}

	public void setIcon(String iconlink) {
		this.iconlink = iconlink;
	}

	public int getPosition() {
		return order;
	}
	
	public void setPosition(int order) {
		this.order = order;
	}

	public ArrayList<ChannelStream> getList(){
		return listChannel;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
