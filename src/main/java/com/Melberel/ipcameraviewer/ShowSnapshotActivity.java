/*
 * Shows a saved snapshot whose file URI arrives as the launching intent's data, loading it into a
 * zoomable WebView and using the last URI segment as the title. The download row only shows a
 * one-button "snapshot saved" dialog, which is built once in onCreate and reused on each tap. The
 * email row builds an ACTION_SEND intent that carries the URI as its stream. It passes that intent
 * to createShareChooser, which narrows the chooser to apps that handle mailto links, and the back
 * button finishes.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;

import java.io.File;
import java.util.List;
import java.util.Stack;

public class ShowSnapshotActivity extends BaseActivity
{
	private WebView snapshotView;
	private TextView titleView;
	private Button backButton;
	private Uri snapshotUri;
	private LinearLayout downloadLayout, emailLayout;
	
	/**
	 * Builds the alert without showing it. Its single OK button has an empty handler, so pressing
	 * it just dismisses the dialog.
	 */
	private AlertDialog buildMessageDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
		});
		return builder.create();
	}
	
	/**
	 * Finds each activity that resolves a mailto SENDTO intent and makes a copy of sharingIntent
	 * pinned to that activity's package. The first copy becomes the chooser's main target and the
	 * rest are offered through EXTRA_INITIAL_INTENTS. If no mail app is found, a plain chooser
	 * over the unmodified intent is returned. For example, with three mail apps the chooser lists
	 * exactly those three and no other share targets.
	 */
	public Intent createShareChooser(Intent sharingIntent, final CharSequence title) 
	{
	    String address = "info@domain.com";
	    final Stack<Intent> targetedShares = new Stack<Intent>();
	    // Find the mail apps
	    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)); 
	    final List<ResolveInfo> mailApps = getPackageManager().queryIntentActivities(emailIntent, 0); 
	    // Create the intent for each mail app 
	    for (final ResolveInfo res : mailApps) {
	        final Intent targetedShare = new Intent(sharingIntent);
	        targetedShare.setPackage(res.activityInfo.packageName);
	        targetedShares.add(targetedShare); 
	    }
	    if (!targetedShares.isEmpty()) {
	        // remove(0) takes the first-added copy, because Stack inherits index-based removal
	        // from Vector, and the rest keep their query order.
	        Intent chooserIntent = Intent.createChooser(targetedShares.remove(0), title);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShares.toArray(new Parcelable[targetedShares.size()]));
	        return chooserIntent;
	    }
	    return Intent.createChooser(sharingIntent, title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_snapshot);
		downloadLayout = (LinearLayout)findViewById(R.id.downloadLayout);
		emailLayout = (LinearLayout)findViewById(R.id.emailLayout);
		backButton = (Button)findViewById(R.id.buttonBack);
		snapshotView = (WebView)findViewById(R.id.webViewSnapshot);
		
		if (android.os.Build.VERSION.SDK_INT >= 24) 
			EnViewerUtil.refreshLocalesInContext(this);
		
		titleView = (TextView)findViewById(R.id.textDeviceTitle);
		snapshotUri = getIntent().getData();
		final AlertDialog dialog = buildMessageDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.SnapshotSaved));
		
		// getData() must be non-null here, because its path is read at once to check that the file
		// exists.
		File file = new File(snapshotUri.getPath());
		// When the file is missing, the WebView and title stay blank, but the view settings below
		// are still applied.
		if(file.exists()) 
		{
			snapshotView.loadUrl("file://"+snapshotUri.getPath());
	        // The title is everything after the last slash of the whole URI string, so a URI
	        // ending in /snapshots/cam1.jpg gives "cam1.jpg".
	        String sName[] = String.valueOf(snapshotUri).split("/");
	        String sFilename = sName[sName.length - 1];
	        titleView.setSingleLine();
	        titleView.setEllipsize(TextUtils.TruncateAt.END);
	        titleView.setText(sFilename);	
		}
		
		snapshotView.getSettings().setUseWideViewPort(true);
		snapshotView.getSettings().setLoadWithOverviewMode(true);
		// The value is a percentage: the page opens at 30% and the built-in zoom controls let the
		// user enlarge it.
		snapshotView.setInitialScale(30);
		snapshotView.setHorizontalScrollBarEnabled(true);
		snapshotView.getSettings().setBuiltInZoomControls(true);
        
        this.downloadLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				dialog.show();
				FileLogger.error("ShowSnapshotActivity", "m_btnDownloadLayout.setOnClickListene");
			}
        });
         
        this.emailLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				FileLogger.error("ShowSnapshotActivity", "m_btnEmailLayout.setOnClickListene");
		        Intent email = new Intent(Intent.ACTION_SEND);
		        email.setType("vnd.android.cursor.dir/email");
		        String to[] = {""};
		        email.putExtra(Intent.EXTRA_EMAIL, to);
		        email.putExtra(Intent.EXTRA_SUBJECT, "Test Subject");
		        email.putExtra(Intent.EXTRA_TEXT, "go on read the emails");
		        FileLogger.verbose("ShowSnapshotActivity", "sPhotoUri="+snapshotUri.toString());
		        email.putExtra(Intent.EXTRA_STREAM, snapshotUri);
		        startActivity(createShareChooser(email, "Send mail..."));
			}
        });

        this.backButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_show_snapshot, menu);
		return true;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
