/*
 * Lets the phone register as a device's mobile controller by placing a geofence around the
 * device's stored location, or give up that role by removing the geofence. onCreate loads the
 * device and its controller info through HttpConnector and sets geofenceAdded from whether the
 * controller id equals "000000000000". It also prepares the location-services client, the location
 * request and the settings request. The buttons add or remove geofences. onResult flips
 * geofenceAdded on success and sends the new controller id to the server, whose reply arrives on
 * the static handler as message 100 and ends in onSettingSaved. When geofencing is unavailable,
 * checkLocationSettings can prompt the user and retry through onActivityResult.
 */
package com.Melberel.ipcameraviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.geofencing.GeofenceErrors;
import com.Melberel.ipcameraviewer.geofencing.GeofenceTransitionsIntentService;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MobileControllerPageActivity extends BaseActivity
		implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<Status> {

  private static final boolean debugLog = ViewerConfig.debug;
  
	private Button backButton = null;
	/**
	 * The static handler forwards server replies to this instance; onDestroy clears it only if it
	 * still points to that activity, so a newer instance keeps receiving.
	 */
	private static MobileControllerPageActivity instance = null;
	private ProgressBar progressBar;
	private LinearLayout radiusLayout;
	private Button releaseButton;
	private Button toBeButton;
	private EditText radiusEdit;
	private TextView describeView;

	private String deviceGuid = "";
	private HttpConnector connector = null;

	/**
	 * Server-side controller info; onCreate reads the keys "MobileControllerID", "Longitude" and
	 * "latitude", with their capitals exactly as written.
	 */
	private HashMap mobileControllerInfo;
	private String macAddress;
	/**
	 * The id sent in the latest save request; it is copied to HttpConnector.mobilecontrollerID
	 * only after the server confirms.
	 */
	private String mobileControllerId = "000000000000";
	private IpCamDevice device = null;

	protected static final int REQUEST_CHECK_SETTINGS = 1;
	protected ArrayList<Geofence> geofenceList;
	protected GoogleApiClient apiClient;
	protected LocationRequest locationRequest;
	protected LocationSettingsRequest settingsRequest;
	/**
	 * True while this phone counts as the controller. It flips on each successful add or remove
	 * result and flips back if the server save then fails.
	 */
	private boolean geofenceAdded;
	private PendingIntent geofencePendingIntent;
	/**
	 * Both stay null when parsing fails in onCreate; buildGeofenceList then adds nothing and the
	 * become-controller button does nothing.
	 */
	private Double longitude;
	private Double latitude;
  private boolean locationPermissionGranted = false;
	
	/**
	 * Static, so it outlives any single activity; messages that arrive while no instance is live
	 * are dropped.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (instance == null) return;	
			instance.handleUpdate( msg.what, msg.obj );
			super.handleMessage(msg);
		}
	};
	
	private GeofencingRequest createGeofencingRequest() {
		GeofencingRequest.Builder builder = new 
		GeofencingRequest.Builder();
		// With an initial enter trigger, an enter transition is reported right away if the phone
		// is already inside the fence when it is added.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(geofenceList);
		return builder.build();
	}
	
	/**
	 * Only type 100, the save reply, is handled; its obj is expected to be a Boolean, and null or
	 * any other type counts as a failure.
	 */
	private void handleUpdate( int updateType, Object obj ) {
		switch( updateType ) {
		case 100: {
			boolean success = false;
			if ( obj != null && obj instanceof Boolean )
				success = ((Boolean)obj).booleanValue();
			onSettingSaved( success );
			break;
		}
		default:
			FileLogger.error("MobileController", "unknown update message: " + updateType + "!");
			break;
		}
	}

  /**
   * A SecurityException from a missing permission is logged, and the provider is reported as
   * disabled.
   */
  private boolean isNetworkProviderEnabled(LocationManager locationManager) {
    try {
      return locationManager.isProviderEnabled("network");
    } catch (SecurityException err) {
      logLocationPermissionError(err);
      return false;
    }
  }

  private void logLocationPermissionError(SecurityException err) {
    if (debugLog) {
      Log.e("MobileController", "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", err);
    }
  }

	private void updateControllerUi() {
		if (geofenceAdded) {
			toBeButton.setEnabled(false);
			toBeButton.setVisibility(View.GONE);
			releaseButton.setEnabled(true);
			radiusEdit.setEnabled(false);
			describeView.setText(getResources().getString(
					R.string.setting_Mobile_Controller_release_text));
		} else {
			toBeButton.setEnabled(true);
			releaseButton.setEnabled(false);
			releaseButton.setVisibility(View.GONE);
			radiusEdit.setEnabled(true);
			describeView.setText(getResources().getString(
					R.string.setting_Mobile_Controller_be_a_controller_text));
		}
	}

	/**
	 * Both outcomes hide the progress bar and re-enable back. On failure geofenceAdded reverts to
	 * its value from before onResult, so the buttons and text show the previous role again.
	 */
	private void onSettingSaved( boolean success ) {
		progressBar.setVisibility(View.GONE);
		backButton.setEnabled(true);
		
		if (success) {
			HttpConnector.mobilecontrollerID = mobileControllerId;
			finishPage();
		} else {
			FileLogger.error("MobileController", "change MobileController settings failed!");
			geofenceAdded = !geofenceAdded;
			updateControllerUi();
			showSaveFailedDialog("Save failed");
		}
	}

	private void showSaveFailedDialog(String errMsg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
		dialog.setTitle(R.string.save_failed);
		dialog.setMessage(errMsg);
		dialog.setPositiveButton(R.string.Ok, null);

		dialog.show();
	}

	/**
	 * The buttons stay disabled while the request runs, and the result arrives later as message
	 * 100. If the request cannot even be started, failure is handled at once and false is
	 * returned.
	 */
	private boolean saveMobileControllerSettings(String mac, String id) {
		mobileControllerId = id;

		// 显示进度条
		progressBar.setVisibility(View.VISIBLE);
		toBeButton.setEnabled(false);
		releaseButton.setEnabled(false);
		backButton.setEnabled(false);

		// 连接服务器，告诉服务器
		if (connector == null)
			connector = HttpConnector.getInstance(deviceGuid);
		if (!connector.SetMobileController(null, handler, 100, mac, id)) {
			FileLogger.error("MobileController", "ERROR set MobileController settings failed!");
			onSettingSaved(false);
			return false;
		}
		return true;
	}

	private void cancelPendingUpdates() {
		// Drops queued save replies so none are handled after the activity is destroyed.
		handler.removeMessages(100);
	}

	private void finishPage() {
		onBackPressed();
	}
	
	/**
	 * Request code 0 and an identical intent give add and remove the same PendingIntent, so
	 * removeGeofences targets the fences this page added.
	 */
	private PendingIntent getGeofencePendingIntent() { 
	    if (geofencePendingIntent != null) {
	        return geofencePendingIntent;
	    } 
	    Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
	    return PendingIntent.getService(this, 0, intent, 
	    		PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * On API 23 and later, if either location permission is missing, it requests both with code
	 * 0xc8 (200, the value onRequestPermissionsResult checks) and returns false at once. Otherwise
	 * it records the grant and returns whether the network location provider is enabled.
	 */
	public boolean checkLocationPermission(){
		boolean isNetworkEnabled = false;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!locationPermissionGranted) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0xc8);
          return isNetworkEnabled;
        }
        locationPermissionGranted = true;
      }
    } else if (!locationPermissionGranted) {
      locationPermissionGranted = true;
    }

		return isNetworkProviderEnabled(locationManager);
	}


  @Override
  public void onResult(Status status) {
    if (status.isSuccess()) {
      geofenceAdded = !geofenceAdded;
      if (geofenceAdded) {
        // The Android ID stored in macAddress is passed both as the address and as the controller
        // id.
        saveMobileControllerSettings(this.macAddress, this.macAddress);
      } else {
        saveMobileControllerSettings(this.macAddress, "000000000000");
      }
      if (debugLog) {
        String message = geofenceAdded ? "Geofence added" : "Geofence removed";
        android.util.Log.d("MobileController", message);
      }
    } else {
      String errorMessage = GeofenceErrors.getErrorMessage(this, status.getStatusCode());
      if (debugLog) {
        android.util.Log.e("MobileController", errorMessage);
      }
      if (status.getStatusCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
        checkLocationSettings();
      }
    }
  }
	
	/**
	 * Builds one geofence keyed by the device model name at the stored coordinates, with its
	 * radius in metres taken from radiusEdit. Non-numeric text makes parseFloat throw. Nothing is
	 * added while latitude or longitude is unset. Dwell is reported after
	 * 10000 ms, that is 10 s inside the fence.
	 */
	public void buildGeofenceList() {
		if (latitude == null || longitude == null) return;
		float radius = Float.parseFloat(radiusEdit.getText().toString());
		Map<String, LatLng> geofences = new HashMap<>();
		// The request id is the device's macAddress field, and the list is only appended to, so
		// callers clear geofenceList first, as the become-controller button does.
		geofences.put(device.macAddress, new LatLng(latitude, longitude));
		for (Map.Entry<String, LatLng> entry : geofences.entrySet()) {
			geofenceList.add(new Geofence.Builder()
				.setRequestId(entry.getKey())
		    .setCircularRegion(entry.getValue().latitude, entry.getValue().longitude,
		        radius)
		    .setExpirationDuration(Geofence.NEVER_EXPIRE)
		    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
		        | Geofence.GEOFENCE_TRANSITION_EXIT
		        | Geofence.GEOFENCE_TRANSITION_DWELL)
		        .setLoiteringDelay(10000)
		        .build());
    }
	}
	
	public void removeGeofence() {
    // Without a connection it returns with no callback, so geofenceAdded and the UI stay as they
    // are.
    if (!apiClient.isConnected()) {
      if (debugLog) {
        android.util.Log.e("MobileController", getString(R.string.not_connected));
      }
      return;
    }
    try {
      LocationServices.GeofencingApi.removeGeofences(apiClient, getGeofencePendingIntent()).setResultCallback(this);
      return;
    } catch (SecurityException err) {
      logLocationPermissionError(err);
      return;
    }
  }
	
	@Override
	public void onConnectionSuspended(int switchCase)	{
		if (debugLog){
			android.util.Log.i("MobileController", "Connection suspended");
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		if (debugLog){
			android.util.Log.i("MobileController", "Connected to GoogleApiClient");
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (debugLog){
			android.util.Log.i("MobileController", "Connection failed: ConnectionResult.getErrorCode() = " 
			+ connectionResult.getErrorCode());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHECK_SETTINGS:
			switch (resultCode) {
			case Activity.RESULT_OK:
			if (debugLog){
					android.util.Log.i("MobileController", "User agreed to make required location settings changes.");
			}
			if (geofenceAdded) {
				removeGeofence();
			} else {
				addGeofence();
			}
			break;
			case Activity.RESULT_CANCELED:
			if (debugLog){
				android.util.Log.i("MobileController", "User chose not to make required location settings changes.");
			}
			break;
			}
			break;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		setContentView(R.layout.activity_mobile_controller);

		// The "DeviceGuid" extra keys both the device lookup and the HttpConnector instance.
		deviceGuid = this.getIntent().getStringExtra("DeviceGuid");
		DeviceDataHelper helper = DeviceDataHelper.getInstance(this);
		device = helper.getDevice(deviceGuid);
		helper.clear();

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		radiusLayout = (LinearLayout) findViewById(R.id.layout_radius);
		describeView = (TextView)findViewById(R.id.describe);

		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishPage();
			}
		});

		toBeButton = (Button)findViewById(R.id.button_tobe);
		releaseButton = (Button)findViewById(R.id.button_release);
		radiusEdit = (EditText) findViewById(R.id.radius);
		
		toBeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				geofenceList.clear();
				try {
					buildGeofenceList();
				} catch (NumberFormatException e) {
					FileLogger.error("MobileController", "invalid radius: " + radiusEdit.getText());
					return;
				}
				if (geofenceList.isEmpty()) return;
				addGeofence();
			}
		});
		
		releaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				removeGeofence();					
			}
		});
		
		geofenceList = new ArrayList<Geofence>();
		geofencePendingIntent = null;

		connector = HttpConnector.getInstance(deviceGuid);
		mobileControllerInfo = connector.getMobileControllerInfo();
		// Android 6 and later give every app the same placeholder MAC, so the phone goes by its
		// Android ID.
		String address = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		macAddress = address;

		// The radius input is shown only while no controller is registered, that is, while the id
		// equals the value a release writes.
		if (mobileControllerInfo.get("MobileControllerID").equals("000000000000")) {
			radiusLayout.setVisibility(View.VISIBLE);
			geofenceAdded = false;
		} else {
			radiusLayout.setVisibility(View.INVISIBLE);
			geofenceAdded = true;
		}
		
		
		// The info map is untyped, so String.valueOf turns a missing value into "null"; parsing
		// that fails and leaves the coordinates null.
		try {
			longitude = Double.parseDouble(String.valueOf(
					mobileControllerInfo.get("Longitude")));
			latitude = Double.parseDouble(String.valueOf(
					mobileControllerInfo.get("latitude")));
		} catch (Exception err) {
			if (debugLog){
				Log.e("MobileController", "parse location error", err);
			}
		}

		// Must run after geofenceAdded is set, because it chooses the visible button and text from
		// it.
		updateControllerUi();
		
		// The default radius of 50 metres is displayed as "50.0".
		Float defauilt_radius = Float.parseFloat(String.valueOf(50));
		radiusEdit.setText(defauilt_radius.toString());
		// Builds the initial list from the default radius. initLocationRequest must run before
		// createSettingsRequest, which reads locationRequest.
		buildGeofenceList();
		buildGoogleApiClient();
		initLocationRequest();
		createSettingsRequest();
	}

	protected void onDestroy() {
		cancelPendingUpdates();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Both grants must succeed, in the requested order: fine location first, then coarse.
    if (requestCode == 200 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
      locationPermissionGranted = true;
      checkLocationPermission();
    }
  }

  /**
   * The client stays connected only between onStart and onStop; add and remove requests outside
   * that window are just logged.
   */
  protected void onStart() {
      super.onStart();
      apiClient.connect();
 }

  protected void onStop() {
      apiClient.disconnect();
      super.onStop();
 }
	
	public void addGeofence() {
    if (!apiClient.isConnected()) {
      if (debugLog) {
        android.util.Log.e("MobileController", getString(R.string.not_connected));
      }
      return;
    }
    try {
      LocationServices.GeofencingApi.addGeofences(apiClient, createGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
      return;
    } catch (SecurityException err) {
      logLocationPermissionError(err);
      return;
    }
  }
	
  /**
   * The activity registers itself both for connection callbacks and for connection failures.
   */
  protected synchronized void buildGoogleApiClient() {
		GoogleApiClient.Builder builder = new
		GoogleApiClient.Builder(this);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		builder.addApi(LocationServices.API);
		
		apiClient = builder.build();
	}
	
	protected void createSettingsRequest() {
		LocationSettingsRequest.Builder builder = new 
		LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		// Asks for the location-settings dialog to be shown whenever a resolution is needed.
		builder.setAlwaysShow(true);
		settingsRequest = builder.build();
	}
	
	protected void checkLocationSettings() {
		PendingResult<LocationSettingsResult> result = 
			LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest);
		
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult( LocationSettingsResult locationSettingsResult) {
				Status status = locationSettingsResult.getStatus();
				
				// SUCCESS retries the pending action, RESOLUTION_REQUIRED opens the system dialog
				// with REQUEST_CHECK_SETTINGS, and SETTINGS_CHANGE_UNAVAILABLE only logs.
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
					if (debugLog){
						android.util.Log.i("MobileController", "All location settings are satisfied.");
					}
					if (geofenceAdded) {
						removeGeofence();
					} else {
						addGeofence();
					}
					break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					if (debugLog){
						android.util.Log.i("MobileController", "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ");
					}
					try {
						status.startResolutionForResult(instance, REQUEST_CHECK_SETTINGS);
						} catch (IntentSender.SendIntentException e) {
						if (debugLog){
							android.util.Log.i("MobileController", "PendingIntent unable to execute request.");
						}
					}
					break;	
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					if (debugLog){
						android.util.Log.i("MobileController", "Location settings are inadequate, and cannot be fixed here. Dialog " + "not created.");
					}
					break;
				}
			}
		});
	}
	
	protected void initLocationRequest()
	{
		locationRequest = new LocationRequest();
		// High-accuracy priority is the level the settings check asks the device to meet.
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

}
