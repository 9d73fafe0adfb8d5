package com.Melberel.ipcameraviewer.model;

import java.util.ArrayList;
import java.util.List;

/** Sub item entries for a group */
public class ItemFolder
{
	public String title = "";
	public String summary = "";
	
	private List<audioActive> entries = new ArrayList<audioActive>();
	
	/** Adds a sub item entry to the sub item group */
	public void addEntry(audioActive subEntry)
	{
		// Null entries are dropped, so getEntry returns null only for an out-of-range position.
		if (subEntry == null) return;
		entries.add(subEntry);
	}

	/** Returns a sub item entry by position */
	public audioActive getEntry(int pos)
	{
		return pos < 0 || pos >= entries.size() ? null : entries.get(pos);
	}
	
	/** Returns size of sub item group. */
	public int size()
	{
		return entries.size();
	}

}
