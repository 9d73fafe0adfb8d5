/*
 * Keeps a static reference to the visible activity and detects when the whole app goes to the
 * background or comes back, using activity lifecycle callbacks registered in onCreate. When an
 * activity stops and no foreground process with the package name is found, the app is marked as in
 * the background, tunnels are scheduled to close, and in legacy mode the signal test is stopped.
 * The next resumed activity clears that mark, resumes connectivity and relaunches MainPage on top.
 * A prior call to skipNextBackgroundLaunch suppresses that relaunch once. The class also creates
 * the analytics tracker lazily.
 */
package com.Melberel.ipcameraviewer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Iterator;
import java.util.List;

public class MyApplication extends Application {
	/**
	 * Set only in onActivityStopped and cleared in onActivityResumed, so tunnels are scheduled to
	 * close once per background period rather than once per stopped activity.
	 */
	private boolean inBackground = false;
	private static Activity currentActivity = null;
	/**
	 * One-shot flag: the first resume after a background period consumes it and skips the MainPage
	 * relaunch.
	 */
	private static boolean launchSuppressed = false;
	private Tracker tracker;
	
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Matches processes whose name equals the package name at IMPORTANCE_FOREGROUND, so a process
	 * with another name never counts; a null process list reads as not in foreground.
	 */
	public static boolean isAppInForeground(Context appContext) {
	    ActivityManager mActivityManager = (ActivityManager) appContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    String packageName = appContext.getApplicationContext().getPackageName();
	    List<RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
	    RunningAppProcessInfo info;

	    if (l == null) return false;
	    
	    Iterator<RunningAppProcessInfo> i = l.iterator();
	    while(i.hasNext()) {
	        info = (RunningAppProcessInfo)i.next();
	        if(info.processName.equals(packageName) && info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static void skipNextBackgroundLaunch() {
		launchSuppressed = true;
	}

	/**
	 * Synchronized so that concurrent first calls build a single tracker from
	 * R.xml.tracker_config.
	 */
	synchronized public Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.tracker_config);
		}

		return tracker;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				
			}

			@Override
			public void onActivityPaused(Activity activity) {
				
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// The identity check only limits logging; the field ends up holding the resumed
				// activity either way.
				if (currentActivity != activity) {
					if (ViewerConfig.debug) {
						FileLogger.debug("MyApplication", "activity " + activity.getClass().getSimpleName() + " resumed.");
					}

					currentActivity = activity;
				}

				if (inBackground) {
					FileLogger.debug("MyApplication", "undo background.");
					inBackground = false;
					
					// Connectivity is resumed before MainPage is started, so the relaunched page
					// comes up after the resume call has run.
					ConnectivityReceiver.resume(activity);
					
					if (launchSuppressed) {
						FileLogger.debug("MyApplication", "background within.");
						launchSuppressed = false;
					}
					else {
						FileLogger.debug("MyApplication", "launch main page now...");
						// Mesh extras are copied from the resumed activity's launch intent. With
						// FLAG_ACTIVITY_CLEAR_TOP, an existing MainPage in the task has the
						// activities above it finished.
						Intent i = new Intent(activity, MainPage.class);
						MainPage.copyMeshExtras(activity.getIntent(), i);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(i);
					}
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				
			}

			@Override
			public void onActivityStarted(Activity activity) {
				boolean debugEnable = ViewerConfig.debug;

				if (debugEnable) {
					FileLogger.debug("MyApplication", "activity " + activity.getClass().getSimpleName() + " started.");
				}

				// A splash start while still marked as in the background is a relaunch into a
				// running process. Its mesh extras are stored here, before onActivityResumed
				// clears the mark.
				if (inBackground && activity instanceof SplashActivity) {
					// handle mesh launch from background
					Intent startIntent = activity.getIntent();

					if (MainPage.isMeshLaunch(startIntent)) {
						if (debugEnable) {
							FileLogger.debug("MyApplication", "save mesh extra.");
						}

						MainPage.storeMeshExtras(startIntent);
					}
				}

				// Set on start as well as on resume, so the field is already non-null between the
				// two callbacks.
				currentActivity = activity;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				// Android starts the next activity before stopping the previous one, so the field
				// may already point at the new activity; only a matching reference is cleared.
				if (currentActivity == activity) {
					// the current activity is stopped; clear it.
					currentActivity = null;
				}
				
				// No background handling while MainPage reports unavailable, or while the app
				// still has a foreground process.
				if (MainPage.isUnavailable() || isAppInForeground(MyApplication.this)) {
					// no background handling needed
				}
				else {
					// the app is in background
					if (ViewerConfig.isLegacyMode()) {
						DevicePageActivity.stopSignalTest();
					}
					
					if (!inBackground) {
						FileLogger.debug("MyApplication", "do background: " + activity.getClass().getSimpleName());
						inBackground = true;
						ConnectivityReceiver.scheduleCloseTunnels();
					}
				}
			}
			
		});

		// app initialization
		SplashActivity.initAppServices(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
