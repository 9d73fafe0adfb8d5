/*
 * Splash screen that stores a "support_EnMesh" flag in the "EnMesh" preferences and applies the
 * saved app language. After a 3000 ms timer it opens MainPage with the mesh extras copied from its
 * own launch intent, then finishes. Destroying the activity cancels the timer, so a pending launch
 * is dropped.
 */
package com.Melberel.ipcameraviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpDownloader;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity
{
	private Timer splashTimer = null;
	
	private void openMainPage()
	{
		Intent intent = this.getIntent();
		Intent mainIntent = new Intent(this, MainPage.class);
		MainPage.copyMeshExtras(intent, mainIntent);
		startActivity(mainIntent);
		finish();
	}
	
	/**
	 * Static start-up routine: it initialises connectivity tracking, resets the NAT type, then
	 * initialises the HTTP helpers. It only clears showTips and autoPlay when the matching setting
	 * is off and never sets them true, so earlier values survive when the setting is on.
	 */
	public static void initAppServices(Context context)
	{
		ConnectivityReceiver.init(context);
		ConnectivityReceiver.resetNatType(true);
		if(ViewerConfig.isAlertEnabled(context)==false)
			ViewerConfig.showTips = false;
		if(ViewerConfig.isEptzEnabled(context)==false)
			ViewerConfig.autoPlay = false;
		HttpDownloader.init();
		HttpConnector.init();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		SharedPreferences sharedPreferences = this.getSharedPreferences("EnMesh", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("support_EnMesh", true);
		editor.commit();
		
		EnViewerUtil.initAppLanguage(getApplicationContext());
		splashTimer = new Timer();
		splashTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				// run executes on the Timer's own background thread, not on the UI thread.
				openMainPage();
			}
		}, 3000);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(splashTimer!=null) {
			splashTimer.cancel();
			splashTimer.purge();
		}
	}
}
