/*
 * Final wizard step that asks the first camera in the passed list to join the chosen wireless
 * network, then runs a countdown before offering a finish button. onCreate reads the network
 * settings from the intent extras and sends the request with the handler and message id 100. The
 * reply arrives through handleUpdate, which starts showCountdown. When the countdown ends, the
 * finish layout appears, and its button marks devices synced and closes with result code 2. The
 * static instance is set in onCreate and cleared in onDestroy, so replies that arrive after the
 * screen is gone are dropped.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.IpCamDevice;

import java.util.ArrayList;

public class WizardSetWLanConnectionActivity extends BaseActivity {

	private HttpConnector connector = null;
	private Button finishButton;
	private LinearLayout finishLayout;
	private LinearLayout defaultLayout;
	private LinearLayout coldDownLayout;
	private TextView countdownText;
	/**
	 * Start value of the countdown in seconds; onTick overwrites it, so the field always holds the
	 * last value shown.
	 */
	private int countdownSeconds = 5;
	private CountDownTimer countDown = null;
	private ArrayList<CameraEntry> wifiList = new ArrayList<CameraEntry>();
	private String ssid;
	private String bssid;
	private String encryptionType;
	private String authType;
	private String password;
	private int channel;
	/**
	 * Static handle that lets the handler reach the live screen; it is null once onDestroy has
	 * run.
	 */
	private static WizardSetWLanConnectionActivity instance=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		Bundle bundle = this.getIntent().getExtras();
		ssid =	bundle.getString("SSID");
		bssid = bundle.getString("BSSID");
		encryptionType = bundle.getString("EncryptionType");
		authType = bundle.getString("AuthType");
		// Open networks arrive without a password, so the value defaults to an empty string; the
		// channel likewise defaults to 0 when absent.
		password = bundle.getString("PassWord","");
		channel = bundle.getInt("Channel",0);
		wifiList = bundle.getParcelableArrayList("List");
		setContentView(R.layout.activity_wizard_set_wlan_connection);
		bindViews();
		
		defaultLayout.setVisibility(View.VISIBLE);
		coldDownLayout.setVisibility(View.GONE);
		finishLayout.setVisibility(View.GONE);
		finishButton.setVisibility(View.GONE);
		
		// Only the first camera is configured, and the list must hold at least one entry or get(0)
		// throws.
		final CameraEntry camera = wifiList.get(0);
		
		// The value 100 passed here is the message id that handleUpdate waits for. A port that is
		// not numeric makes parseInt throw before any request is sent.
		boolean isRequested = HttpConnector.SetWlanConnection(camera.host, Integer.parseInt(camera.port), handler, 100, ssid, bssid, encryptionType, authType, 1, channel, password);
		if (!isRequested){
			FileLogger.error("WizardSetWLanConnectionActivity", "ERROR login request failed!");
			showNetworkError();	
		}else{
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The click listener is attached only when the request was sent; on failure
					// the network error dialog closes the screen instead.
					IpCamDevice.markSynced();
					showMessageAndExit(getResources().getString(R.string.ModifyDeviceError_DataExisted));
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		instance=null;
		if (countDown != null) {
			countDown.cancel();
			countDown = null;
		}
		super.onDestroy();
	}

	private void showMessageAndExit(String message) {
		String titleText = getResources().getString(R.string.app_name);
		String buttonText = getResources().getString(R.string.Ok);
		
		new AlertDialog.Builder(this).setTitle(titleText)
		.setMessage(message)
		.setPositiveButton(buttonText, new
				DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				
				// Result code 2 tells the wizard screens below this one to close as well.
				setResult(2, intent);
				finish();
			}
		}).create().show();
	}

	/**
	 * Only the message id 100, which was given with the request, starts the countdown; any other
	 * id is logged and ignored.
	 */
	private void handleUpdate(final int messageId, final Object response) {
		if (messageId == 100) {
			this.showCountdown();
		} else {
			FileLogger.error("WizardSetWLanConnectionActivity", "unknown update message: " + messageId + "!");
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			// A message that arrives after onDestroy finds instance null and is dropped, so no
			// view of a destroyed screen is touched.
			if (instance == null) {
				return;
			}
			instance.handleUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};
	
	protected void showNetworkError() {
		String buttonText = getResources().getString(R.string.Ok);
		String title = getResources().getString(R.string.Network_error);
		String message = getResources().getString(R.string.Network_message);
		
		new AlertDialog.Builder(this).setTitle(title)
		.setMessage(message)
		.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Result code 2 is returned here too, so a failed request also closes the whole
				// wizard chain.
				dialog.dismiss();
				Intent intent = new Intent();
				
				setResult(2, intent);
				finish();						
			}
		}).show();
	}
	
	protected void showCountdown() {
		MyApplication.skipNextBackgroundLaunch();
		defaultLayout.setVisibility(View.VISIBLE);
		coldDownLayout.setVisibility(View.VISIBLE);
		finishLayout.setVisibility(View.GONE);
		finishButton.setVisibility(View.GONE);
			
			
			// With the default of 5, the timer runs for 5 * 1000 = 5000 ms and ticks every 1000
			// ms.
			countDown = new CountDownTimer(countdownSeconds * 1000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					// The cast binds to millisUntilFinished before the integer division, so 4987
					// ms shows as 4.
					countdownSeconds = (int) millisUntilFinished/1000;
					countdownText.setText(countdownSeconds + "");
				}
				
				@Override
				public void onFinish() {
					// The finish button becomes visible only after the full countdown, so the user
					// cannot leave while the device is still switching networks.
					defaultLayout.setVisibility(View.GONE);
					coldDownLayout.setVisibility(View.GONE);
					finishLayout.setVisibility(View.VISIBLE);			
					finishButton.setVisibility(View.VISIBLE);
				}
			};
			countDown.start();
	}
	
	/* back key is swallowed while the wizard step runs */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Must run after setContentView, because findViewById returns null before the layout is
	 * inflated.
	 */
	protected void bindViews() {
		finishButton = (Button) findViewById(R.id.ButtonWizard_Finish);
		defaultLayout = (LinearLayout) findViewById(R.id.default_layout);
		finishLayout = (LinearLayout) findViewById(R.id.finish_layout);
		coldDownLayout = (LinearLayout) findViewById(R.id.colddown_layout);
		countdownText = (TextView) findViewById(R.id.sec);
	}
}
