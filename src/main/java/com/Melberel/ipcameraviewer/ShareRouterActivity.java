/*
 * Looks up one router by the GUID in the launching intent's extras, wraps it in a one-item list,
 * converts that to JSON and passes it through EnViewerUtil.aesEncrypt. The resulting string is
 * shown as a 300-pixel QR code on an image button. The save button writes the same string to a QR
 * image file and closes the screen, while cancel closes it at once. Both exits report result code
 * 1 to the caller.
 */
package com.Melberel.ipcameraviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.Melberel.ipcameraviewer.database.RouterDataHelper;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.Melberel.ipcameraviewer.model.RouterDevice;

import java.util.ArrayList;

public class ShareRouterActivity extends BaseActivity
{
	private ImageButton 		qrImageView;
	private Button 				saveButton = null;
	private Button 				cancelButton = null;
	private RouterDevice 		device = null;
	private String				deviceGuid = null;
	
	/**
	 * Rebuilds the encoded string instead of reusing the displayed bitmap, and passes
	 * device.detail along with it. If saveQrCodeFile returns null the screen stays open, so the
	 * user can try again.
	 */
	private void saveQrCode()
	{
		ArrayList<RouterDevice> devices = new ArrayList<RouterDevice>();
		devices.add(device);
		String szInfo = EnViewerUtil.aesEncrypt(EnViewerUtil.routersToJson(devices));
		String szFilename = EnViewerUtil.saveQrCodeFile(this, device.detail, szInfo, 300);
		if(szFilename!=null) {
			setResult(1);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_camera);
		
		qrImageView = (ImageButton)findViewById(R.id.imageButtonQRCode);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null) {
			deviceGuid = bundle.getString("DeviceGUID");
			RouterDataHelper helper = RouterDataHelper.getInstance(this);
			device = helper.getRouter(deviceGuid);
			helper.clear();
		}
		
		refreshQrCode();
		
		cancelButton = (Button)findViewById(R.id.ButtonQRCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				setResult(1);
				finish();
			}
		});
		
		saveButton = (Button)findViewById(R.id.ButtonSaveToAlbum);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				saveQrCode();	
			}
		});
	}
	
	public void refreshQrCode()
	{
		ArrayList<RouterDevice> devices = new ArrayList<RouterDevice>();
		devices.add(device);
		String szInfo = EnViewerUtil.aesEncrypt(EnViewerUtil.routersToJson(devices));
		Bitmap qrBitmap = EnViewerUtil.generateQrBitmap(szInfo, 300);
		if(qrBitmap!=null) {
			qrImageView.setImageBitmap(qrBitmap);
		}
	}
}
