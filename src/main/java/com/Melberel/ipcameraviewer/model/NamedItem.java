/*
 * A named list row that always reports itself as a group; enabled defaults to false unless the
 * two-argument constructor sets it, and the name never changes after construction.
 */
package com.Melberel.ipcameraviewer.model;

public class NamedItem implements ListItem
{
	private final String name;
	private boolean enabled = false;
	
	public NamedItem(String name)
	{
		this.name = name;
	}
	
	public NamedItem(String name, boolean enabled)
	{
		this.name = name;
		this.enabled = enabled;
	}
	
	public String getName() { return name; }
	public boolean isEnabled() { return enabled; }
	
	@Override
	public boolean isGroup() { return true; }
}
