/*
 * Shows the result of a QR scan and, on Yes, stores what was scanned: either one router passed in
 * the intent extras or cameras held in the shared DeviceGroup. onCreate chooses the success or
 * failure layout from the extras and the group's count, then fills in the name text and model
 * image. Yes inserts new entries into the router or device database, marks IpCamDevice as synced
 * and opens MainPage with the stack above it cleared. No, Back and a failed Yes close the page,
 * and most exits clear the group.
 */
package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase;
import com.Melberel.ipcameraviewer.database.DeviceDataHelper;
import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.CameraEntry;
import com.Melberel.ipcameraviewer.model.DeviceGroup;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.RouterDevice;

public class QRCodeImportActivity extends BaseActivity
{
	private ImageView previewImage = null;
	private TextView deviceNameText = null;
	private Button noButton = null;
	private Button yesButton = null;
	
	private DeviceDataHelper database = null;	
	
	/**
	 * True when a router arrived for a router scan, or when the group has entries for a camera
	 * scan; it selects the layout, the texts and what Yes does.
	 */
	private boolean importSucceeded = false;
	private boolean scanRouter = false;
	private RouterDevice routerInfo = null;
	/**
	 * With the Single extra only the group's first entry is shown and imported.
	 */
	private boolean singleCamera = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		scanRouter = bundle.getBoolean("scanRouter");
		boolean scanDDNS = bundle.getBoolean("scanDDNS");
		singleCamera = bundle.getBoolean("Single", false);
		
		DeviceGroup group = DeviceGroup.getInstance();
		if (scanRouter)
		{
			routerInfo = (RouterDevice)bundle.getSerializable("routerInfo");
			if (routerInfo != null)
				importSucceeded = true;
		}
		else
		{
			if (group.getCount() > 0)
				importSucceeded = true;
		}
		
		if (importSucceeded)
		{
			// Import device success
			setContentView(R.layout.activity_qr_add_success);
		}
		else
		{
			// Import device fail
			setContentView(R.layout.activity_qr_add_fail);
		}
		database = DeviceDataHelper.getInstance(this);
		
