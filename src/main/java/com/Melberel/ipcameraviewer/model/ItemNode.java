/*
 * One expandable list section with its title, subtitle, expanded flag and child list items;
 * children stays null until a caller assigns a list.
 */
package com.Melberel.ipcameraviewer.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemNode implements Serializable
{
	public String title = "";
	public boolean expanded = false;
	public String subtitle = "";
	
	public ArrayList<ListItem> children;
}
