package com.Melberel.ipcameraviewer.controller;

import android.content.Context;

import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.IpCamDevice;

/**
 * Looks up stored cameras for the settings pages through the shared DeviceDataHelper. Releasing
 * the controller leaves that helper open for the other screens.
 */
public class ViewerController
{
	private static ViewerController instance = null;
	private final Context context;

	private ViewerController(Context context)
	{
		this.context = context;
	}

	public static ViewerController getInstance(Context context)
	{
		if (instance == null)
			instance = new ViewerController(context.getApplicationContext());
		return instance;
	}

	/** The stored camera with this device id, or null. */
	public IpCamDevice getDevice(String guid)
	{
		return DeviceDataHelper.getInstance(context).getDevice(guid);
	}

	public void releaseInstance()
	{
		instance = null;
	}
}
