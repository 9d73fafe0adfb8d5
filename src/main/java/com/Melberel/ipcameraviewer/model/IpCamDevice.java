/*
 * Describes one IP camera in the device list and keeps, in static fields, a process-wide list of
 * list items and a synced flag that only markSynced and markUnsynced change. Instances copy field
 * by field through the copy constructor, and describe joins the label, address, login and stream
 * fields into bracketed text over two lines.
 */
package com.Melberel.ipcameraviewer.model;

import android.graphics.Bitmap;

import com.Melberel.ipcameraviewer.connect.HttpConnector;

import java.io.Serializable;
import java.util.ArrayList;

public class IpCamDevice extends BaseDevice implements ListItem, Serializable
{
		
	/**
	 * One list is shared across the process and created on first use. clearItems drops it, so the
	 * next getDevices call starts with an empty list.
	 */
	private static ArrayList<ListItem> allItems;
	
	public static ArrayList<ListItem> getDevices()
	{
		if (allItems == null)
			allItems = new ArrayList<ListItem>();
		return allItems;
	}
	
	private static boolean synced = false;
	public static boolean isSynced() { return synced; }
	
	public static void clearItems()
	{
		if (allItems != null)
		{
			allItems.clear();
			allItems = null;
		}
	}

	
	public static void markUnsynced() { synced = false; }
	public static void markSynced() { synced = true; }
	
	
	public String macAddress = "";
	public String location = "";
	public String displayName = "";
	public int cameraType = 2;
	public Bitmap thumbnail = null;
	public String description = "";
	public int port = 0;
	public int channel = 0;

	public int videoQuality = 0;
	public int streamIndex = 0;
	public int selectedIndex = -1;

	public IpCamDevice()
	{
		// Starts with an empty detail and a null label, then sets IPCAM over the UNKNOWN type that
		// BaseDevice assigned.
		super("", null);
		deviceType = HttpConnector.DeviceType.IPCAM;
	}

	/**
	 * Copy constructor. thumbnail refers to the same Bitmap as p, and p.macAddress must not be
	 * null.
	 */
	public IpCamDevice(IpCamDevice p)
	{
		super(p.detail, p.label);
		copyFrom(p);
	}
	
	/**
	 * deviceType is not copied here, so a copy keeps the UNKNOWN type set by the BaseDevice
	 * constructor; the MAC address is stored lowercased, so "AA:BB" becomes "aa:bb".
	 */
	private void copyFrom(IpCamDevice p)
	{
		checked = p.checked;
		status = p.status;
		macAddress = p.macAddress.toLowerCase();
		location = p.location;
		name = p.name;
		hostAddress = p.hostAddress;
		httpPort = p.httpPort;
		userName = p.userName;
		password = p.password;
		model = p.model;
		cameraType = p.cameraType;
		thumbnail = p.thumbnail;
		description = p.description;
		selectedIndex = p.selectedIndex;
		
		port = p.port;
		channel = p.channel;
		videoQuality = p.videoQuality;
		streamIndex = p.streamIndex;
	}

	public String describe()
	{
		return "["+label+"] [" + macAddress + "] [" + detail + "] [" + location + "] [" + name
				+ "] [" + hostAddress + "] [" + httpPort + "]\n[" + userName + "] ["
				+ password + "] [" + port + "] [" + channel + "] [" + videoQuality + "] [" + streamIndex + "]";
	}
	
	/**
	 * Camera entries are always single rows, never group headers.
	 */
	@Override
	public boolean isGroup() { return false; }
}
