package com.Melberel.ipcameraviewer.model;

/**
 * One reply to the LAN discovery request, as UdpDiscovery parses it. A key missing from the reply
 * leaves its field empty.
 */
public class DiscoveredDevice
{
	public String name = "";
	public String model = "";
	public String host = "";
	public String port = "";
	public String path = "";
	public String mac = "";
	public String uid = "";
	public String rtspPort = "";
	public String controlPort = "";
	public String mediaPort = "";
}
