/*
 * Shows the cameras found by the UDP search as a checklist and sends the ones the user keeps
 * checked to the add-device step. buildList fills two parallel lists, titles and checked, with a
 * header row at position 0, followed by one row per device. A device that is already stored,
 * matched by uid or by host and port, is marked false in checked. A tap toggles a row's checkbox
 * and records the state in WizardScanAdapter's static checkedStates map. The Join button collects
 * every device whose row is ticked there and is still marked true in checked.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.Melberel.ipcameraviewer.adapter.WizardScanAdapter;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.model.CameraEntry;

import java.util.ArrayList;

public class WizardUdpSearchResultActivity extends BaseActivity {
	private WizardUdpSearchResultActivity self;
	/**
	 * Parallel to checked: index 0 is the header row and index i + 1 is devices.get(i); the
	 * adapter reads both lists.
	 */
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<Boolean> checked = new ArrayList<Boolean>();
	
	private Button cancelButton = null;
	private Button nextButton = null;
	
	private Button joinButton = null;
	private String type = "";
	private ArrayList<CameraEntry> devices = new ArrayList<CameraEntry>();
	private ArrayList<CameraEntry> selectedDevices = new ArrayList<CameraEntry>();
	private DeviceDataHelper helper = null;
	private ListView listView;
	private WizardScanAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_udp_search_result);
		self = this;
		MyApplication.skipNextBackgroundLaunch();
		Bundle bundle = this.getIntent().getExtras();
		devices = bundle.getParcelableArrayList("List");
		
		listView = (ListView) findViewById(R.id.list);
		buildList();
		joinButton = (Button) findViewById(R.id.buttonJoinDevice);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("count", "normal: "+(devices.size())+" temp: "+selectedDevices.size());
				// Position 0 is the header and is skipped. Position p maps to devices.get(p - 1),
				// and a device is taken only when its row is ticked and it is not already stored.
				for (int position = 0 ; position < WizardScanAdapter.checkedStates.size();position++){
					if (position != 0){
						if(WizardScanAdapter.checkedStates.get(position)){
							if (checked.get(position)) {
								selectedDevices.add(devices.get(position-1));
							}
						}
					}
				}
				Log.d("count", "normal: "+(devices.size())+" temp: "+selectedDevices.size());
				if (selectedDevices.isEmpty()) {
					showMessage(getResources().getString(R.string.SelectIsEmpty));
				} else {
					goToAddDevice();
				}
			}
		});

		cancelButton = (Button) findViewById(R.id.ButtonWizard_Cancel);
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
					intent.putExtras(bundle);
					// Runs the search again with an empty type, so it ends on this result list
					// again, not on the WiFi path.
					intent.setClass(WizardUdpSearchResultActivity.this, WizardUdpSearchActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}
		adapter = new WizardScanAdapter(self, titles, checked);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
			long arg3) {
				// The row view's tag must be the adapter's ViewHolder, or the cast fails.
				WizardScanAdapter.ViewHolder holder = (WizardScanAdapter.ViewHolder) view.getTag();
				holder.checkBox.toggle();
				// The state is stored under the row index, which is the same index the Join button
				// reads.
				WizardScanAdapter.getCheckedStates().put(index, holder.checkBox.isChecked());
			}
		});
	}
	
	private void goToAddDevice(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("AddList", selectedDevices);
		// Number is the index of the last selected device; for example, three selected devices
		// give 2.
		bundle.putInt("Number", selectedDevices.size()-1);
		intent.putExtras(bundle);
		intent.setClass(self, WizardAddDeviceActivity.class);
		startActivityForResult(intent, 0);
		// This list closes as the add-device step opens, so it is not kept on the back stack.
		finish();
	}
	
	private void showMessage(final String message) {
		String titleText = getResources().getString(R.string.app_name);
		String buttonText = getResources().getString(R.string.Ok);
		new AlertDialog.Builder(this).setTitle(titleText)
		.setMessage(message).setPositiveButton(buttonText, new
		DialogInterface.OnClickListener() {
			// The button only closes the dialog, so the user stays on the list to choose again.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create().show();
	}
	
	private void buildList() {
		if (helper == null) {
			helper = DeviceDataHelper.getInstance(this);
		}
		// The header row is added first so that device rows start at index 1.
		titles.add("title");
		checked.add(true);
		for (int i = 0; i < devices.size(); i++) {
			titles.add(devices.get(i).name);
			
			// If the stored port is not numeric, 9090 is used for the duplicate check instead.
			int port = 9090;
			try {
				port = Integer.parseInt(devices.get(i).port);
			} catch (Exception e) {}	
			Boolean uidExists = helper.hasUid(devices.get(i).uid);
			Boolean addrExists = helper.hasAddressAndPort(devices.get(i).host, port);
			// A device that matches a stored entry by uid or by address and port is marked false,
			// so Join never selects it even if its row is ticked.
			if (uidExists || addrExists) {
				checked.add(false);
			}else{
				checked.add(true);
			}
			
		}
	}
}
