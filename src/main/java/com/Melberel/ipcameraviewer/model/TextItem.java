/*
 * A single line of text shown as a list row; it is never a group.
 */
package com.Melberel.ipcameraviewer.model;

public class TextItem implements ListItem
{
	/** Item text */
	public String text = "";

	@Override
	public boolean isGroup() { return false; }
}
