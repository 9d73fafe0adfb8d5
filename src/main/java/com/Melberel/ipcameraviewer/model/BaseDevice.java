/*
 * Holds the connection and login fields shared by camera and router entries, and turns each
 * AliveStatus report from the Endpoint side into the Status2 value kept in status. Subclass
 * constructors pass detail and label up, then replace the UNKNOWN device type with their own.
 */
package com.Melberel.ipcameraviewer.model;

import app.connector.Endpoint;
import app.connector.HttpConnectorBase.AliveStatus;
import com.Melberel.ipcameraviewer.connect.HttpConnector;

import java.io.Serializable;

/**
 * Base class for an IP camera or router device
 */
public abstract class BaseDevice extends Endpoint implements Serializable
{
	public enum Status2
	{
		HIDDEN, UNKNOWN, OFFLINE, RESTRICTED, ONLINE
	}

	public boolean checked = false;
	public Status2 status = Status2.HIDDEN;
	/*
	 * label is the device id (GUID) and detail the UID.
	 */
	public String name = "";
	public String hostAddress = "";
	public String httpPort = "";
	public String userName = "";
	public String password = "";
	public String model = "";
	public HttpConnector.DeviceType deviceType;
	
	BaseDevice(String detail, String label)
	{
		deviceType = HttpConnector.DeviceType.UNKNOWN;
		this.detail = detail;
		this.label = label;
	}
	
	@Override
	public void dispatch(AliveStatus status)
	{
		Status2 newStatus = Status2.UNKNOWN;
		switch (status)
		{
		case OFFLINE:
			newStatus = Status2.OFFLINE;
			break;
		case ONLINE:
			newStatus = Status2.ONLINE;
			break;
		case RESTRICTED:
			newStatus = Status2.RESTRICTED;
			break;
		// An UNKNOWN alive status hides the entry, while any value not listed keeps the UNKNOWN
		// default set above.
		case UNKNOWN:
			newStatus = Status2.HIDDEN;
			break;
		default:
			break;
		}
		this.status = newStatus;
	}
}
