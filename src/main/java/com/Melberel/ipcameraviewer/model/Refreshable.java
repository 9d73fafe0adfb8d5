/*
 * Single-method interface whose refresh call each implementer defines for itself.
 */
package com.Melberel.ipcameraviewer.model;

public interface Refreshable
{
	void refresh();
}
