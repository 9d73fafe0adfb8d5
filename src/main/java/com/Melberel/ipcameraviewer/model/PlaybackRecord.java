/*
 * Copies the date, schedule id and alarm id out of an HttpConnector.PlaybackInfo into a
 * serializable record with getters; pInfo must not be null, and the three values are read once at
 * construction.
 */
package com.Melberel.ipcameraviewer.model;

import com.Melberel.ipcameraviewer.connect.HttpConnector;

import java.io.Serializable;

public class PlaybackRecord implements Serializable
{
	private String date = null;
	private int schedId = 0;
	private int alarmId = 0;
	
	public PlaybackRecord(HttpConnector.PlaybackInfo pInfo)
	{
		date = pInfo.date;
		schedId = pInfo.schedId;
		alarmId = pInfo.alarmId;
	}
	
	public int getAlarmId() { return alarmId; }
	public String getDate() { return date; }
	public int getSchedId() { return schedId; }
}
