package com.Melberel.ipcameraviewer.model;

/**
 * A camera row of the scan list. ipAddress is the host; registered is the row's check state and
 * newDevice tells a camera that is not stored yet, which alone can be checked.
 */
public class IpcamItem implements ListItem
{
	public String uuid = "";
	public String groupId = "";
	public String name = "";
	public String displayName = "";
	public String ipAddress = "";
	public String port = "";
	public String macAddress = "";
	public String uid = "";
	public String path = "";
	public String controlPort = "";
	public String rtspPort = "";
	public String mediaPort = "";
	public boolean newDevice = false;
	public boolean registered = false;

	@Override
	public boolean isGroup() { return false; }
}
