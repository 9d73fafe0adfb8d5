/*
 * Wizard step that asks the first selected camera for a scan of nearby wireless networks while an
 * animation plays. onCreate sends the request with the handler and message id 100. handleUpdate
 * accepts only a WifiNetwork array and hands it to startResultActivity, which opens the result
 * list and closes this screen. If a child screen returns instead, onActivityResult passes result
 * code 2 upward and finishes.
 */
package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.WifiNetwork;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WizardSideSurveyActivity extends BaseActivity{
	private WizardSideSurveyActivity self;
	
	private Timer timer = null;
	private TimerTask searchTask;
	private ArrayList<CameraEntry> list = new ArrayList<CameraEntry>();
	private ArrayList<CameraEntry> selectedList = new ArrayList<CameraEntry>();
	private ArrayList<WifiNetwork> wifiList = new ArrayList<WifiNetwork>();
	private ImageView moveImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_udpsearch);
		self = this;
		// Called before the request is sent, so it takes effect while this screen is waiting for
		// the scan.
		MyApplication.skipNextBackgroundLaunch();
		moveImage = (ImageView) findViewById(R.id.move);
		moveImage.setBackgroundResource(R.drawable.move);
		
		AnimationDrawable animationDrawable = (AnimationDrawable) moveImage.getBackground();
		animationDrawable.start();
		
		Bundle bundle = this.getIntent().getExtras();
		bundle.getString("Type");
		selectedList = bundle.getParcelableArrayList("List");
		
		// The scan always targets the first entry of the passed list; an empty list or a port that
		// is not numeric throws here.
		HttpConnector.getWlanSiteSurvey(selectedList.get(0).host, Integer.parseInt(selectedList.get(0).port), handler, 100);

	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (searchTask != null) {
			searchTask.cancel();
			searchTask = null;
		}
	}
	
	/**
	 * A null reply or one that is not a WifiNetwork array is silently ignored, which leaves the
	 * animation running with no result.
	 */
	private void handleUpdate(int messageId, Object response) {
		if (messageId == 100) {
			if (response != null && (response instanceof WifiNetwork[])) {
				startResultActivity((WifiNetwork[])response);
			}
		} else {
			
			FileLogger.error("WizardSideSurveyActivity", "unknown update message: "
					+ messageId + "!");
		}
	}
	
	/**
	 * Results are appended to wifiList. This screen closes right after launching the result list,
	 * so it is not kept in the back stack; the list's result goes on to the screen that started
	 * this one.
	 */
	private void startResultActivity(WifiNetwork[] responses){
		// Copies each network into wifiList, which is handed to the result screen under the key
		// "WiFiList", together with the device list under "List".
		for (int i = 0 ; i < responses.length ; i++){
			wifiList.add(responses[i]);
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("WiFiList", wifiList);
		bundle.putParcelableArrayList("List", selectedList);
		intent.putExtras(bundle);
		intent.setClass(self, WizardSiteSruveyResultActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			// self is set in onCreate, so messages delivered before that point are dropped.
			if (self == null) {
				return;
			}
			self.handleUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result finishes this screen; only result code 2 is forwarded, so the screens below
		// also close.
		if (resultCode == 2) {
			setResult(2);
		}
		finish();
	}
}
