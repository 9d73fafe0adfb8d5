/*
 * A router entry with a timeout value, plus a process-wide router list that getRouters creates on
 * first use and clearRouters empties and drops, so the next getRouters call returns a fresh empty
 * list.
 */
package com.Melberel.ipcameraviewer.model;

import com.Melberel.ipcameraviewer.connect.HttpConnector;

import java.io.Serializable;
import java.util.ArrayList;

public class RouterDevice extends BaseDevice implements Serializable
{
	private static ArrayList<RouterDevice> routers;
	public static ArrayList<RouterDevice> getRouters()
	{
		if (routers == null)
			routers = new ArrayList<RouterDevice>();
		return routers;
	}
	
	public static void clearRouters()
	{
		if (routers != null)
		{
			routers.clear();
			routers = null;
		}
	}
	
	public int timeout = 0;

	public RouterDevice()
	{
		// Empty detail and null label, then ROUTER replaces the UNKNOWN type from BaseDevice.
		super("", null);
		deviceType = HttpConnector.DeviceType.ROUTER;
	}
}
