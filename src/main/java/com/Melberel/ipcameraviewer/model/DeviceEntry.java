package com.Melberel.ipcameraviewer.model;

/**
 * A camera of a multi-view: the device table's row for deviceId as ViewListDataHelper reads it
 * (IpCamDevice holds the same values as name, hostAddress, httpPort...), and the camera's
 * place in the view.
 */
public class DeviceEntry implements ListItem
{
	public String deviceId = "";
	public String deviceName = "";
	public String deviceAddress = "";
	public String userName = "";
	public String password = "";
	public String httpPort = "";
	public String uid = "";
	public int deviceSeq = 0;
	public boolean checked = false;

	@Override
	public boolean isGroup() { return false; }
}
