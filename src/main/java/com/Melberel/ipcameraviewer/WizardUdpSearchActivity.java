/*
 * Searches the local network for cameras over UDP, then moves on according to the "Type" extra.
 * onCreate starts a timer that fires after 100 ms and then every 3000 ms. Each tick adds a "Lan"
 * group and calls startWifiScan, which creates the UdpDiscovery only once. onDeviceDiscovered
 * collects unique cameras into foundList. On the tick where retryCount has passed 2, discovery
 * stops and the timer is cancelled. For type "WiFi", the screen then opens the add-device step
 * with the found cameras, or finishes when none were found; for any other type it opens the result
 * list.
 */
package com.Melberel.ipcameraviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.Melberel.ipcameraviewer.discovery.DiscoveryListener;
import com.Melberel.ipcameraviewer.discovery.UdpDiscovery;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.DeviceGroup;
import com.Melberel.ipcameraviewer.model.DiscoveredDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WizardUdpSearchActivity extends BaseActivity implements
		DiscoveryListener {
	private WizardUdpSearchActivity self;

	private Timer timer = null;
	private TimerTask task;
	/**
	 * Only grows: each timer tick appends another group.
	 */
	private List<DeviceGroup> devices = new ArrayList<DeviceGroup>();
	/**
	 * Filled by onDeviceDiscovered and read by the timer task when the search ends, so it is
	 * shared between the discovery callback and the timer thread.
	 */
	private ArrayList<CameraEntry> foundList = new ArrayList<CameraEntry>();
	private boolean started = false;
	/**
	 * Counts timer ticks; the search ends on the tick that sees a value above 2.
	 */
	private int retryCount = 0;
	private String type = "";
	
	private UdpDiscovery wifiScanner = null;
	private ImageView moveImage;

	/**
	 * Each call adds another "Lan" group; the first starts the UdpDiscovery that runs until the
	 * search ends.
	 */
	private void addLanDevice() {
		DeviceGroup group = new DeviceGroup();
		group.name = getResources().getString(R.string.Lan);
		group.description = "";
		devices.add(group);
		startWifiScan();
	}
	private void startSearchTimer() {
		if (timer == null) {
			// The argument true makes the timer thread a daemon, so it does not keep the process
			// alive.
			timer = new Timer(true);
		}
		task = new TimerTask() {
			@Override
			public void run() {
				// Ticks fire at 100, 3100, 6100 and 9100 ms and see retryCount 0, 1, 2 and 3, so
				// the search ends on the fourth tick, about 9.1 seconds after start.
				if (retryCount > 2) {
					wifiScanner.stopDiscovery();
					timer.cancel();
					timer = null;
					task.cancel();
					task = null;
					// A "WiFi" search with no result closes this screen without returning any
					// result code.
					if (type.equals("WiFi")) {
						if (!foundList.isEmpty()) {
							goToAddDevice();
						}else{
							finish();	
						}
					}else{
						goToResultList();
					}	
				}
				retryCount += 1;
				Log.d("count", ""+retryCount);
				addLanDevice();

			}
		};
		timer.scheduleAtFixedRate(task, 100, 3000);
	}
	private void startWifiScan() {
		// Later ticks call this again; the guard keeps a single UdpDiscovery for the whole search.
		if (wifiScanner != null)
			return;
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiScanner = new UdpDiscovery(wifiManager);
		// Registers this screen as the listener, so each reply reaches onDeviceDiscovered.
		wifiScanner.setListener(this, true);
		wifiScanner.start();
	}
	private void goToAddDevice(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("AddList", foundList);
		// Number 0 is passed with the full found list for the "WiFi" path.
		bundle.putInt("Number", 0);
		bundle.putString("Type", type);
		intent.putExtras(bundle);
		intent.setClass(self, WizardAddDeviceActivity.class);
		startActivityForResult(intent, 0);
	}
	
	private void goToResultList() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("List", foundList);
		intent.putExtras(bundle);
		intent.setClass(self, WizardUdpSearchResultActivity.class);
		startActivityForResult(intent, 0);
		// Finishes right after starting the result list, so this search screen does not stay on
		// the back stack.
		finish();
	}
	@Override
	public void onDeviceDiscovered(DiscoveredDevice device) {
		Boolean newFound = true;
		CameraEntry camera = new CameraEntry();
		camera.name = device.name;
		camera.mac = device.mac.toLowerCase();
		camera.host = device.host;
		camera.port = device.port;
		camera.uid = device.uid;
		camera.model = device.model;
		
		// A device that reports no port gets the default "9090", so later code can always parse a
		// port.
		if (camera.port == null || camera.port.isEmpty()) {
			camera.port = "9090";
		}
		
		if (foundList.size() > 0) {
			boolean foundAddrMatches = false;
			// match by serial number, or by address and port when it has none
			for (int i = 0; i < foundList.size(); i++) {
				CameraEntry deviceEntry = foundList.get(i);
				if (!camera.uid.isEmpty()) {
					if (deviceEntry.uid.equals(camera.uid)){
						foundAddrMatches = true;
						break;
					}
				}
				else if (deviceEntry.host.equals(camera.host)
						&& deviceEntry.port.equals(camera.port)) {
					foundAddrMatches = true;
					break;
				}
			}
			if (foundAddrMatches){
				newFound = false;
			}
		}
		
		if (newFound) {
			foundList.add(camera);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result finishes this screen; result code 2 is forwarded so the wizard screens below
		// also close.
		if (resultCode == 2) {
			setResult(2);
		}
		finish();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops discovery and the timer so that no tick starts navigation after the user has left.
		if (wifiScanner != null) {
			wifiScanner.stopDiscovery();
		}
		timer.cancel();
		timer = null;
		task.cancel();
		task = null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_udpsearch);
		self = this;
		MyApplication.skipNextBackgroundLaunch();
	
		
		moveImage = (ImageView) findViewById(R.id.move);
		moveImage.setBackgroundResource(R.drawable.move);
		AnimationDrawable animationDrawable = (AnimationDrawable) moveImage.getBackground();
		animationDrawable.start();
		
		Bundle bundle = this.getIntent().getExtras();
		type = bundle.getString("Type");
		// started is only read here, so each onCreate starts a new search timer.
		if (!started) {
			startSearchTimer();
		}
	}
	
}
