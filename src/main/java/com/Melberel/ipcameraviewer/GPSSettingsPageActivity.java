/*
 * Shows the camera's stored GPS position on a map, lets the user tap a new position and sends that
 * position to the camera. onCreate reads the stored coordinates from the connector's controller
 * info, looks up a place name with Geocoder and starts loading the map. onMapReady then centres
 * the map and installs the tap listener, which records newLongitude and newLatitude and enables
 * Done. The camera's answer comes back through the static handler as message 100 and ends in
 * onSaveResult, which on success copies the new coordinates into HttpConnector's static fields and
 * returns to the parent page.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.controller.ViewerController;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Activity that displays the GPS settings page.
 */
public class GPSSettingsPageActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Most recently created page; the static handler routes messages to it and drops them once
     * onDestroy has cleared it.
     */
    private static GPSSettingsPageActivity instance = null;
    private static final boolean debug = ViewerConfig.debug;

    private TextView addressView;
    private ProgressBar loadingBar;
    private Button backButton = null;
    private Button doneButton = null;
    GoogleMap googleMap;
    private HttpConnector connector = null;
    private HashMap controllerInfo;
    private String deviceGuid = "";
    private IpCamDevice device = null;

    private String address;
    private Double longitude;
    private Double latitude;
    /**
     * Both start as "0", which the Done click reads as no position tapped yet; the map tap
     * listener overwrites them with the tapped coordinates as text.
     */
    private String newLongitude = "0";
    private String newLatitude = "0";
    /**
     * Static, so connector requests can report back without holding an activity; each message is
     * forwarded to onUpdateMessage of whichever instance is current.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (instance == null) {
                return;
            }
            instance.onUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Navigation is delegated to the parent activity, which must be a Group4 or the cast throws
     * ClassCastException.
     */
    private void goBack() {
        Group4 context = (Group4) this.getParent();
        context.goBack();
    }

    /**
     * Only code 100, the reply to the request made in sendGpsSettings, is handled; a missing or
     * non-Boolean payload counts as a failed save.
     */
    private void onUpdateMessage(int what, Object data) {
        switch (what) {
            case 100:
                boolean ok = false;
                if (data != null && data instanceof Boolean) {
                    ok = ((Boolean)data).booleanValue();
                }
                onSaveResult(ok);
                break;
            default:
                FileLogger.error("GPSSettingsPageActivity", "unknown update message: " + what + "!");
                break;
        }
    }

    /**
     * Called from the handler reply and also directly when a request cannot start, so it hides the
     * progress bar first in both cases. On success the new position becomes the shared
     * HttpConnector position before leaving the page; on failure the user stays here to try again.
     */
    private void onSaveResult(boolean success) {
        loadingBar.setVisibility(View.GONE);
        if (success) {
            HttpConnector.longitude = newLongitude;
            HttpConnector.latitude = newLatitude;
            goBack();
        }
        else {
            FileLogger.error("GPSSettingsPageActivity", "change GPSSettings settings failed!");
            showErrorDialog("Save failed.");
        }
    }

    private void showErrorDialog(String message) {
        // The parent activity, read through the static instance, is used as the dialog context.
        AlertDialog.Builder alert = new AlertDialog.Builder(instance.getParent());
        alert.setTitle(R.string.save_failed);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.Ok, null);
        alert.show();
    }

    /**
     * Returns true only when the request was started; the outcome arrives later as message 100.
     * The progress bar shown here is hidden again by onSaveResult in every path.
     */
    private boolean sendGpsSettings(String longitude, String latitude) {
        loadingBar.setVisibility(View.VISIBLE);
        if (connector == null) {
            connector = HttpConnector.getInstance(deviceGuid);
        }
        // send new GPS settings to camera
        boolean ok = connector.SetGPSSettings(null, handler, 100, longitude, latitude);
        if (!ok) {
            FileLogger.error("GPSSettingsPageActivity", "ERROR set GPS settings failed!");
            onSaveResult(false);
            return false;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // latitude and longitude are the stored position parsed in onCreate.
        LatLng point = new LatLng(latitude, longitude);
        // Updates the location and show the camera coordinate
        googleMap = map;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //MarkerOptions is used to create a new Marker.You can specify location,title etc with MarkerOptions
                MarkerOptions marker = new MarkerOptions();
                //Adding a new marker to the current pressed position
                BitmapDescriptor wicon = BitmapDescriptorFactory.fromResource(R.drawable.map_tap_marker);
                marker.title("new_position");
                marker.position(latLng);
                marker.snippet(latLng.latitude + " : " + latLng.longitude);
                marker.icon(wicon);
                marker.draggable(true);

                // redraw the map with the new marker and the previous position
                googleMap.clear();
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                googleMap.addMarker(marker);
                // longitude and latitude here still refer to the Double fields, because the String
                // locals of the same names are declared only further down.
                LatLng point = new LatLng(latitude, longitude);
                GoogleMap gMap = googleMap;
                MarkerOptions tmarker = new MarkerOptions();
                tmarker.title(device.name);
                tmarker.position(point);
                tmarker.snippet(longitude + " : " + latitude);
                gMap.addMarker(tmarker);

                // save GPS position
                String longitude = String.valueOf(latLng.longitude);
                if (longitude == null) {
                    longitude = "0";
                }
                // Kept as text because sendGpsSettings passes the values on as strings; e.g. a tap
                // at 35.68, 139.76 stores newLatitude "35.68" and newLongitude "139.76".
                newLongitude = longitude;

                String latitude = String.valueOf(latLng.latitude);
                if (latitude == null) {
                    latitude = "0";
                }
                newLatitude = latitude;

                // set button enabled
                doneButton.setEnabled(true);
            }
        });
        // Zoom level 15 centres the map closely on the stored position before any tap.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        GoogleMap gMap = googleMap;
        MarkerOptions marker = new MarkerOptions();
        marker.title(device.name);
        marker.position(point);
        marker.snippet(longitude + " : " + latitude);
        gMap.addMarker(marker);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the Geocoder below, which uses instance as its context, and before any
        // handler message can arrive.
        instance = this;
        setContentView(R.layout.activity_gps_settings);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Back button
        addressView = (TextView) findViewById(R.id.TextView_Address);
        loadingBar = (ProgressBar) findViewById(R.id.progressBarLoading);
        backButton = (Button) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Group4 context = (Group4) GPSSettingsPageActivity.this.getParent();
                context.goBack();
            }
        });

        // done button
        doneButton = (Button) findViewById(R.id.buttonDone);
        // Done stays disabled until the first map tap enables it.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A position is required before sending; with the initial "0" values the user is
                // asked to tap the map first.
                if (newLongitude.equals("0") || newLatitude.equals("0")){
                    showErrorDialog("Please tap the new position to setting.");
                }
                else {
                    sendGpsSettings(newLongitude, newLatitude);
                }
            }
        });

        // initialize connector
        Intent intent = getIntent();
        deviceGuid = intent.getStringExtra("DeviceGuid");
        connector = HttpConnector.getInstance(deviceGuid);
        controllerInfo = connector.getMobileControllerInfo();

        ViewerController manager = ViewerController.getInstance(this);
        device = manager.getDevice(deviceGuid);
        manager.releaseInstance();

        // The stored position comes from the connector's controller info map; each value is turned
        // into text and parsed as a double.
        longitude = Double.parseDouble(String.valueOf(controllerInfo.get("Longitude")));
        latitude = Double.parseDouble(String.valueOf(controllerInfo.get("latitude")));
        Locale locale = this.getResources().getConfiguration().locale;
        try {
            // get place name from longitude and latitude
            Geocoder coder =  new Geocoder(instance, locale);
            // Asks for at most one address for the stored position; an empty result or an
            // IOException both show "fails" in the address view.
            List<Address> addresses = coder.getFromLocation(latitude, longitude,1);
            if (addresses == null || addresses.isEmpty()) {
                address = "fails";
            } else {
                //only get one location
                Address addr = addresses.get(0);
                address = addr.getAddressLine(0);
            }
        } catch (IOException e) {
            if (debug) FileLogger.debug("GPSSettingsPageActivity", "error");
            address = "fails";
        }
        addressView.setText(address);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer page has replaced it, so a later instance keeps receiving
        // handler messages.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the parent page, just like the back button and onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
