package com.Melberel.ipcameraviewer.model;

import app.logging.FileLogger;

import java.util.ArrayList;
import java.util.List;

/** Represents an editable object for top level list group */
public class DeviceGroup
{
	/**
	 * Two groups shared across the process, created at class load. getInstance returns the primary
	 * and getSecondary the secondary.
	 */
	private static DeviceGroup primary = new DeviceGroup();
	
	public static DeviceGroup getInstance() { return primary; }

	private static DeviceGroup secondary = new DeviceGroup();
	
	public static DeviceGroup getSecondary() { return secondary; }

	/** Items */
	private List<CameraEntry> items = new ArrayList<CameraEntry>();
	public String name = "";
	public String description = "";
	
	/** Set when copied from a null group; adding items afterwards is logged as an error */
	private boolean resetMode = false;

	/** Adds an item */
	public void addItem(CameraEntry item)
	{
		if (item == null)
			return;
		
		if (resetMode)
		{
			FileLogger.error("ListGroupObj", "should not add item in reset mode!");
		}
		items.add(item);
	}
	
	/** Clear items on list */
	public void clearItems()
	{
		items.clear();
	}

	/** Returns a sub item on a specified position */
	public CameraEntry getItem(int pos)
	{
		return pos >= items.size() || pos < 0 ? null : items.get(pos);
	}
	
	/** Determine whether a camera at {host}:{port} belongs to this group */
	public boolean containsItem(String host, String port)
	{
		for (int i = 0; i < items.size(); i++)
		{
			CameraEntry item = items.get(i);
			if (item.host.equalsIgnoreCase(host) && item.port.equalsIgnoreCase(port)) return true;
		}
		return false;
	}
	
	/**
	 * True only after copying from null with nothing added since.
	 */
	public boolean isResetEmpty()
	{
		return items.size() == 0 && resetMode;
	}
	
	/** Replicates data from {newGroup} */
	public void copyFrom(DeviceGroup newGroup)
	{
		this.clearItems();
		if (newGroup == null)
		{
			resetMode = true;
			return;
		}
		
		resetMode = false;
		for (CameraEntry entry : newGroup.items)
		{
			this.items.add(entry);
		}
	}

	/** Returns number of items */
	public int getCount() { return this.items.size(); }
}
