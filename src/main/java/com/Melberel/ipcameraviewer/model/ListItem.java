/*
 * Common serializable type for list rows; isGroup tells group rows from single entries.
 */
package com.Melberel.ipcameraviewer.model;

import java.io.Serializable;

public interface ListItem extends Serializable
{
	public boolean isGroup();
}
