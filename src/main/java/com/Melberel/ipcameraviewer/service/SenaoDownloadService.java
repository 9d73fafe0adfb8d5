/*
 * Runs URL downloads one at a time on a single worker thread, driven by Messenger messages from
 * bound clients. Message 1001 queues a mission unless a live identical one exists, 1002 asks for
 * progress, 1003 cancels one URL and 1004 cancels the caller's missions. The worker takes missions
 * from the head of pendingMissions and streams each to its file. It then sends a 1005 result to
 * that mission's messenger: 2000 done, 2001 cancelled, 2002 protocol failure, 2003 I/O failure.
 * With an empty queue it waits on missionLock until an add or a cancel-all notifies it; the worker
 * exists only after onStartCommand, and onDestroy sets destroyed so the loop can end.
 */
package com.Melberel.ipcameraviewer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.logging.FileLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class SenaoDownloadService extends Service
{
	/**
	 * Volatile because the worker thread polls it while onDestroy sets it on another thread.
	 */
	private volatile boolean destroyed = false;
	/**
	 * One queued download; replyTo identifies the requesting client and is compared by reference
	 * when matching cancels and duplicates.
	 */
	protected class DownloadMission
	{
		DownloadMission(String _url, String _path, String _name, Messenger _messenger)
		{
			replyTo = _messenger;
			url = _url;
			path = _path;
			name = _name;
			cancelled = false;
		}

		/**
		 * Volatile because the message handler sets it while the worker reads it between chunks.
		 */
		public volatile boolean cancelled;
		public final Messenger replyTo;
		public final String url;
		public final String path;
		public final String name;
	}

	/**
	 * Guarded by its own monitor for adds, removes and scans; missionLock is a separate monitor
	 * used only for the worker's wait and notify.
	 */
	private ArrayList<DownloadMission> pendingMissions = new ArrayList<DownloadMission>();
	private Object missionLock = new Object();
	private DownloadMission currentMission = null;
	/**
	 * Progress of the running mission: percent from 0 to 100, with sizes in kilobytes; reset by
	 * the worker before each download.
	 */
	private int progress = 0;
	private long fileSize = 0;
	private long downloadedSize = 0;
	private boolean cancelled = false;
	private Thread workerThread = null;
	
	/**
	 * A null messenger means cancel everything: the running mission is flagged and the queue
	 * cleared, and the idle worker is notified only when nothing is queued or running. For a given
	 * messenger, its queued missions are only flagged and stay in the list; the worker skips them
	 * when it dequeues them.
	 */
	private void cancelMissions(Messenger messenger)
	{
		if (messenger == null)
		{
			FileLogger.debug("SenaoDownloadService", "all missions cancelled.");
			if (currentMission != null)
				currentMission.cancelled = true;
			synchronized(pendingMissions)
			{
				if (pendingMissions.isEmpty())
				{
					if (currentMission == null)
					{
						synchronized(missionLock)
						{
							missionLock.notify();
						}
					}
				}
				else
					pendingMissions.clear();
			}
			return;
		}
		if (currentMission != null && messenger == currentMission.replyTo)
		{
			FileLogger.debug("SenaoDownloadService", "mission cancelled: " + currentMission.url);
			currentMission.cancelled = true;
		}
		synchronized(pendingMissions)
		{
			for (int i = 0; i < pendingMissions.size(); ++i)
			{
				DownloadMission m = pendingMissions.get(i);
				if (m.replyTo == messenger)
				{
					FileLogger.debug("SenaoDownloadService", "mission cancelled: " + m.url);
					m.cancelled = true;
				}
			}
		}
	}
	
	/**
	 * URLs match ignoring case and cancelled missions are skipped. Without a messenger every
	 * matching queued mission is cancelled; with one, only the first live match of that caller is.
	 */
	private void cancelMission(String url, Messenger messenger)
	{
		if (url == null)
			return;
		if (currentMission != null && currentMission.url.equalsIgnoreCase(url) 
			&& !currentMission.cancelled && (messenger == null || messenger == currentMission.replyTo) )
		{
			FileLogger.debug("SenaoDownloadService", "mission cancelled: " + url);
			currentMission.cancelled = true;
		}
		synchronized(pendingMissions)
		{
			for (int i = 0; i < pendingMissions.size(); ++i)
			{
				DownloadMission m = pendingMissions.get(i);
				if (!m.cancelled)
				{
					if (messenger == null && m.url.equalsIgnoreCase(url))
					{
						FileLogger.debug("SenaoDownloadService", "mission cancelled: " + url);
						m.cancelled = true;
					}
					else if (messenger != null && m.replyTo == messenger && m.url.equalsIgnoreCase(url))
					{
						FileLogger.debug("SenaoDownloadService", "mission cancelled: " + url);
						m.cancelled = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * saveDir is used as the full file path. The method always returns "", so its result carries
	 * nothing.
	 */
	private String downloadFile(String url, String name, String saveDir)
	{
	    if (cancelled)
	    {
	    	FileLogger.info("SenaoDownloadService", "Mission (" + url + ") Cancelled.");
	    	return "";
	    }
	    
	    File downloadFile = new File(saveDir);
	    HttpURLConnection connection = null;
	    InputStream input = null;
	    OutputStream output = null;
	    
	    try 
	    {
	        FileLogger.info("SenaoDownloadService", "Download: " + url);
	    	connection = (HttpURLConnection)new URL(url).openConnection();
	        connection.setRequestMethod("GET");
	        connection.setConnectTimeout(30000);
	        connection.setReadTimeout(30000);
	        connection.connect();

	        input = connection.getInputStream();
	        long fileLength = connection.getContentLength();
	        output = new FileOutputStream(downloadFile);
	        byte data[] = new byte[1024];
	        long total = 0;
	        int count;
	        // Copies in 1 KB chunks. For a 1,024,000-byte body, after 512,000 bytes progress is
	        // 50, fileSize 1000 and downloadedSize 500; if the server gives no length (-1),
	        // progress and fileSize stay 0.
	        while ((count = input.read(data)) > 0)
	        {
	    		total += count;
	    		output.write(data, 0, count);
	    		if (fileLength > 0)
	    		{
	    			// total is a long, so total * 100 cannot overflow for large files.
	    			progress = (int) (total * 100 / fileLength);
	    			fileSize = fileLength / 1024;
	    		}
	    		downloadedSize = total / 1024;
	    		// Cancellation is checked after each written chunk, so at most one more chunk
	    		// reaches the file.
	    		if (cancelled || currentMission == null || currentMission.cancelled)
	    		{
	    	    	FileLogger.info("SenaoDownloadService", "Mission Cancelled.");
	    			break;
	    		}
		    }
	        output.close();
	        // A cancelled download leaves a partial file, so it is deleted before reporting 2001.
	        if (cancelled || currentMission == null || currentMission.cancelled)
	        {
	        	downloadFile.delete();
	        	FileLogger.info("SenaoDownloadService", "Download: mission cancel ok");
	        	sendResult(2001); // cancelled
	        }
	        else
	        {
		    	FileLogger.info("SenaoDownloadService", "Download mission Completed");
	        	sendResult(2000); // completed
	        }
	    }
	    catch (ProtocolException e)
	    {
	    	FileLogger.warn("SenaoDownloadService", "Mission Failed");
	    	downloadFile.delete();
	    	sendResult(2002); // failed
	    }
	    catch (IOException e)
	    {
	    	FileLogger.warn("SenaoDownloadService", "Mission I/O Failed");
	    	downloadFile.delete();
	    	sendResult(2003); // I/O error
	    }
	    finally
	    {
	    	closeQuietly(output);
	    	closeQuietly(input);
	    	if (connection != null)
	    		connection.disconnect();
	    }
	    return "";
	}
	
	/**
	 * Uses the same matching rules as cancelMission, so a duplicate add of a live mission is
	 * dropped while a cancelled one can be queued again.
	 */
	private boolean hasMission(String url, Messenger messenger)
	{
		if (currentMission != null && currentMission.url.equalsIgnoreCase(url) 
			&& !currentMission.cancelled && (messenger == null || messenger == currentMission.replyTo) )
		{
			return true;
		}
		synchronized(pendingMissions)
		{
			for (int i = 0; i < pendingMissions.size(); ++i)
			{
				DownloadMission m = pendingMissions.get(i);
				if (!m.cancelled)
				{
					if (messenger == null && m.url.equalsIgnoreCase(url))
					{
						return true;
					}
					else if (messenger != null && m.replyTo == messenger && m.url.equalsIgnoreCase(url))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void sendProgress(String url, Messenger replyTo)
	{
		// Read once into a local because the worker may clear currentMission while this runs on
		// the handler thread.
		DownloadMission mission = currentMission;
		if (mission == null)
			return;
		// Only the client that owns the running mission gets a reply; asking about a queued
		// mission gets none.
		if (!mission.url.equalsIgnoreCase(url) || replyTo != mission.replyTo)
			return;
		try
		{
			Bundle bundle = new Bundle();
			bundle.putString("URL", url);
			bundle.putInt("Progress", progress);
			bundle.putLong("FileSize", fileSize);
			bundle.putLong("DownloadSize", downloadedSize);
			Message msgReply = Message.obtain(null, 1002);
			msgReply.setData(bundle);
			mission.replyTo.send(msgReply);
		}
		catch (RemoteException e)
		{
			FileLogger.logException("SenaoDownloadService", e);
		}
	}
	
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			FileLogger.logException("SenaoDownloadService", e);
		}
	}
	
	/**
	 * Reports to the mission being run by the worker, which is still set while downloadFile runs.
	 */
	private void sendResult(int resultCode)
	{
		if (currentMission == null)
			return;
		try
		{
			Bundle bundle = new Bundle();
			bundle.putString("URL", currentMission.url);
			bundle.putInt("Result", resultCode);
			Message msgReply = Message.obtain(null, 1005);
			msgReply.setData(bundle);
			currentMission.replyTo.send(msgReply);
		}
		catch (RemoteException e)
		{	
			FileLogger.logException("SenaoDownloadService", e);
		}
	}
	
	private void startWorker()
	{
		workerThread = new Thread() {
			@Override
			public void run() {
				while(!destroyed)
				{
					// The emptiness check is made without the lock, but the removal is made under
					// it, so the list is only changed while locked.
					if (!pendingMissions.isEmpty())
					{
						synchronized(pendingMissions)
						{
							currentMission = pendingMissions.remove(0);
						}
						if (!currentMission.cancelled)
						{
							progress = 0;
							fileSize = 0;
							downloadedSize = 0;
							downloadFile(currentMission.url, currentMission.name, currentMission.path);
						}
						currentMission = null;
					}
					else
					{
						synchronized(missionLock)
						{
							try
							{
								// Re-checked under missionLock so that a mission added since the
								// outer check does not leave the worker asleep; an add notifies
								// only while no mission is running.
								if (pendingMissions.isEmpty() && !destroyed)
									missionLock.wait();
							}
							catch (InterruptedException e)
							{
								FileLogger.logException("SenaoDownloadService", e);
							}
						}
					}
				}
			}
		};
		workerThread.start();
	}
	
	/**
	 * The Handler takes the looper of the thread constructing the service, so messages and the
	 * add-side notify run there, not on the worker.
	 */
	private final Messenger messenger = new Messenger(new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			if (cancelled)
				return;
			Bundle bundle = msg.getData();
			String url = bundle.getString("URL");
			String path = bundle.getString("PATH");
			String name = bundle.getString("NAME");
			Messenger replyTo = msg.replyTo;
			switch (msg.what) 
			{
				case 1001: // add a download mission
				{
					if (url == null || replyTo == null)
						FileLogger.error("SenaoDownloadService", "illegal download mission of null URL or callback!");
					else if (hasMission(url, replyTo))
						FileLogger.debug("SenaoDownloadService", "download mission for '" + url + "' >> '" + name + "' existed.");
					else
					{
						FileLogger.debug("SenaoDownloadService", "add download mission '" + url + "' >> '" + name + "'.");
						DownloadMission mission = new DownloadMission(url, path, name, replyTo);
						synchronized(pendingMissions)
						{
							pendingMissions.add(mission);
						}
						// A running worker reaches new missions when its current one ends, so it
						// is woken only when idle.
						if (currentMission == null)
						{
							synchronized(missionLock)
							{
								missionLock.notify();
							}
						}
					}
				}
				break;
				
				case 1002: // request progress
				{
					if (url == null)
						break;
					sendProgress(url, replyTo);
				}
				break;
				
				case 1003: // cancel one mission
					cancelMission(url, replyTo);
					break;
					
				// A null replyTo here would take the cancel-everything path in cancelMissions.
				case 1004: // cancel all missions of the caller
					cancelMissions(replyTo);
					break;
					
				default:
					super.handleMessage(msg);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}
	
	@Override
	public void onDestroy()
	{
		destroyed = true;
		cancelMissions(null);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (cancelled)
			return Service.START_NOT_STICKY;
	    super.onStartCommand(intent, flags, startId);
	    if (workerThread == null)
	    	startWorker();
	    // START_STICKY asks the system to restart the service if it is killed; the worker thread
	    // is created at most once per instance.
	    return Service.START_STICKY;
	}

}
