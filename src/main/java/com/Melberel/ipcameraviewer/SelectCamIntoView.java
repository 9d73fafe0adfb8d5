/*
 * Shows every stored camera as a checkable list grouped under its router's name, then saves the
 * user's selection as the device list of the view passed in. onCreate builds the adapter over the
 * shared items list, and reloadAll fills that list with a header row per group followed by its
 * cameras. Each time the window gains focus, the view's existing devices are checked again. Done
 * replaces the view's children with the checked devices, persists them and returns them with
 * result code 999, while Back just closes.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.Melberel.ipcameraviewer.adapter.WizardScanDeviceAdapter;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.database.ViewListDataHelper;
import com.Melberel.ipcameraviewer.model.DeviceEntry;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ItemNode;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.RouterDevice;

import java.util.ArrayList;
import java.util.List;

public class SelectCamIntoView extends BaseActivity2
{
	private Button doneButton
						, backButton
	;

	/**
	 * Backing list shared with the adapter, mixing NamedItem group headers and DeviceEntry camera
	 * rows; reloadAll refills it in place.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private WizardScanDeviceAdapter adapter = null;

	private ItemNode viewData = null;

	private DeviceDataHelper repository = null;

	/**
	 * Looks the address up in the router store and falls back to the localized Other string when
	 * no router is returned.
	 */
	private String getGroupName(String routerAddress){
		RouterDataHelper routerStore = RouterDataHelper.getInstance(this);
		RouterDevice router = routerStore.getRouter(routerAddress);
		routerStore.close();

		String groupName;
		if(router != null){
			groupName = router.name;
		}else{
			groupName = getResources().getString(R.string.Other);
		}

		return groupName;
	}

	/**
	 * Adds nothing, not even a header, when the group has no cameras.
	 */
	private void loadCameras(String addr){
		List<IpCamDevice> cameras = repository.getDevicesByGroup(addr);
		int count = cameras.size();

		if(count > 0){
			String header = getGroupName(addr);
			addGroupHeader(header);

			for(int index = 0; index < count; index++){
				DeviceEntry item = null;

				item = new DeviceEntry();
				item.checked = false;
				item.deviceId = cameras.get(index).label;
				item.deviceName = cameras.get(index).name;
				item.deviceAddress = cameras.get(index).hostAddress;
				item.httpPort = cameras.get(index).httpPort;
				item.userName = cameras.get(index).userName;
				item.password = cameras.get(index).password;
				String alias = cameras.get(index).model;
				int cameraType = cameras.get(index).cameraType;
				// One-based position within this group only, restarting for each group, so the
				// second camera of any group gets 2.
				item.deviceSeq = index + 1;
				items.add(item);
			}
		}
	}

	/**
	 * Router groups come first in stored order; the empty-address call afterwards collects the
	 * cameras filed under no router.
	 */
	private void reloadAll(){
		items.clear();

		RouterDataHelper routerStore = RouterDataHelper.getInstance(this);
		List<RouterDevice> routers = routerStore.getAllRouters();
		int count = routers.size();
		for(int index = 0; index < count; index++){
			String addr = routers.get(index).label;
			loadCameras(addr);
		}
		routerStore.close();

		loadCameras("");

		refreshList();
	}

	private void addGroupHeader(String header){
		NamedItem item = new NamedItem(header);
		items.add(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_select_intoview);
		// Multiple choice lets several cameras be ticked at once.
		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		viewData = (ItemNode)getIntent().getSerializableExtra("viewData");

		adapter = new WizardScanDeviceAdapter(this, R.layout.listitem_scandevice, items);
		doneButton = (Button)findViewById(R.id.btnSelectDone);
		backButton = (Button)findViewById(R.id.buttonBack);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelection(true);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelection(false);
			}
		});

		lv.setDividerHeight(0);

		// device storage
		repository = DeviceDataHelper.getInstance(this);

		// add data to listview
		reloadAll();

		// default checked mode is true;
		adapter.setCheckMode(true);

		// initial checked state
		adapter.resetChecked();
	}

	/**
	 * firstCollection is true for Done and false for Back; Back finishes with no result set.
	 */
	private void finishSelection(boolean firstCollection){
		if(firstCollection){
			if(viewData.children.size() > 0){
				viewData.children.remove(0);
			}
			viewData.children = adapter.getCheckedDevices();
			// With nothing checked, the dialog is shown and the method returns before finish, so
			// the screen stays open for another try.
			if(viewData.children.size() == 0){
				showEmptyGroupDialog();

				return;
			}else{
				ViewListDataHelper store = ViewListDataHelper.getInstance(this);
				store.updateView(viewData.title, viewData.subtitle, viewData.children);

				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("viewData", viewData);
				data.putExtras(bundle);
				// The caller reads the updated view back from the "viewData" extra under result
				// code 999.
				setResult(999, data);
			}
		}

		finish();
	}

	private void unregisterDevices(){
		// Expects every child to be a DeviceEntry, since each is cast before its deviceId is
		// passed to adapter.checkDevice.
		for(int index = 0; index < viewData.children.size(); index++){
			DeviceEntry item = (DeviceEntry)viewData.children.get(index);
			adapter.checkDevice(item.deviceId);
		}
	}

	private void showEmptyGroupDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.empty_group_dialog_title))
				.setMessage(getString(R.string.empty_group_dialog_msg))
				.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.create();
		alertDialog.show();
	}

	/**
	 * Posted to the UI thread so the adapter can be attached from any caller.
	 */
	public void refreshList(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setListAdapter(adapter);
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		boolean ischeckmode = adapter.isCheckMode();
		// Group header rows are not DeviceEntry instances and ignore taps.
		if(!(items.get(position) instanceof DeviceEntry)){
			return;
		}
		DeviceEntry item = (DeviceEntry)items.get(position);

		if(ischeckmode)
		{
			item.checked = !item.checked;
			items.set(position, item);

			// Relies on the row view carrying the adapter's view holder as its tag; the adapter is
			// then told the checkbox's new state for this position.
			WizardScanDeviceAdapter.WizardScanDeviceViewHolder viewHolder = (WizardScanDeviceAdapter.WizardScanDeviceViewHolder)v.getTag();
			viewHolder.checkBox.toggle();
			adapter.setChecked(position, viewHolder.checkBox.isChecked());
			boolean check = viewHolder.checkBox.isChecked();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Overrides the check mode that onCreate set to true with the one saved in
		// onSaveInstanceState.
		boolean isEditing = savedInstanceState.getBoolean("isEditing");
		adapter.setCheckMode(isEditing);
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("isEditing", adapter.isCheckMode());
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			// Runs on every focus gain, including after the empty-group dialog closes.
			unregisterDevices();
		}
	}

}
