package com.Melberel.ipcameraviewer.model;

import com.Melberel.ipcameraviewer.connect.HttpConnector;

/**
 * A row under a router in the router playback list: one storage folder (text is its name), or a
 * message (isMessage) such as an error. It carries the router's address and login for the query a
 * click starts.
 */
public class audioActive implements ListItem
{
	public boolean isMessage = false;
	public String text = "";
	public String ipAddress = "";
	public String deviceName = "";
	public String port = "";
	public int timeout = 0;
	public String username = "";
	public String password = "";
	public transient HttpConnector connector = null;

	public audioActive() {}

	public audioActive(audioActive item)
	{
		isMessage = item.isMessage;
		text = item.text;
		ipAddress = item.ipAddress;
		deviceName = item.deviceName;
		port = item.port;
		timeout = item.timeout;
		username = item.username;
		password = item.password;
		connector = item.connector;
	}

	@Override
	public boolean isGroup() { return false; }
}
