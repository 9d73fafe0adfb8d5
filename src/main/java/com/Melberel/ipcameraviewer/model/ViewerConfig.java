/*
 * Gathers app-wide settings in static members: fixed build switches, flags stored in
 * SharedPreferences with matching getter and setter pairs, an in-memory push token and tuning
 * counters, a table of supported camera models, analytics event and screen tracking, and signal
 * probe counters. Nothing is instantiated; all state is shared across the process. FisheyeHelper
 * converts between a fisheye view index, its label and the media player's GL type, where 360
 * cameras offer three views and other cameras four, and its methods must agree on that numbering.
 */
package com.Melberel.ipcameraviewer.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.Melberel.ipcameraviewer.MyApplication;
import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.IntegerHolder;
import app.logging.FileLogger;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;

import java.util.HashMap;

public class ViewerConfig
{
	/**
	 * Fixed at class load from isDebug, which returns false, so every debug-guarded log call below
	 * stays off.
	 */
	public static final boolean debug = ViewerConfig.isDebug();
	
	/**
	 * Push token held only in memory; it starts empty and changes only through setToken.
	 */
	private static String token = "";
	public static boolean debugFlag = false;
	/**
	 * When true, trackEvent and trackPage return before touching the analytics tracker.
	 */
	public static boolean trackingDisabled = false;
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static String getAppName() { return "EnViewer"; }
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static Boolean isDebug() { return false; }
	public static boolean isLegacyMode() { return false; }
	public static String getDevicesPath() { return "devices"; }
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static boolean isPushAlertEnabled(Context context)
	{
		// Every getter and setter here uses the "Preference" file in private mode (0); the tips pair
		// uses MainPage's "show_tips_when_begin" instead. Keys and defaults must stay in step between
		// each pair. push_alert defaults to false and the other flags to true.
		SharedPreferences settings = context.getSharedPreferences("Preference", 0);
		return settings.getBoolean("push_alert", false);
	}
	public static boolean isAlertEnabled(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("Preference", 0);
		return settings.getBoolean("alert", true);
	}
	public static boolean isAutoTipsEnabled(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("show_tips_when_begin", 0);
		// Tips show unless skipMessage equals "checked" in any case; a missing key reads "NOT
		// checked", so tips default to on.
		return !settings.getString("skipMessage", "NOT checked").equalsIgnoreCase("checked");
	}
	public static boolean isEptzEnabled(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("Preference", 0);
		return settings.getBoolean("eptz", true);
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static String getToken() { return token; }
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static void setPushAlert(Context context, boolean value)
	{
		SharedPreferences settings = context.getSharedPreferences("Preference", 0);
		// commit writes the change synchronously before the method returns, so a read right after
		// sees the new value.
		settings.edit().putBoolean("push_alert", value).commit();
	}
	public static void setAlert(Context context, boolean value)
	{
		SharedPreferences settings = context.getSharedPreferences("Preference", 0);
		settings.edit().putBoolean("alert", value).commit();
	}
	public static void setAutoTips(Context context, boolean value)
	{
		SharedPreferences settings = context.getSharedPreferences("show_tips_when_begin", 0);
		// Stored inverted: enabling tips writes "NOT checked" and disabling writes "checked",
		// which isAutoTipsEnabled reads back.
		settings.edit().putString("skipMessage", value ? "NOT checked" : "checked").commit();
	}
	public static void setEptz(Context context, boolean value)
	{
		SharedPreferences settings = context.getSharedPreferences("Preference", 0);
		settings.edit().putBoolean("eptz", value).commit();
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static void setToken(String t) { token = t; }
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static void reset(Context context)
	{
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static boolean showTips = true;
	public static boolean autoPlay = true;
	/**
	 * Keys are uppercase model names; isUnsupportedModel looks up the uppercased model, so new
	 * keys must be uppercase to match.
	 */
	public static final HashMap<String, IntegerHolder> MODEL_CONFIGS = new HashMap<String, IntegerHolder>();
	
	public static int retryCount = 0;
	public static int timeoutSeconds = 0;
	public static int pollCount = 0;
	public static int maxStreams = 0;
	public static int bufferSize = 0;
	public static int frameRate = 0;
	public static int bitRate = 0;
	public static int maxRetries = 0;
	
	/**
	 * A model counts as supported when its key maps to any holder object, so entries built with a
	 * null holder value are still supported.
	 */
	static
	{
		MODEL_CONFIGS.put("EDS1130", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS5110", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS5110V2", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS5115", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS6115", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS5250", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS5250V2", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS5255", new IntegerHolder(null));
		MODEL_CONFIGS.put("EDS6255", new IntegerHolder(null));
		MODEL_CONFIGS.put("EWS1025CAM", new IntegerHolder(120));
		MODEL_CONFIGS.put("EWS1255CAM", new IntegerHolder(120));
		MODEL_CONFIGS.put("EWS1255", new IntegerHolder(120));
	}

	/**
	 * Returns true when the model is not supported: null, empty or absent from MODEL_CONFIGS.
	 */
	public static Boolean isUnsupportedModel(String model)
	{
		if (debug) Log.d("EnViewerConfig", "device model: " + (model == null ? "(null)" : model));
		

		// Default to not supported
		if (model == null || model.isEmpty()) return true;
		
		model = model.toUpperCase();
		// For example "eds5110" becomes "EDS5110" and is found, giving false, while "EDS9999" is
		// absent and gives true.
		if (MODEL_CONFIGS.get(model) == null) return true;
		
		return false;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Google Analytics
	public static void trackEvent(Context context, String category, String action, String label)
	{
		if (trackingDisabled) return;
		
		if (context == null)
		{
			if (debug) Log.e("SetEventTracker", "Context is null");
			return;
		}
		
		// context must be an Activity whose Application is MyApplication; otherwise the casts
		// throw ClassCastException.
		com.google.android.gms.analytics.Tracker tracker = ((MyApplication) ((Activity)context).getApplication()).getTracker();
		if(debug)
		{
			Log.i(context.toString(), "Category: " + (category == null ? "no set" : category) + " Event: " + action + " Label: " + (label == null ? "no set" : label));
		}
		com.google.android.gms.analytics.HitBuilders.EventBuilder formatter = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
		// A null category or label is sent as "no set"; the action goes through unchanged.
		formatter.setCategory(category == null ? "no set" : category);
		formatter.setAction(action);
		formatter.setLabel(label == null ? "no set" : label);
		tracker.send(formatter.build());
	}
	
	public static void trackPage(Context context, String activityName)
	{
		if (trackingDisabled) return;
		
		if (context == null)
		{
			if (debug) Log.e("SetPageTracker", "Context is null");
			return;
		}
		com.google.android.gms.analytics.Tracker tracker = ((MyApplication) ((Activity)context).getApplication()).getTracker();
		if(debug)
		{
			Log.i(context.toString(), "Activity name: " + activityName);
		}
		// The screen name is set on the tracker before the screen view hit is built and sent, so
		// the hit carries it, and it stays set for later hits from the same tracker.
		tracker.setScreenName(activityName);
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Signal probe tracking
	private static int probeCount = 0;
	/**
	 * Signal probe counters, read and cleared by updateSignalTest.
	 */
	private static int totalSignals = 0;
	private static int errorSignals = 0;
	
	/**
	 * Logs the counters unless clearCount is set, then reports whether every counted signal was an
	 * error, clears both signal counts, and clears probeCount only when onConnect is set.
	 */
	public static boolean updateSignalTest(boolean clearCount, boolean onConnect)
	{
		if (!clearCount) 
			FileLogger.debug("EnViewerConfig", "signal probe test " + probeCount + " times, error rate: " + errorSignals + "/" + totalSignals);
		// Computed before the reset: 3 errors of 3 gives true, 2 of 3 gives false, and 0 of 0 also
		// gives true.
		boolean fullMatched = errorSignals == totalSignals;
		
		if (onConnect) probeCount = 0;
		totalSignals = 0;
		errorSignals = 0;
		
		return fullMatched;
	}
	public static boolean isEws1255Model(HttpConnector connector)
	{
		if (connector == null) return false;
		
		// EWS1255CAM must match exactly in case, while EWS1255 matches in any case; getModelName
		// must not return null.
		return connector.getModelName().equals("EWS1255CAM") ||
				connector.getModelName().equalsIgnoreCase("EWS1255");
	}
	/**
	 * Fixed switches: multi-stream and playback support both report false whatever the arguments.
	 */
	public static boolean isMultiStreamEnabled() { return false; }
	public static boolean isPlaybackSupported(int index, Context context)
	{
		return false;
	}
	public static class FisheyeHelper
	{
		public static boolean isFisheyeLens(boolean is360, int index)
		{
			// Both branches give the same answer: index 0 or 1 is a fisheye lens view, any other
			// index is not.
			if (is360) return index == 0 || index == 1;
			
			// Indices 0 and 1 are the panorama and single lens views
			return index == 0 || index == 1;
		}
		public static String getFisheyeLabel(boolean is360, Context context, int index)
		{
			// 360 cameras have three labels (0 to 2) and other cameras four (0 to 3), matching
			// getLensCount; any other index gives an empty string.
			if (is360)
			{
				// Only support Panorama(0), Single(1) and Plain(2) views for 360 cameras
				if (index == 0) return context.getResources().getString(R.string.fisheye_panorama);
				if (index == 1) return context.getResources().getString(R.string.fisheye_onelens);
				if (index == 2) return context.getResources().getString(R.string.fisheye_plain);
				return "";
			}
			
			// Must support Panorama, Single, Quad and Plain views
			if (index == 0) return context.getResources().getString(R.string.fisheye_panorama);
			if (index == 1) return context.getResources().getString(R.string.fisheye_onelens);
			if (index == 2) return context.getResources().getString(R.string.fisheye_fourlenses);
			if (index == 3) return context.getResources().getString(R.string.fisheye_plain);
			return "";
		}
		public static boolean isFourLenses(boolean is360, int index)
		{
			// Only non-360 cameras have a four-lens view, at index 2.
			if (is360) return false;
			
			// Index 2 is fourlenses view type
			return index == 2;
		}
		public static SenaoMediaPlayer.GLType toGlType(boolean is360, int index)
		{
			// Stays GLTYPE_UNKNOWN for any index without a case, for example 4, or 3 on a 360
			// camera.
			SenaoMediaPlayer.GLType glType = SenaoMediaPlayer.GLType.GLTYPE_UNKNOWN;
			if (!is360)
			{
				// Map the fisheye view type to a suitable GL type
				switch (index)
				{
				case 0: glType = SenaoMediaPlayer.GLType.GLTYPE_PANORAMA; break;
				// Index 2 shares GLTYPE_FISHEYE with index 1; getFisheyeMode tells them apart
				// through isGLSubtyped.
				case 2: // Index == 2 is fourlenses, same as single lens fisheye
				case 1: glType = SenaoMediaPlayer.GLType.GLTYPE_FISHEYE; break;
				case 3: glType = SenaoMediaPlayer.GLType.GLTYPE_PLAIN; break;
				}
				return glType;
			}
			
			switch (index)
			{
			case 0: glType = SenaoMediaPlayer.GLType.GLTYPE_PANORAMA; break;
			case 1: glType = SenaoMediaPlayer.GLType.GLTYPE_FISHEYE; break;
			case 2: glType = SenaoMediaPlayer.GLType.GLTYPE_PLAIN; break;
			}
			return glType;
		}
		// At most 4 lens views, 360 camera = 3 views
		public static int getLensCount(boolean is360)
		{
			// Matches the label counts in getFisheyeLabel: indices 0 to 2 for 360 cameras and 0 to
			// 3 otherwise.
			return is360 ? 3 : 4;
		}
		/**
		 * Example: a 360 camera with a subtyped FISHEYE type gives false; the same type without
		 * subtype, or any known type on other cameras, gives true.
		 */
		public static boolean canShowFisheye(boolean is360, SenaoMediaPlayer.GLType glType, boolean isGlSubTyped)
		{
			// Cannot show fisheye if glType not set
			if (glType == SenaoMediaPlayer.GLType.GLTYPE_UNKNOWN) return false;
			// Hide fisheye if 360 camera shows a subtyped FISHEYE type
			return !is360 || glType != SenaoMediaPlayer.GLType.GLTYPE_FISHEYE || !isGlSubTyped;
		}
		// Determine the view index based on the current GLType
		public static int getFisheyeMode(boolean is360, SenaoMediaPlayer mediaPlayer)
		{
			// Reverses toGlType: -1 means no view index matched, which is also the result for a
			// subtyped FISHEYE type on a 360 camera, the case canShowFisheye hides.
			int mode = -1;
			// mediaPlayer must not be null; its current GL type and subtype flag decide the index.
			SenaoMediaPlayer.GLType glType = mediaPlayer.getGlType();
			boolean isGlTypeSubtyped = mediaPlayer.isGLSubtyped();
			if (!is360)
			{
				switch (glType)
				{
				case GLTYPE_PANORAMA: mode = 0; break;
				// A subtyped FISHEYE is the four-lens view, index 2; a FISHEYE without subtype is
				// the single-lens view, index 1.
				case GLTYPE_FISHEYE: mode = isGlTypeSubtyped ? 2 : 1; break;
				case GLTYPE_PLAIN: mode = 3; break;
				}
				return mode;
			}
			
			switch (glType)
			{
			case GLTYPE_PANORAMA: mode = 0; break;
			case GLTYPE_FISHEYE: mode = isGlTypeSubtyped ? -1 : 1; break;
			case GLTYPE_PLAIN: mode = 2; break;
			}
			return mode;
		}

	}
}
