/*
 * Holds a fixed list of eight integer identifiers in the static array IDS.
 */
package com.Melberel.ipcameraviewer;

public final class ResourceIds {
	public final static int[] IDS = {
		2130903040,
		2130903041,
		2130903046,
		2130903070,
		2130903086,
		2130903089,
		2130903090,
		2130903091
	};
}
