/*
 * Lists the stored IP cameras grouped under their router names and shows a live status for each
 * one. When a camera is tapped, it logs in, asks the camera for its SD card playback list, and
 * passes the videos and snapshots to the parent's playback screen. Requests run through
 * HttpConnector, and their results come back on a static Handler as codes 101 (login), 102
 * (playback info), 103 (batch alive list) and 104 (single alive check); dispatchUpdate routes each
 * code to a result method. Alive checks share connectorMap and the checking flag: a round stays
 * open, with the swipe spinner shown, until the map is empty. stopDeviceConnections drops a round,
 * and reloadPending makes the next refreshDeviceList rebuild the list and start checks again.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.logging.FileLogger;
import app.connector.DeviceInfo;
import app.connector.Endpoint;
import app.connector.HostListener;
import app.connector.HttpConnectorBase;

import com.Melberel.ipcameraviewer.adapter.DeviceListAdapter;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.BaseDevice;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ListItem;
import com.Melberel.ipcameraviewer.model.NamedItem;
import com.Melberel.ipcameraviewer.model.PlaybackRecord;
import com.Melberel.ipcameraviewer.model.RouterDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.service.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PlaybackDeviceListActivity extends BaseActivity2 {
	/**
	 * Gates the extra debug log written when a device is sent for a direct IP/DDNS recheck.
	 */
	private static final boolean DEBUG = ViewerConfig.debug;

	/**
	 * Static so the static handler can reach the live activity. onDestroy clears it only while it
	 * still points at that same activity, so a newer instance keeps its messages.
	 */
	private static PlaybackDeviceListActivity instance = null;
	/**
	 * Mixes group title rows (isGroup true) and IpCamDevice rows in display order, so list
	 * positions index it directly. It stays null until the first refreshDeviceList, and
	 * checkDevicesAlive returns early while it is null.
	 */
	private ArrayList<ListItem> deviceList = null;
	private DeviceListAdapter adapter;
	private DeviceDataHelper deviceStore = null;
	/**
	 * The last four characters of the selected camera's compacted MAC, or empty when none is
	 * stored. It is passed as the model argument of showPlaybackList.
	 */
	private String macSuffix = "";

	private Button backButton;
	private SwipeRefreshLayout refreshLayout;
	private HostListener connectorListener;
	private HttpConnector connector = null;        // last selected for login
	private IpCamDevice selectedDevice = null;     // double check for login
	/**
	 * Devices whose alive result is still awaited, each mapped to its connector. As a HashMap,
	 * lookups depend on IpCamDevice equality, so every result handler falls back to matching a key
	 * by label when the direct lookup misses.
	 */
	private HashMap<IpCamDevice, HttpConnector> connectorMap = new HashMap<>();
	/**
	 * True while an alive round is open. checkDevicesAlive refuses to start a new round while it
	 * is set, and a non-reset refreshDeviceList refuses to rebuild.
	 */
	private boolean checking = false;
	/**
	 * Set after a tap or a connector reset. The next onResume, reload or dialog OK then rebuilds
	 * with reset, which restarts alive checks.
	 */
	private boolean reloadPending = false;
	/**
	 * Lets a non-reset refreshDeviceList build the list only on its first call; later non-reset
	 * calls return without any change.
	 */
	private boolean firstLoad = true;
	private boolean destroyed = false;

	/**
	 * Set by stopAllRequests, which runs when the progress dialog is cancelled or the activity is
	 * destroyed. Late login callbacks then show no dialogs. Each new login attempt resets it.
	 */
	private boolean userCancelled = false;
	private AlertDialog alertDialog = null;
	private ProgressDialog progressDialog = null;

	// messages go to the current instance only, unless it is destroyed
	private static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// super.handleMessage is reached only for a live instance. Messages arriving after
			// onDestroy, or before any onCreate, are dropped without effect.
			if((instance != null) && !instance.destroyed) {
				instance.dispatchUpdate(msg.what, msg.obj);
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity_playback_device);
		instance = this;
		ViewerConfig.trackPage(this, "Playback SDCard camera list page");

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Returns false, so a long press is reported as not handled.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});

		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Group3) getParent()).goBack();
			}
		});

		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_device);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Passing null makes checkDevicesAlive build its own array from every device row.
				// If a round is already open, the call only keeps the spinner showing.
				checkDevicesAlive(null);
			}
		});
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_green_light,
				android.R.color.holo_green_light,
				android.R.color.holo_green_light,
				android.R.color.holo_green_light);

		deviceStore = DeviceDataHelper.getInstance(this);

		// Used by HttpConnector.refreshAliveList. onEntries seeds connectorMap with cameras still
		// HIDDEN (awaiting status), onUpdate resolves one of them, and onReset drops every pending
		// check and flags a full reload.
		connectorListener = new HostListener() {
			@Override
			public void onUpdate(HttpConnectorBase conn) {
				final HttpConnector connector = (HttpConnector)conn;
				final HttpConnector.DeviceType type = connector.getDeviceType();
				if(type == HttpConnector.DeviceType.IPCAM) {
					BaseDevice dev = null;
					// Group rows are skipped because only device rows can be cast to BaseDevice. A
					// device is matched when its label equals the connector's device id.
					for(ListItem item : deviceList) {
						if(item.isGroup()) {
							continue;
						}
						final BaseDevice iter = (BaseDevice)item;
						if(iter.label.equals(connector.getDeviceId())) {
							dev = iter;
							break;
						}
					}

					if(dev != null) {
						// onDeviceAliveChecked does its map and view updates inside runOnUiThread.
						onDeviceAliveChecked(dev, connector);
					}
				}
			}

			@Override
			public void onReset() {
				stopDeviceConnections();
				reloadPending = true;
			}

			@Override
			public void onEntries(HashMap<Endpoint, HttpConnectorBase> entries) {
				if(entries == null) {
					return;
				}

				for(Endpoint endp : entries.keySet()) {
					final HttpConnector connector = (HttpConnector) entries.get(endp);

					final BaseDevice dev = (BaseDevice)endp;
					// Only cameras still marked HIDDEN are tracked; other devices already hold a
					// status.
					if((dev instanceof IpCamDevice) &&
							(dev.status == BaseDevice.Status2.HIDDEN)) {
						connectorMap.put((IpCamDevice) dev, connector);
					}
				}

				// The round is opened here because these checks were started on the connector
				// side, not by checkDevicesAlive.
				if(!connectorMap.isEmpty()) {
					checking = true;
					refreshLayout.setRefreshing(true);
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		// Set first, so the static handler drops any message that arrives while teardown runs.
		destroyed = true;
		FileLogger.debug("PlaybackDeviceListActivity", "destroying now...");
		// Another instance may already own the static reference. Only the owner clears it and
		// stops the shared requests, so a newer instance's work is not cancelled.
		if(instance == this) {
			instance = null;
			stopAllRequests();
		}
		deviceStore.clear();
		deviceStore = null;

		super.onDestroy();

		FileLogger.debug("PlaybackDeviceListActivity", "destroying done.");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to the parent's goBack and consumed here, so this activity does not
		// finish on its own.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			((Group3)getParent()).goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setupAdapter() {
		// Created only once. Later rebuilds clear and refill deviceList in place, so the adapter
		// keeps the same list object.
		if(adapter == null) {
			adapter = new DeviceListAdapter(this, R.layout.listitem_device, deviceList);
			setListAdapter(adapter);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Group title rows ignore taps.
		if(deviceList.get(position).isGroup()) {
			return;
		}
		// A tap cancels any open alive round and flags a reload, so returning to this page
		// restarts checks with fresh state.
		stopDeviceConnections();  // stop alive checking
		reloadPending = true;

		// Non-group rows are the IpCamDevice objects added by addDevice, so the cast holds. The
		// macSuffix below is updated even if one of the early returns follows.
		selectedDevice = (IpCamDevice)deviceList.get(position);
		// macAddress is expected to be empty or at least 12 characters, or substring throws. After
		// a login it holds the MAC without colons in lower case, e.g. "00:11:22:33:44:55" becomes
		// "001122334455", and characters 8 to 12 give "4455".
		macSuffix = (selectedDevice.macAddress.length() > 0) ?
				selectedDevice.macAddress.substring(8, 12) : "";

		if(!ConnectivityReceiver.isConnected()) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR system not online!");
			return;
		}

		// The connector is looked up by label and kept in the field, so onLoginResult and
		// onPlaybackInfoResult can tell whether a reply belongs to this selection.
		connector = HttpConnector.getInstance(selectedDevice.label);
		if(connector == null) {
			FileLogger.error("PlaybackDeviceListActivity",
					"ERROR device " + selectedDevice.detail + " is not existed!");
			return;
		}

		final HttpConnectorBase.AliveStatus status = connector.getAliveStatus();
		// ONLINE and RESTRICTED both count as reachable. Any other alive status stops before login
		// and clears the connector field.
		if((status != HttpConnectorBase.AliveStatus.ONLINE) &&
				(status != HttpConnectorBase.AliveStatus.RESTRICTED)) {
			FileLogger.error("PlaybackDeviceListActivity",
					"ERROR device " + connector.getDeviceName() + " not online!");
			connector = null;
			return;
		}

		String modelName = connector.getModelName();
		// When the connector has no model name yet, this check is skipped. onLoginResult then
		// tests the model from the profile after login.
		if(!modelName.isEmpty()) {
			if(ViewerConfig.isUnsupportedModel(modelName)) {
				final String title = getResources().getString(R.string.supportlist_title);
				final String text = getResources().getString(R.string.supportlist_camera_is_not_supported);
				final String btnLbl = getResources().getString(R.string.Ok);
				new AlertDialog.Builder(getParent()).setTitle(title)
						.setMessage(text)
						.setPositiveButton(btnLbl, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
				return;
			}
		}

		// The dialog's cancel path calls stopAllRequests. userCancelled is reset right after
		// showing it, so an earlier cancel does not hide this attempt's errors.
		showProgress(true);

		userCancelled = false;
		// The result arrives as message 101 with a Pair of device and Boolean. A false return
		// means the request was not taken, so no callback will come and the dialog is closed at
		// once.
		if(!connector.login(selectedDevice, null, messageHandler, 101)) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR item login failed!");
			showProgress(false);
			connector = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		final ListView listView = getListView();
		if(listView != null) {
			// Posted, so the rebuild runs on a later pass of the UI loop rather than inside
			// onResume. reloadPending is consumed only after that rebuild.
			listView.post(new Runnable() {
				@Override
				public void run() {
					refreshDeviceList(reloadPending);
					reloadPending = false;
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves whether the adapter is in check mode. onRestoreInstanceState reapplies it when the
		// adapter exists.
		outState.putBoolean("isEditing", adapter.isCheckMode());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		boolean isEditing = savedInstanceState.getBoolean("isEditing");
		if(adapter != null) {
			adapter.setCheckMode(isEditing);
		}
	}

	/**
	 * Any payload that does not have the expected shape goes to the null form of the target
	 * method. For example, with code 102: a PlaybackInfo[] second goes to onPlaybackInfoResult, a
	 * String goes to onPlaybackError, and anything else, including null, goes to
	 * onPlaybackInfoResult with null files, which opens the playback screen with no lists.
	 */
	private void dispatchUpdate(int msgId, Object result) {
		HttpConnectorBase.Pair pair;
		Object obj;
		switch(msgId) {
			case 101:
				// result = Pair:device, login result
				if((result != null) && (result instanceof HttpConnectorBase.Pair)) {
					pair = (HttpConnectorBase.Pair)result;
					obj = pair.first;
					if((obj != null) && (obj instanceof IpCamDevice)) {
						onLoginResult((IpCamDevice)obj, (Boolean)pair.second);
						break;
					}
				}

				onLoginResult(null, false);
				break;
			case 102:
				// result = Pair:connector, playback info list or error message
				if(result != null) {
					pair = (HttpConnectorBase.Pair)result;
					obj = pair.second;
					if((obj != null) && (obj instanceof HttpConnector.PlaybackInfo[])) {
						onPlaybackInfoResult(pair.first, (HttpConnector.PlaybackInfo[])obj);
					}
					else if((obj != null) && (obj instanceof String)) {
						onPlaybackError(pair.first, (String)obj);
					}
					else {
						onPlaybackInfoResult(pair.first, null);
					}
				}
				else {
					onPlaybackInfoResult(null, null);
				}
				break;
			case 103:
				// The payload is a Pair of an Endpoint[] and a parallel AliveStatus[].
				// onAliveListResult checks that the two lengths match.
				if(result != null && (result instanceof HttpConnectorBase.Pair)) {
					pair = (HttpConnectorBase.Pair)result;
					obj = pair.first;
					if(obj != null) {
						onAliveListResult((Endpoint[])obj,
								(HttpConnectorBase.AliveStatus[])pair.second);
						break;
					}
				}
				onAliveListResult(null, null);
				break;
			case 104:
				// result = Pair:device, connector status
				if((result != null) && (result instanceof HttpConnectorBase.Pair)) {
					pair = (HttpConnectorBase.Pair)result;
					obj = pair.first;
					if((obj != null) && (obj instanceof IpCamDevice)) {
						onAliveResult((IpCamDevice)obj, (HttpConnectorBase.ConnectorStatus)pair.second);
						break;
					}
				}

				onAliveResult(null, null);
				break;
			default:
				FileLogger.error("PlaybackDeviceListActivity", "unknown update message: " + msgId + "!");
				break;
		}
	}

	/**
	 * Uses connector and selectedDevice as the login session, while dev from the message receives
	 * the profile data. Outcomes are: success with ADMIN, which requests playback info as 102;
	 * success otherwise, which shows a permission message; failure with a login error, which
	 * reopens the credentials dialog and keeps the session for retryLogin; any other failure,
	 * which shows the failure message and clears the session.
	 */
	private void onLoginResult(IpCamDevice dev, boolean success) {
		// Null fields mean the session was already cleared, for example by an outdated retry, so
		// the reply is treated as a failure.
		if((connector == null) || (selectedDevice == null)) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR login callback with null connector/device info!");
			connector = null;
			selectedDevice = null;

			if(!userCancelled) {
				showLoginFailed();
			}
			return;
		}

		if(success) {
			final HttpConnector.IpcamProfile profile = connector.getIpcamProfile();
			// model takes the model name and macAddress takes the compacted MAC. These are
			// persisted, so later clicks can derive macSuffix and check support before login.
			dev.model = profile.modelName;
			dev.macAddress = profile.macAddress.replace(":", "").toLowerCase();
			deviceStore.updateDeviceSettings(dev, true);

			// Only an ADMIN login goes on to the playback query. Other modes show the permission
			// message and leave the connector field set.
			if(connector.getLoginMode() != HttpConnectorBase.LoginMode.ADMIN) {
				final String title = getResources().getString(R.string.SettingPromissionErrorTitle);
				final String text = getResources().getString(R.string.SettingPromissionError);
				showProgress(false);

				if(!userCancelled) {
					showMessage(title, text);
				}
			}
			else {
				// test the model name in device list
				if(ViewerConfig.isUnsupportedModel(dev.model)) {
					showProgress(false);

					final String title = getResources().getString(R.string.supportlist_title);
					final String text = getResources().getString(R.string.supportlist_camera_is_not_supported);
					final String btnLbl = getResources().getString(R.string.Ok);
					new AlertDialog.Builder(getParent()).setTitle(title)
							.setMessage(text)
							.setPositiveButton(btnLbl, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
					return;
				}

				// The connector is passed as its own key. onPlaybackInfoResult compares pair.first
				// with the connector field to drop replies from an older selection. A rejected
				// request is reported through onPlaybackError, which closes the progress dialog
				// and shows the no-SD-card message.
				if(!connector.getIpcamPlaybackInfo(connector, false, messageHandler, 102)) {
					FileLogger.error("PlaybackDeviceListActivity", "ERROR get ipcam playback info event failed!");
					onPlaybackError(connector, "playback info request not accepted");
				}
			}
		}
		else {
			// When the connector reports a login error, connector and selectedDevice are kept, so
			// the dialog's Login button can retry through retryLogin.
			if(connector.isLoginError(false)) {
				if(!userCancelled) {
					showLoginDialog(selectedDevice);
				}
			}
			else {
				if(!userCancelled) {
					showLoginFailed();
				}

				connector = null;
				selectedDevice = null;
			}
		}
	}

	/**
	 * Handles three cases for the files array. Null opens the playback screen with null lists. An
	 * empty array shows the no-file message and stays on this page. Otherwise the entries are
	 * split into video and photo records.
	 */
	private void onPlaybackInfoResult(Object key, HttpConnector.PlaybackInfo[] files) {
		if(key == null) {
			FileLogger.error("PlaybackDeviceListActivity", "null playback query!");
			return;
		}

		// This is an identity comparison. A reply for a connector replaced by a later tap is
		// ignored, and the progress dialog is left to the later request.
		if(key != connector) {
			FileLogger.error("PlaybackDeviceListActivity", "playback key changed, op aborted.");
			return;
		}

		showProgress(false);

		String viewerName;
		String viewerId;
		DeviceInfo devInfo;

		devInfo = connector.getDeviceProfile();

		if(files == null) {
			FileLogger.info("PlaybackDeviceListActivity", "playback query gets no result.");
			viewerName = devInfo.name;
			viewerId = devInfo.id;
			showPlaybackList(viewerName, macSuffix, viewerId, null, null);
			return;
		}

		if(files.length == 0) {  // empty?
			FileLogger.info("PlaybackDeviceListActivity", "playback query gets no result not equal ok");
			final String title = getResources().getString(R.string.app_name);
			final String text = getResources().getString(R.string.nofile_dialog);
			showMessage(title, text);
			return;
		}

		ArrayList<PlaybackRecord> viewerVideoList = new ArrayList<PlaybackRecord>();
		ArrayList<PlaybackRecord> viewerPhotoList = new ArrayList<PlaybackRecord>();
		// Each flag is tested on its own. An entry marked both snapshot and video lands in both
		// lists, each with its own PlaybackRecord, and an entry marked neither is dropped. For
		// example, entries (snapshot), (video), (neither) give one photo and one video.
		for(int i = 0; i < files.length; i++) {
			if(files[i].isSnapshot) {
				viewerPhotoList.add(new PlaybackRecord(files[i]));
			}
			if(files[i].isVideo) {
				viewerVideoList.add(new PlaybackRecord(files[i]));
			}
		}

		viewerName = devInfo.name;
		viewerId = devInfo.id;
		// macSuffix fills the model parameter, and showPlaybackList fixes the source as SDcard.
		showPlaybackList(viewerName, macSuffix, viewerId, viewerVideoList, viewerPhotoList);
	}

	//!@brief Error report for *102 get events
	//!@param msg <string>: unknown error
	private void onPlaybackError(Object key, String msg) {
		// The key is not compared with connector here, so any error reply closes the progress
		// dialog.
		showProgress(false);

		// A null message only logs; no dialog is shown.
		if(msg == null) {
			FileLogger.error("PlaybackDeviceListActivity", "playback query: no error message!");
		}
		else {
			FileLogger.error("PlaybackDeviceListActivity", "playback query gets unknown error: " + msg);
			final String title = getResources().getString(R.string.app_name);
			final String text = getResources().getString(R.string.nosdcard_dialog);
			showMessage(title, text);
		}
	}

	/**
	 * Reached from connectorListener.onUpdate. The map, the row status and the view refresh are
	 * all handled inside runOnUiThread.
	 */
	private void onDeviceAliveChecked(final BaseDevice dev, final HttpConnector connector) {
		if((dev == null) || (connector == null)) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR check alive listener null data!");
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty map means the round was stopped or has already finished, so a late
				// result is ignored.
				if(connectorMap.isEmpty()) {
					FileLogger.error("PlaybackDeviceListActivity", "ERROR check ipcam alive awaiting callback "
							+ dev.detail + " (" + dev.hostAddress + ") cancelled!");
					return;
				}

				BaseDevice item = dev;
				HttpConnectorBase conn = connector;
				// If dev is not a key, or maps to another connector, the code looks for a key with
				// the same label and uses the connector registered for that label.
				if((conn == null) || (connectorMap.get(item) != conn)) {
					FileLogger.error("PlaybackDeviceListActivity", "ERROR ipcam connector map "
							+ item.detail + " (" + item.hostAddress + ") failed!");

					// look the device up by its label
					IpCamDevice retry = null;
					for(IpCamDevice ipc : connectorMap.keySet()) {
						if(ipc.label.equals(item.label)) {
							retry = ipc;
							break;
						}
					}

					if(retry != null) {
						conn = HttpConnector.getInstance(retry.label);
						item = retry;
					}
				}

				if(conn != null) {
					BaseDevice.Status2 status;
					// ONLINE, RESTRICTED and OFFLINE carry over unchanged. Any other alive status,
					// such as ERROR, shows as UNKNOWN.
					switch(conn.getAliveStatus()) {
						case ONLINE:
							status = BaseDevice.Status2.ONLINE;
							break;
						case RESTRICTED:
							status = BaseDevice.Status2.RESTRICTED;
							break;
						case OFFLINE:
							status = BaseDevice.Status2.OFFLINE;
							break;
						default:
							status = BaseDevice.Status2.UNKNOWN;
							break;
					}
					item.status = status;
				}

				getListView().invalidateViews();
				// Removing the last pending device closes the round and stops the spinner. If item
				// is not a key, remove has no effect and the round stays open.
				connectorMap.remove(item);
				if(connectorMap.isEmpty()) {
					checking = false;
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * Handles a batch reply (103); devs and status are parallel arrays. Each device's map entry is
	 * removed and its status set. UNKNOWN or OFFLINE devices whose connector has a valid DDNS get
	 * a direct recheck (104) and go back into the map as HIDDEN, so the round stays open until
	 * they report.
	 */
	private void onAliveListResult(Endpoint[] devs, HttpConnectorBase.AliveStatus[] status) {
		if(devs == null) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR check ipcam alive callback null dev!");
			return;
		}

		if(connectorMap.isEmpty()) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR check ipcam alive callback [" + devs[0].detail + "...] cancelled!");
			return;
		}

		BaseDevice dev;
		HttpConnector connector;
		for(int i = 0; i < devs.length; ++i) {
			dev = (BaseDevice)devs[i];
			// remove both finds the connector and claims the entry. A device that is no longer
			// pending, with no label match, is skipped.
			connector = connectorMap.remove(dev);
			if(connector == null) {
				FileLogger.error("PlaybackDeviceListActivity", "ERROR ipcam connector map failed for "
						+ dev.detail + " (" + dev.hostAddress + ")!");

				// look the device up by its label
				IpCamDevice retry = null;
				Iterator<IpCamDevice> it = connectorMap.keySet().iterator();
				while(it.hasNext()) {
					IpCamDevice ipc = it.next();
					if(ipc.label.equals(dev.label)) {
						retry = ipc;
						break;
					}
				}

				if(retry != null) {
					connector = connectorMap.remove(retry);
					dev = retry;
				}
				if(connector == null) {
					continue;
				}
			}

			// On a missing or mismatched status array, every device is set to UNKNOWN, and no
			// recheck happens because that lies in the other branch.
			if((status == null) || (status.length != devs.length)) {
				FileLogger.error("PlaybackDeviceListActivity", "ERROR [" + i + "] " + devs[i].detail
						+ " check ipcam alive callback "
						+ ((status == null) ? "null" : ("wrong (" + status.length + " !=" + devs.length + ")"))
						+ " list!");
				dev.status = BaseDevice.Status2.UNKNOWN;
			}
			else {
				boolean linked = true;
				// ERROR maps to UNKNOWN. A value outside these four cases leaves the status as it
				// was (HIDDEN from checkDevicesAlive).
				switch(status[i]) {
					case ONLINE:
						dev.status = BaseDevice.Status2.ONLINE;
						break;
					case RESTRICTED:
						dev.status = BaseDevice.Status2.RESTRICTED;
						break;
					case OFFLINE:
						dev.status = BaseDevice.Status2.OFFLINE;
						break;
					case ERROR:
						dev.status = BaseDevice.Status2.UNKNOWN;
						break;
				}

				if(dev.status == BaseDevice.Status2.UNKNOWN) {
					linked = false;
				}
				// uidLinked is false only when the device came out UNKNOWN. onAliveResult later
				// reads it to choose between OFFLINE and UNKNOWN.
				connector.uidLinked = linked;
				if((dev.status == BaseDevice.Status2.UNKNOWN) || (dev.status == BaseDevice.Status2.OFFLINE)) {
					// The recheck happens only if the connector has a valid DDNS and accepts the
					// request. Otherwise the UNKNOWN or OFFLINE status stands and the entry stays
					// removed.
					if(connector.hasValidDdns() && connector.recheckAlive(dev, messageHandler, 104)) {  // force check
						if(DEBUG) FileLogger.debug("PlaybackDeviceListActivity", "continue checking IP/DDNS alive for " + dev.detail);
						dev.status = BaseDevice.Status2.HIDDEN;
						connectorMap.put((IpCamDevice)dev, connector);
						continue;
					}
				}
			}
		}

		getListView().invalidateViews();

		if(connectorMap.isEmpty()) {
			checking = false;
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Handles a single check result (104) by combining the reported status with
	 * connector.uidLinked from the batch step. For example, OFFLINE with a valid UID and uidLinked
	 * false sets the connector to ERROR and the row to UNKNOWN. ERROR with uidLinked true sets the
	 * connector to OFFLINE and the row to OFFLINE.
	 */
	private void onAliveResult(IpCamDevice dev, HttpConnectorBase.ConnectorStatus result) {
		if(dev == null) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR check ipcam alive callback null dev!");
			return;
		}

		if(connectorMap.isEmpty()) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR check ipcam alive callback "
					+ dev.detail + " (" + dev.hostAddress + ") cancelled!");
			return;
		}

		HttpConnector connector = (result == null) ? null : (HttpConnector)result.connector;
		// The connector comes from the result, not the map. A miss or a mismatch falls back to a
		// map key with the same label, so the matching row is updated and removed.
		if((connector == null) || (connectorMap.get(dev) != connector)) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR ipcam connector map "
					+ dev.detail + " (" + dev.hostAddress + ") failed!");

			// look the device up by its label
			IpCamDevice retry = null;
			Iterator<IpCamDevice> it = connectorMap.keySet().iterator();
			while(it.hasNext()) {
				IpCamDevice ipc = it.next();
				if(ipc.label.equals(dev.label)) {
					retry = ipc;
					break;
				}
			}

			if(retry != null) {
				dev = retry;
			}
		}

		switch(result.status) {
			case ONLINE:
				dev.status = BaseDevice.Status2.ONLINE;
				break;
			case RESTRICTED:
				dev.status = BaseDevice.Status2.RESTRICTED;
				break;
			case OFFLINE:
				if(HttpConnectorBase.isValidUid(connector.getDeviceUid()) &&
						!connector.uidLinked) {
					connector.updateAliveStatus(HttpConnectorBase.AliveStatus.ERROR);
					dev.status = BaseDevice.Status2.UNKNOWN;
				}
				else {
					dev.status = BaseDevice.Status2.OFFLINE;
				}
				break;
			case ERROR:
				if(connector.uidLinked) {
					connector.updateAliveStatus(HttpConnectorBase.AliveStatus.OFFLINE);
					dev.status = BaseDevice.Status2.OFFLINE;
				}
				else {
					dev.status = BaseDevice.Status2.UNKNOWN;
				}
				break;
			default:
				break;
		}

		getListView().invalidateViews();
		// Removing the last pending device closes the round and stops the spinner.
		connectorMap.remove(dev);
		if(connectorMap.isEmpty()) {
			checking = false;
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Looks up the router by its label and returns its name, or the localized Other string when
	 * none matches. clear is called after the single lookup, as after every RouterDataHelper use
	 * in this activity.
	 */
	private String getGroupName(String key) {
		final RouterDataHelper routerStore = RouterDataHelper.getInstance(this);
		BaseDevice router = routerStore.getRouter(key);
		routerStore.clear();

		if(router != null) {
			return router.name;
		}
		return getResources().getString(R.string.Other);
	}

	private void addDevice(IpCamDevice dev) {
		IpCamDevice info = new IpCamDevice(dev);
		deviceList.add(info);
	}

	private void addGroupTitle(String gLabel) {
		NamedItem group = new NamedItem(gLabel);
		deviceList.add(group);
	}

	/**
	 * The title row is added only when the group has devices, so routers without cameras produce
	 * no header.
	 */
	private void loadGroupDevices(String groupLabel) {
		List<IpCamDevice> list = deviceStore.getDevicesByGroup(groupLabel);
		final int sz = list.size();
		if(sz > 0) {
			addGroupTitle(getGroupName(groupLabel));
		}

		for(int i = 0; i < sz; ++i) {
			addDevice(list.get(i));
		}
	}

	/**
	 * With reset, any open round is stopped and the list rebuilt. Without reset, an open round
	 * only keeps the spinner showing, and otherwise only the first call builds. Groups follow
	 * getAllRouters order, then the group with an empty label. The device rows are then collected
	 * for an alive check.
	 */
	private void refreshDeviceList(boolean reset) {
		if(reset) {
			stopDeviceConnections();
		}
		else if(checking) {  // wait for one non-complete loop
			FileLogger.debug("PlaybackDeviceListActivity", "cannot reload device list for checking is in progress.");
			refreshLayout.setRefreshing(true);
			return;
		}
		else if(!firstLoad) {
			return;
		}
		else {
			firstLoad = false;
		}

		if(deviceList == null) {
			deviceList = new ArrayList<ListItem>();
		}
		else {
			deviceList.clear();
		}

		setupAdapter();

		final RouterDataHelper routerStore = RouterDataHelper.getInstance(this);
		List<RouterDevice> list = routerStore.getAllRouters();
		int sz = list.size();
		for(int i = 0; i < sz; ++i) {
			loadGroupDevices(list.get(i).label);
		}
		routerStore.clear();

		// default group
		loadGroupDevices("");

		// The dialog only informs the user. With zero devices the code goes on, and an empty check
		// round closes at once.
		if(deviceList.size() == 0) {
			final String text = getResources().getString(R.string.playbackNoDevice);
			final String btn = getResources().getString(R.string.Ok);
			new AlertDialog.Builder(getParent()).setTitle(R.string.noDeviceTitle)
					.setMessage(text)
					.setPositiveButton(btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}

		// Devices are counted first, so the array holds exactly the non-group rows in list order.
		int devCount = 0;
		for(int i = 0; i < deviceList.size(); ++i) {
			if(!deviceList.get(i).isGroup()) {
				++devCount;
			}
		}

		IpCamDevice[] devs = new IpCamDevice[devCount];
		if(devCount > 0) {
			IpCamDevice dev;
			for(int i = 0, j = 0; (i < deviceList.size()) && (j < devCount); ++i) {
				ListItem item = deviceList.get(i);
				if(!item.isGroup()) {
					dev = (IpCamDevice)item;
					devs[j++] = dev;
				}
			}
		}

		// With reset, this activity always runs its own checks. Otherwise
		// HttpConnector.refreshAliveList may take over through connectorListener, and only when it
		// returns false does checkDevicesAlive run. For example, coming back after a tap has
		// reloadPending true, so reset is true and checkDevicesAlive runs.
		if(reset || !HttpConnector.refreshAliveList(connectorListener, messageHandler, devs)) {
			checkDevicesAlive(devs);
		}
		else {
			getListView().invalidateViews();
		}
	}  // refreshDeviceList(boolean)

	/**
	 * A public entry for the parent; it honours reloadPending, which is cleared further down the
	 * call chain.
	 */
	public void reload() {
		refreshDeviceList(reloadPending);
	}

	/**
	 * cancelAliveChecks always runs, and the rest runs only when a round is open. When idle it
	 * clears reloadPending, which is why callers set reloadPending to true after calling it.
	 */
	private void stopDeviceConnections() {
		HttpConnector.cancelAliveChecks();

		if(!checking) {
			reloadPending = false;
			return;
		}

		// now empty the map for incomplete alive checking results
		checking = false;
		// An empty map sends late results to the cancelled early returns in the result handlers.
		connectorMap.clear();

		// Both the outstanding requests and the already-queued messages for 103 and 104 are
		// dropped. Login (101) and playback (102) are left alone.
		HttpConnector.stopRequests(messageHandler, 103);
		HttpConnector.stopRequests(messageHandler, 104);
		messageHandler.removeMessages(103);
		messageHandler.removeMessages(104);

		FileLogger.debug("PlaybackDeviceListActivity", "stopDeviceConnections done.");
	}

	/**
	 * Opens an alive round. Devices whose detail passes isSenaoUid are grouped by detail and sent
	 * in batches of up to getDeviceCheckListLimit through checkAliveList (103), while the others
	 * are checked one by one (104). Each accepted device goes into connectorMap, and each rejected
	 * one is marked UNKNOWN.
	 */
	private void checkDevicesAlive(IpCamDevice[] dev) {
		if(checking) {
			refreshLayout.setRefreshing(true);
			return;
		}

		if(deviceList == null) {
			return;
		}

		// A non-empty map while no round is open means leftovers from an earlier round, so no new
		// round starts.
		if(!connectorMap.isEmpty()) {
			FileLogger.info("PlaybackDeviceListActivity", "Something wrong in calling check device list!");
			return;
		}

		checking = true;
		reloadPending = false;

		IpCamDevice loopdev;
		final String TAG = "PlaybackDeviceListActivity";
		if(dev == null) {
			int devCount = 0;
			for(int i = 0; i < deviceList.size(); ++i) {
				if(!deviceList.get(i).isGroup()) {
					++devCount;
				}
			}

			dev = new IpCamDevice[devCount];
			for(int i = 0, j = 0; (i < deviceList.size()) && (j < devCount); ++i) {
				ListItem item = deviceList.get(i);
				if(!item.isGroup()) {
					loopdev = (IpCamDevice)item;
					dev[j++] = loopdev;
				}
			}
		}

		int leftCount = HttpConnectorBase.getDeviceCheckListLimit();
		HashMap<String, ArrayList<BaseDevice>> map = new HashMap<>();
		ArrayList<BaseDevice> left = new ArrayList<>();
		int count = 0;

		for(int i = 0; i < dev.length; ++i) {
			if(dev[i] == null) {
				FileLogger.error(TAG, "check device alive [" + i + "] is null!");
			}
			else {
				// HIDDEN marks a device as awaiting a result. onEntries relies on this mark to
				// pick which devices to track.
				dev[i].status = BaseDevice.Status2.HIDDEN;

				if(HttpConnectorBase.isSenaoUid(dev[i].detail)) {
					if(!map.containsKey(dev[i].detail)) {
						map.put(dev[i].detail, new ArrayList<>());
					}
					ArrayList<BaseDevice> iter = map.get(dev[i].detail);
					iter.add(dev[i]);
					++count;
				}
				else {
					left.add(dev[i]);
				}

				// send a full batch of uid devices
				if(count == leftCount) {
					ArrayList<BaseDevice> list = new ArrayList<>();

					Iterator<String> it = map.keySet().iterator();
					while(it.hasNext()) {
						String uid = it.next();
						Iterator<BaseDevice> it2 = map.get(uid).iterator();
						while(it2.hasNext()) {
							list.add(it2.next());
						}
					}

					String[] names = new String[list.size()];
					BaseDevice[] devices = new BaseDevice[list.size()];
					for(int j = 0; j < list.size(); ++j) {
						devices[j] = list.get(j);
						names[j] = devices[j].detail;
					}

					// names is parallel to devices, filled from each device's detail.
					if(HttpConnector.checkAliveList(devices, names, messageHandler, 103)) {
						HttpConnector connector;
						for(int j = 0; j < list.size(); ++j) {
							connector = HttpConnector.getInstance(devices[j].label);
							connectorMap.put((IpCamDevice)devices[j], connector);
						}
					}
					else {
						FileLogger.error("PlaybackDeviceListActivity", "check alive list failed!");
						for(int j = 0; j < list.size(); ++j) {
							devices[j].status = BaseDevice.Status2.UNKNOWN;
						}
					}

					map.clear();
					count = 0;
				}
			}
		}

		// Sends the UID devices left over after the last full batch, the same way as inside the
		// loop.
		if(!map.isEmpty()) {
			ArrayList<BaseDevice> list = new ArrayList<>();

			Iterator<String> it = map.keySet().iterator();
			while(it.hasNext()) {
				String uid = it.next();
				Iterator<BaseDevice> it2 = map.get(uid).iterator();
				while(it2.hasNext()) {
					list.add(it2.next());
				}
			}

			String[] names = new String[list.size()];
			BaseDevice[] devices = new BaseDevice[list.size()];
			for(int j = 0; j < list.size(); ++j) {
				devices[j] = list.get(j);
				names[j] = devices[j].detail;
			}

			if(HttpConnector.checkAliveList(devices, names, messageHandler, 103)) {
				HttpConnector connector;
				for(int j = 0; j < list.size(); ++j) {
					connector = HttpConnector.getInstance(devices[j].label);
					connectorMap.put((IpCamDevice)devices[j], connector);
				}
			}
			else {
				FileLogger.error("PlaybackDeviceListActivity", "check alive list failed!");
				for(int j = 0; j < list.size(); ++j) {
					devices[j].status = BaseDevice.Status2.UNKNOWN;
				}
			}
		}

		// Non-UID devices each get their own check. A missing connector or a refused request marks
		// the device UNKNOWN, and it is not tracked.
		for(int j = 0; j < left.size(); ++j) {
			loopdev = (IpCamDevice)left.get(j);
			HttpConnector connector = HttpConnector.getInstance(loopdev.label);
			if((connector == null) || !connector.checkAlive(loopdev, messageHandler, 104)) {
				FileLogger.error(TAG, "check alive for " + loopdev.detail + " (" + loopdev.hostAddress + ") failed!");
				loopdev.status = BaseDevice.Status2.UNKNOWN;
			}
			else {
				connectorMap.put(loopdev, connector);
			}
		}

		// If no request was accepted, the round closes immediately and the spinner is hidden
		// below.
		if(connectorMap.isEmpty()) {
			checking = false;
		}
		FileLogger.info("PlaybackDeviceListActivity", "check alive starts (" + connectorMap.size() + ").");
		getListView().invalidateViews();

		// Set to false first, then to checking, so the indicator is reset before it is shown again
		// for an open round.
		refreshLayout.setRefreshing(false);
		refreshLayout.setRefreshing(checking);
	}

	/**
	 * Marks the user as cancelled, so late login results show no dialog. It stops every request
	 * tied to the handler and removes queued messages 101 to 104. connector and selectedDevice are
	 * left as they are.
	 */
	private void stopAllRequests() {
		userCancelled = true;
		HttpConnector.stopRequests(messageHandler);
		cancelAliveMessages();
	}

	private void cancelAliveMessages() {
		messageHandler.removeMessages(101);
		messageHandler.removeMessages(102);
		messageHandler.removeMessages(103);
		messageHandler.removeMessages(104);
	}

	private void showPlaybackList(String name, String model, String id,
								  ArrayList<PlaybackRecord> videos,
								  ArrayList<PlaybackRecord> photos) {
		((Group3) getParent()).openPlayback(name, model, "SDcard", id, videos, photos);
	}

	/**
	 * Each true call builds a new dialog and replaces the field, and a false call dismisses the
	 * most recent one. Back or the Cancel button both call stopAllRequests.
	 */
	private void showProgress(boolean bShow) {
		if(bShow) {
			final String title = getResources().getString(R.string.app_name);
			final String cancel = getResources().getString(R.string.Cancel);
			final String text = getResources().getString(R.string.loading);
			progressDialog = new ProgressDialog(getParent());
			progressDialog.setMessage(text);
			progressDialog.setTitle(title);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopAllRequests();
				}
			});
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopAllRequests();
				}
			});
			progressDialog.show();
		}
		else if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void showLoginFailed() {
		showProgress(false);

		final String title = getResources().getString(R.string.app_name);
		final String text = getResources().getString(R.string.LoginFail);
		showMessage(title, text);
	}

	private void showMessage(final String title, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialogInternal(title, text);
			}
		});
	}

	private void showDialogInternal(final String title, final String text) {
		// Only one alert shows at a time; a message that arrives while one is showing is dropped.
		if((alertDialog != null) && alertDialog.isShowing()) {
			return;
		}

		final String btn = getResources().getString(R.string.Ok);
		alertDialog = new AlertDialog.Builder(getParent()).setTitle(title)
				.setMessage(text)
				.setPositiveButton(btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The OK button runs any reload flagged while the alert was up, then
						// clears the flag.
						if(reloadPending) {
							refreshDeviceList(reloadPending);
							reloadPending = false;
						}
					}
				}).show();
	}

	/**
	 * The fields are filled from userName and password, which saveCredentials writes
	 * from this dialog.
	 */
	private void showLoginDialog(final IpCamDevice dev) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(getParent());
		LayoutInflater factory = LayoutInflater.from(getParent());
		final View view = factory.inflate(R.layout.login_view, null);
		final TextView userText = (TextView) view.findViewById(R.id.EditTextUser);
		userText.setText(dev.userName);
		final TextView passwordText = (TextView) view.findViewById(R.id.EditTextPW);
		passwordText.setText(dev.password);

		localBuilder.setView(view);

		String strTitle = dev.name;
		String txt_Login = getResources().getString(R.string.login);
		String txt_Cancel = getResources().getString(R.string.Cancel);
		localBuilder.setTitle(strTitle);
		localBuilder.setMessage(Html.fromHtml(""));

		// Login passes the typed values to retryLogin with the current selectedDevice. Cancel only
		// closes the dialog and keeps connector and selectedDevice set.
		localBuilder.setPositiveButton(txt_Login, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String m_username = userText.getText().toString();
				String m_password = passwordText.getText().toString();
				retryLogin(selectedDevice, m_username, m_password);
			}
		});

		localBuilder
				.setNegativeButton(
						txt_Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
							}
						});
		localBuilder.show();
	}

	/**
	 * Writes the credentials onto the device and sets selectedIndex to 0 when reset is true, 1
	 * otherwise. It logs when updateCredentials does not report exactly one row, then asks the
	 * grandparent MainPage to reload its device list. The only call here passes false.
	 */
	private void saveCredentials(IpCamDevice device, String aliasname,
								 String password, boolean reset) {
		DeviceDataHelper deviceStore = DeviceDataHelper.getInstance(this);

		if(device != null) {
			device.userName = aliasname;
			device.password = password;
			device.selectedIndex = reset ? 0 : 1;
			if(deviceStore.updateCredentials(device) != 1) {
				FileLogger.error("PlaybackDeviceListActivity", "sqlite: update ipcam failed!");
			}
		}

		deviceStore.clear();

		MainPage mainPage = (MainPage)this.getParent().getParent();
		mainPage.reloadDeviceList();
	}

	/**
	 * Closes the progress dialog left open from the first attempt and checks that the session
	 * still matches. It writes the new credentials onto selectedDevice, then calls login with that
	 * device, so the reply again comes to onLoginResult as 101.
	 */
	private void retryLogin(IpCamDevice selectedDev, String aliasname, String password) {
		userCancelled = false;
		showProgress(false);

		if((connector == null) || (selectedDev == null) ||
				(selectedDev != selectedDevice)) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR cached data out of date!");
			connector = null;
			selectedDevice = null;
			return;
		}

		saveCredentials(selectedDevice, aliasname, password, false);

		// On acceptance the progress dialog reopens. On refusal the session is cleared, so later
		// callbacks count as failures.
		if(!connector.login(selectedDevice, null, messageHandler, 101)) {
			FileLogger.error("PlaybackDeviceListActivity", "ERROR relogin request failed!");
			connector = null;
			selectedDevice = null;
		}
		else {
			showProgress(true);
		}
	}
}
