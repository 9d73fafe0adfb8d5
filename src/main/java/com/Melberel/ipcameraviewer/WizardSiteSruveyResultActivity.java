/*
 * Lists the wireless networks found by the site survey and starts the next wizard step for the
 * network the user taps. Each tap bundles that network's settings with the device list. Networks
 * whose encryption type is "NONE" go straight to the connection step; all others go to the
 * password screen first. Cancel, or a child screen that returns result code 2, closes this screen
 * with code 2. The Next button runs the survey again.
 */
package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.Melberel.ipcameraviewer.adapter.SideSurveyAdapter;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.WifiNetwork;

import java.util.ArrayList;

public class WizardSiteSruveyResultActivity extends BaseActivity{
	private WizardSiteSruveyResultActivity self;
	
	private Button cancelButton = null;
	private Button nextButton = null;
	
	/**
	 * Never assigned in this screen, so the Next button always sends an empty type.
	 */
	private String type = "";
	private ArrayList<CameraEntry> deviceList = new ArrayList<CameraEntry>();
	private ArrayList<WifiNetwork> siteList = new ArrayList<WifiNetwork>();
	private SideSurveyAdapter adapter;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_sidesurvey_result);
		self = this;
		MyApplication.skipNextBackgroundLaunch();
		Bundle bundle = this.getIntent().getExtras();
		// Both lists are required; the adapter and the click handler index siteList directly.
		deviceList = bundle.getParcelableArrayList("List");
		siteList = bundle.getParcelableArrayList("WiFiList");
		
		listView = (ListView) findViewById(R.id.list);
		
		cancelButton = (Button) findViewById(R.id.ButtonWizard_Cancel);
		// The null checks let this screen work with layouts that lack these buttons.
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					setResult(2, intent);
					finish();
				}
			});
		}

		nextButton = (Button) findViewById(R.id.ButtonWizard_Next);
		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Type", type);
					bundle.putParcelableArrayList("List", deviceList);
					intent.putExtras(bundle);
					// Starts the survey again for the same devices; its result comes back through
					// onActivityResult.
					intent.setClass(self, WizardSideSurveyActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}
		
		adapter = new SideSurveyAdapter(self, siteList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The keys written here match the ones the connection screen reads, so renaming a
				// key on one side breaks the other.
				bundle.putString("SSID", siteList.get(position).ssid);
				bundle.putString("BSSID", siteList.get(position).bssid);
				bundle.putString("EncryptionType", siteList.get(position).encryptionType);
				bundle.putString("AuthType", siteList.get(position).authType);
				bundle.putInt("Channel", siteList.get(position).channel);
				bundle.putParcelableArrayList("List", deviceList);
				intent.putExtras(bundle);
				// The encryption type must not be null, or equals throws. For example, an open
				// network with "NONE" skips the password step.
				if (siteList.get(position).encryptionType.equals("NONE")) {
					intent.setClass(self, WizardSetWLanConnectionActivity.class);
				} else {
					intent.setClass(self, WizardEnterPasswordActivity.class);
				}
				
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes other than 2 leave this list open, so the user can pick another network.
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 is passed upward so the screens below also close.
		if (resultCode == 2) {
			setResult(2);
			finish();
		}
	}
}