		noButton = (Button)findViewById(R.id.btn_qr_no);
		// A button absent from the chosen layout is simply not wired.
		if (noButton != null)
		{
			noButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					group.clearItems();
					finish();
				}
			});
		}
		
		previewImage = (ImageView)findViewById(R.id.imageViewScanWizardEgg);
		deviceNameText = (TextView)findViewById(R.id.TextViewQRDeviceName);
		yesButton = (Button)findViewById(R.id.btn_qr_yes);
		if (yesButton != null)
		{
			yesButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (scanRouter && importSucceeded)
					{
						// Add router
						RouterDataHelper database = RouterDataHelper.getInstance(QRCodeImportActivity.this);
						// A router already registered with the same host address and name is not
						// inserted again; a failed insert, returning -1, is only logged.
						if (!database.isRegistered(routerInfo.hostAddress, routerInfo.name))
						{
							long routerId = database.insertRouter(routerInfo);
							if (-1 == routerId)
							{
								FileLogger.error("QRCodeImportActivity", "sqlite: insert router failed!");
							}
						}
					}
					else if (!importSucceeded)
					{
						Intent intent = new Intent();
						setResult(2, intent);
						group.clearItems();
						finish();
						return;
					}
					else
					{
						int numCameras = 0;
						if (singleCamera)
							numCameras = 1;
						else
							numCameras = group.getCount();
						
						for (int i = 0; i < numCameras; i++)
						{
							CameraEntry entry = group.getItem(i);
							
							// Add camera
							IpCamDevice ipcamera = new IpCamDevice();
							ipcamera.name = entry.name;
		
							ipcamera.hostAddress = entry.host;
							ipcamera.userName = entry.userName;
							ipcamera.password = entry.password;
							ipcamera.httpPort = entry.port;
							ipcamera.detail = entry.uid;
							ipcamera.location = entry.groupId;
							
							// br decides whether the camera is inserted. A non-empty uid must pass
							// isValidUid and must not already be stored.
							boolean br = true;
							if (!ipcamera.detail.isEmpty() && (!HttpConnectorBase.isValidUid(ipcamera.detail) || database.hasUid(ipcamera.detail)))
								br = false;
		
							// httpPort is parsed as a port. An empty name gives 0, "8080" gives
							// 8080, and non-numeric text leaves -1, so the camera is skipped.
							int port = -1;
							try {
								if (ipcamera.httpPort.isEmpty())
									port = 0;
								else
									port = Integer.parseInt(ipcamera.httpPort);
							}
							catch (Exception e) {}
							
							// A camera with a host address needs a non-zero port, e.g. host set
							// and httpPort empty gives port 0 and the camera is skipped; an empty
							// host with port 0 passes.
							if (port < 0 || (!ipcamera.hostAddress.isEmpty() && port == 0))
								br = false;
							
							// An already stored host and port pair also rejects the camera.
							if (br && database.hasAddressAndPort(ipcamera.hostAddress, port))
								br = false;
							
							if (br)
							{
								// Insert to database
								long deviceId = database.insertDevice(ipcamera);
								if (-1 == deviceId)
								{
									FileLogger.error("QRCodeImportActivity", "sqlite: insert ipcam failed!");
								}
							}
							
							// The name text ends up showing the last camera processed.
							if (ipcamera.name != null)
								deviceNameText.setText(ipcamera.name);
						}
					}
					
					// Jump to MainPage
					Intent intent = new Intent();
					// Both branches report 2; only a camera import clears the group here.
					if (scanRouter)
					{
						setResult(2, intent);
					}
					else
					{
						setResult(2, intent);
						group.clearItems();
					}
					IpCamDevice.markSynced();
					
					Intent newActivity = new Intent(QRCodeImportActivity.this, MainPage.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainPage forward and closes the
					// activities above it.
					newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newActivity);
					finish();
				}
			});
		}
		
		TextView textViewCamFound = (TextView) findViewById(R.id.TextViewCamFound);
		ImageView imageViewWize = (ImageView)findViewById(R.id.imageViewScanWizardEgg);		
		int numCameras = 0;

		// For cameras the loop leaves the last entry's name and model image on screen.
		if (scanRouter)
		{
			if (importSucceeded)
			{
				textViewCamFound.setText(R.string.add_qrRouter_success);
				setModelImage("");
			}
			else
			{
				imageViewWize.setImageResource(R.drawable.img_routernotfound);
				textViewCamFound.setText(R.string.noRouterFound);
			}
		}
		else
		{
			if (singleCamera)
				numCameras = 1;
			else
				numCameras = group.getCount();
			
			if (importSucceeded)
			{
				for (int i = 0; i < numCameras; i++)
				{
					CameraEntry entry = group.getItem(i);
					
					if (entry.name != null)
						deviceNameText.setText(entry.name);
					
					setModelImage(entry.model);
				}
			}
			else
			{
				imageViewWize.setImageResource(R.drawable.img_nocamera);
				textViewCamFound.setText(R.string.wizard_search_fail);
			}
		}	
	}
	
	/**
	 * The model is ignored for routers. For cameras the match ignores case, so "EDS3110" matches,
	 * and an unmatched model leaves the layout's own image.
	 */
	private void setModelImage(String model)
	{
		if (scanRouter)
		{
			previewImage.setImageResource(R.drawable.img_routerfound);
		}
		else
		{
			if (model.equalsIgnoreCase("eds1130"))
				previewImage.setImageResource(R.drawable.img_eds1130);
			
			if (model.equalsIgnoreCase("eds3110"))
				previewImage.setImageResource(R.drawable.img_eds3110);
			
			if (model.equalsIgnoreCase("eds3200"))
				previewImage.setImageResource(R.drawable.img_eds3200);
			
			if (model.equalsIgnoreCase("eds5110"))
				previewImage.setImageResource(R.drawable.img_eds5110);
			
			if (model.equalsIgnoreCase("eds5200"))
				previewImage.setImageResource(R.drawable.img_eds5200);
			
			if (model.equalsIgnoreCase("eds6110"))
				previewImage.setImageResource(R.drawable.img_eds6110);
			
			if (model.equalsIgnoreCase("eds6200"))
				previewImage.setImageResource(R.drawable.img_eds6200);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back reports the same result 2 as Yes and, after a camera scan, clears the group.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent();
			setResult(2, intent);
			if (!scanRouter)
				DeviceGroup.getInstance().clearItems();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
