package com.Melberel.ipcameraviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A camera found on the LAN or through a router, on its way through the scan list and the setup
 * wizard. groupId is the id of the router it was listed by ("" on the LAN); existing and
 * loginFailed are the scan list's flags.
 */
public class CameraEntry implements Parcelable
{
	public String name = "";
	public String host = "";
	public String port = "";
	public String mac = "";
	public String uid = "";
	public String model = "";
	public String userName = "";
	public String password = "";
	public String path = "";
	public String httpsPort = "";
	public String controlPort = "";
	public String mediaPort = "";
	public String rtspPort = "";
	public String groupId = "";
	public boolean existing = false;
	public boolean loginFailed = false;

	public CameraEntry() {}

	private CameraEntry(Parcel in)
	{
		name = in.readString();
		host = in.readString();
		port = in.readString();
		mac = in.readString();
		uid = in.readString();
		model = in.readString();
		userName = in.readString();
		password = in.readString();
		path = in.readString();
		httpsPort = in.readString();
		controlPort = in.readString();
		mediaPort = in.readString();
		rtspPort = in.readString();
		groupId = in.readString();
		existing = in.readInt() != 0;
		loginFailed = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(name);
		out.writeString(host);
		out.writeString(port);
		out.writeString(mac);
		out.writeString(uid);
		out.writeString(model);
		out.writeString(userName);
		out.writeString(password);
		out.writeString(path);
		out.writeString(httpsPort);
		out.writeString(controlPort);
		out.writeString(mediaPort);
		out.writeString(rtspPort);
		out.writeString(groupId);
		out.writeInt(existing ? 1 : 0);
		out.writeInt(loginFailed ? 1 : 0);
	}

	@Override
	public int describeContents() { return 0; }

	public static final Parcelable.Creator<CameraEntry> CREATOR = new Parcelable.Creator<CameraEntry>()
	{
		public CameraEntry createFromParcel(Parcel in) { return new CameraEntry(in); }
		public CameraEntry[] newArray(int size) { return new CameraEntry[size]; }
	};
}
