package com.Melberel.ipcameraviewer.model;

/**
 * A recorded video clip or snapshot in a playback list. id is the clip's length in seconds for
 * videos; sizeText is the size as the list shows it.
 */
public class PlaybackClip implements ListItem
{
	public String clipId = null;
	public int id = 0;
	public String fileName = "";
	public String title = "";
	public String path = "";
	public String url = "";
	public String sizeText = "";
	public String description = "";
	public String note = "";
	public String tag = "";
	public long createdTime = 0;
	public long timestamp = 0;
	public int hour = 0;
	public int minute = 0;
	public int second = 0;

	@Override
	public boolean isGroup() { return false; }
}
