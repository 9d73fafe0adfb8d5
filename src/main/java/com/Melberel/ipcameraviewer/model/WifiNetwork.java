/*
 * Holds one site-survey entry and carries it between components in a Parcel. writeToParcel and the
 * private Parcel constructor handle the same six fields in the same order, so adding or moving a
 * field means changing both together.
 */
package com.Melberel.ipcameraviewer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Wi-Fi network from a camera's site survey. encryptionType "NONE" is an open network;
 * signalLevel runs from 0 to 100.
 */
public class WifiNetwork implements Parcelable
{
	public String ssid = "";
	public String bssid = "";
	public String encryptionType = "";
	public String authType = "";
	public int channel = 0;
	public int signalLevel = 0;

	public WifiNetwork() {}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a mismatch would shift
	 * every later value.
	 */
	private WifiNetwork(Parcel in)
	{
		ssid = in.readString();
		bssid = in.readString();
		encryptionType = in.readString();
		authType = in.readString();
		channel = in.readInt();
		signalLevel = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(ssid);
		out.writeString(bssid);
		out.writeString(encryptionType);
		out.writeString(authType);
		out.writeInt(channel);
		out.writeInt(signalLevel);
	}

	@Override
	public int describeContents() { return 0; }

	public static final Parcelable.Creator<WifiNetwork> CREATOR = new Parcelable.Creator<WifiNetwork>()
	{
		public WifiNetwork createFromParcel(Parcel in) { return new WifiNetwork(in); }
		public WifiNetwork[] newArray(int size) { return new WifiNetwork[size]; }
	};
}
