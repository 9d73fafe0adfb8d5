/*
 * Shows a device's model, firmware version, WAN IP and MAC, plus SSID, channel and signal when its
 * wireless link reports CONNECTED. onCreate finds the device by the DeviceGuid extra, gets its
 * HttpConnector and starts two asynchronous requests. Their replies arrive at a static handler as
 * messages 100 and 101, and the handler forwards them to the live instance. The progress bar is
 * hidden and views are filled only after both replies, or both failures, are in. Back navigation
 * goes through the parent Group4 activity.
 */
package com.Melberel.ipcameraviewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.logging.FileLogger;
import app.connector.Endpoint;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

public class DeviceInformationPageActivity extends BaseActivity
{
	/**
	 * Lets the static handler reach the live activity; it becomes null in onDestroy, so replies
	 * arriving later are dropped.
	 */
	private static DeviceInformationPageActivity instance = null;
	//Setting data
	private TextView modelText = null;
	private TextView firmwareText = null;
	private TextView ipText = null;
	private TextView macText = null;

	private TextView ssidText = null;
	private TextView channelText = null;
	private TextView signalText = null;

	private LinearLayout ssidLayout = null;
	private LinearLayout channelLayout = null;
	private LinearLayout signalLayout = null;

	private TextView titleText = null;

	private String deviceGuid = "";

    private ProgressBar progressBar = null;
	
	private HttpConnector.WlanStatus wlanStatus = null;
	private HttpConnector.DeviceStatus deviceStatus = null;
	
	private boolean destroyed = false;

	/**
	 * Each flag marks its request as finished, whether or not it succeeded.
	 */
	private boolean deviceReceived = false;
	private boolean wlanReceived = false;

	private static Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            if ( instance == null ){
                return;
            }

            // msg.what is the request code given to the connector: 100 for device status and 101
            // for WLAN status.
            instance.handleUpdate(msg.what, msg.obj);

            super.handleMessage(msg);
        }
	};

	private void cancelPendingRequests(){
        // Removes queued replies of both codes that have not yet been delivered.
        handler.removeMessages( 100 );
        handler.removeMessages( 101 );
	}
    
	private void handleUpdate(int what, Object result){
		switch( what ){
		case 100:
			// A null or wrongly typed reply still counts as received; the status field stays null
			// and its views keep their layout text.
			if( result != null && result instanceof HttpConnector.DeviceStatus ){
				deviceStatus = (HttpConnector.DeviceStatus) result;
			}
			deviceReceived = true;
			break;
		case 101:
			if( result != null && result instanceof HttpConnector.WlanStatus ){
				wlanStatus = (HttpConnector.WlanStatus) result;
			}
			wlanReceived = true;
			break;
		default:
			FileLogger.error("DeviceInformationPageActivity", "unknown update message: "+what+"!");
			break;
		}
		
		// For example, if the device reply arrives first nothing is drawn, and the WLAN reply then
		// triggers the refresh.
		if( wlanReceived && deviceReceived )
			refreshViews();
	} 

	private void refreshViews(){
		// Guards against a reply that lands after the views' activity was destroyed.
		if( destroyed )
			return;
        
        progressBar.setVisibility(View.GONE);
		
		if( deviceStatus != null ){
			modelText.setText(deviceStatus.model);
			firmwareText.setText(deviceStatus.fwversion);
			ipText.setText(deviceStatus.wanip);
			macText.setText(deviceStatus.wanmac);
		}

        // The wireless rows are shown only for a CONNECTED status; otherwise they keep their
        // layout visibility.
        if( wlanStatus != null && wlanStatus.status.equals("CONNECTED")){
			ssidText.setText(wlanStatus.ssid);
			channelText.setText( "" + wlanStatus.channel);
			signalText.setText( wlanStatus.signalStrength + " %");
			
			ssidLayout.setVisibility(View.VISIBLE);
			channelLayout.setVisibility(View.VISIBLE);
			signalLayout.setVisibility(View.VISIBLE);
		}
    } 
	
    @Override
	public void onBackPressed() {
		Group4 parent = (Group4)getParent();
		parent.goBack();
	}
	
    @Override
	public void onCreate (Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_setting_deviceinformation);
	    
	    instance = this;
	    ViewerConfig.trackPage(this, "Device Information page");
	    
		deviceGuid = getIntent().getStringExtra("DeviceGuid");
		
		DeviceDataHelper dbHelper = DeviceDataHelper.getInstance(this);
        Endpoint session = dbHelper.getDevice(deviceGuid);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBarLoading);
        
		modelText = (TextView) findViewById(R.id.mModel);
		titleText = (TextView) findViewById(R.id.TextView_Title);
		firmwareText = (TextView) findViewById(R.id.mFirmware_Version);
		ipText = (TextView) findViewById(R.id.mIpaddress);
		macText = (TextView) findViewById(R.id.mMacaddress);

		ssidText = (TextView) findViewById(R.id.mSSID);
		channelText = (TextView) findViewById(R.id.mChannel);
		signalText = (TextView) findViewById(R.id.mSignalStreanth);

		ssidLayout = (LinearLayout)findViewById(R.id.ssid_layout);
		channelLayout = (LinearLayout)findViewById(R.id.channel_layout);
		signalLayout = (LinearLayout)findViewById(R.id.signal_layout);

		titleText.setText(R.string.setting_device_information);
		
		Button backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Group4 parent = (Group4)getParent();
				parent.goBack();
			}
		});
        
        // The connector is looked up by the session's label. If there is none, an immediate
        // refresh hides the progress bar and leaves the fields empty.
        HttpConnector devCon = HttpConnector.getInstance(session.label);
        if( devCon == null ){
            FileLogger.error("DeviceInformationPageActivity", "ERROR fail to get device connector for "+session.detail+"!");
            refreshViews();
            return;
        }

        // When a request cannot be started, a null result is fed in directly so both received
        // flags can still become true.
        if( !devCon.getDeviceStatus(null, handler, 100) ){
            FileLogger.error("DeviceInformationPageActivity", "ERROR fail to get device status for "+session.detail+"!");
            handleUpdate(100, null);
        }

        if( !devCon.getWlanStationStatus(null, handler, 101) ){
            FileLogger.error("DeviceInformationPageActivity", "ERROR fail to get WLAN status for "+session.detail+"!");
            handleUpdate(101, null);
        }
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Group4 parent = (Group4)getParent();
			parent.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	public void onDestroy() {
		if( instance == this ){
			// Stops this handler's connector requests and then clears its queue, but only when
			// this is still the current instance.
			instance = null;
			HttpConnector.stopRequests(handler);
			cancelPendingRequests();
		}
		// Set in every case so refreshViews ignores any later call.
		destroyed = true;
		super.onDestroy();
	}
}
