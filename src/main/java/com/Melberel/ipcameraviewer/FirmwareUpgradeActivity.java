/*
 * Shows a firmware version's release date and changelog and, on the done button, asks the device's
 * HttpConnector to start an automatic upgrade. The answer returns as message 100 to a static
 * handler that forwards it to the live instance. A true answer starts a timed circular progress
 * animation, while false or a non-Boolean answer shows a network error. When the animation
 * completes, an OK button appears that marks devices synced and returns to MainPage. The hardware
 * back key is ignored here, and the on-screen back button works only until the progress starts.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.model.IpCamDevice;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import com.Melberel.ipcameraviewer.view.CircularProgressBar;

public class FirmwareUpgradeActivity extends BaseActivity {
	/**
	 * Lets the static handler reach the live activity; it is null after onDestroy.
	 */
	private static FirmwareUpgradeActivity instance = null;
	private TextView versionText;
	private TextView releaseDateText;
	private TextView changelogText;
	private Button doneButton;
	private Button backButton;
	private String version;
	private String releaseDate;
	private String changelog;
	private String firmwareId;
	private String guid;
	private RelativeLayout loadingLayout;
	private LinearLayout warningLayout;
	private Button okButton;
	private TextView titleText;
    private HttpConnector connector = null;
    /**
     * True from an accepted request until a false result arrives; while true, the done button
     * starts nothing.
     */
    private boolean upgrading = false;

	private static Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            if ( instance == null ){
                return;
            }
            
            instance.handleUpdate(msg.what, msg.obj);

            super.handleMessage(msg);
        }
	};
    
    private CircularProgressBar progressCircle;

    private boolean startUpgrade(String fwId){
        // The connector is found by the guid extra. The method returns true only when
        // doAutoFwUpgrade accepts the request; a missing connector or a refused request leaves
        // upgrading unchanged.
        connector = HttpConnector.getInstance(guid);
        
        if( connector == null ){
            Log.e("FirmwareUpgradeActivity", "fail to get connector for " + guid);
        }    
		else {
			if( connector.doAutoFwUpgrade(fwId, handler, 100) )
				upgrading = true;
        }

        return upgrading;
    }

    private void onUpgradeResult(boolean upgradeResult) {        
        if( connector == null ){
            FileLogger.error("FirmwareUpgradeActivity", "get f/w upgrade result from null connector!");
            return;
        }

        if( upgradeResult ){          
            // View changes are posted to the UI thread before they run.
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // The length is chosen by model name, ignoring case: 400000 ms for the listed
                    // model and 300000 ms for any other. It sets the animation length only, not
                    // measured progress.
                    int duration = (connector.getModelName().equalsIgnoreCase("EWS1025CAM")
                            ? 400000 : 300000);
                    FileLogger.debug("FirmwareUpgradeActivity", "f/w upgrade showing in progress... " + duration);
                    showProgress(duration);
                }
            });
        }
        else {
            // Resetting the flag lets the done button try again.
            upgrading = false;
            showNetworkError();
            FileLogger.error("FirmwareUpgradeActivity", "f/w upgrade refused!");
        }
    }

    private void handleUpdate(int what, Object result){
        boolean upgradeResult = false;
        switch( what ){
        case 100:
            // Anything other than a Boolean, including null, counts as a refused upgrade.
            if( result!=null && (result instanceof Boolean)){
                upgradeResult = ((Boolean)result).booleanValue();
            }
            onUpgradeResult(upgradeResult);
            break;
        default:
            FileLogger.warn("FirmwareUpgradeActivity", "unknown message "+what);
            break;
        }
    }

	protected void bindViews() {
		versionText = (TextView) findViewById(R.id.TextVersion);
		releaseDateText = (TextView) findViewById(R.id.Textreleasedate);
		changelogText = (TextView) findViewById(R.id.Textchangelog);
		doneButton = (Button) findViewById(R.id.done);
		backButton = (Button)findViewById(R.id.buttonBack);

		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		warningLayout = (LinearLayout) findViewById(R.id.warning_layout);
		titleText = (TextView) findViewById(R.id.firmware_upgrade_title);
		okButton = (Button) findViewById(R.id.ok);
		progressCircle = (CircularProgressBar)findViewById(R.id.circularprogressbar);
		
	}

	protected void showNetworkError() {
		String ok = getResources().getString(R.string.Ok);
		String networkError = getResources().getString(R.string.Network_error);
		String networkMessage = getResources().getString(R.string.Network_message);

		Dialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(networkError)
		.setMessage(networkMessage)
		.setNegativeButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int index) {
				arg0.dismiss();
			}
		})
		.show();
	}

	protected void showProgress(int duration) {
		MyApplication.skipNextBackgroundLaunch();

		loadingLayout.setVisibility(View.VISIBLE);
		// Done and back are never re-enabled, so after this the only way out is the OK button
		// shown on completion.
		doneButton.setClickable(false);
		backButton.setClickable(false);
		// Animates from 0 to 100 over the given duration, showing the percent on each step. On
		// completion it hides the warning, shows OK and switches the title.
		progressCircle.animate(0, 100, duration, new CircularProgressBar.ProgressListener() {
			@Override
			public void onProgress(int progress) {
				progressCircle.setTitle(progress + "%");
			}

			@Override
			public void onComplete() {
				warningLayout.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
				titleText.setText(getResources().getString(R.string.firmware_upgrading_end));
			}

			@Override
			public void onReset() {
				progressCircle.setTitle("0%");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	    ViewerConfig.trackPage(this, "Firmware upgrade detail page");
		Bundle extras = getIntent().getExtras();
		
		version = extras.getString("version");
		releaseDate = extras.getString("releasedate");
		changelog = extras.getString("changelog");
		// A changelog sent as the literal text "null" is shown as empty.
		if (changelog.equals("null")) {
			changelog = "";
		}
		firmwareId = extras.getString("id");
		guid = extras.getString("guid");
		
		setContentView(R.layout.activity_firmware_upgrade);
		bindViews();

		versionText.setText(version);
		releaseDateText.setText(releaseDate);
		// The changelog encodes line breaks and tabs as tokens, so "a::_n::b" shows on two lines.
		String changelogDisplay = changelog.replace("::_n::", "\n")
				.replace("::_t::", "\t");
		changelogText.setText(changelogDisplay);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FirmwareUpgradeActivity.this.finish();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                // A second press while upgrading only logs a warning.
                if (upgrading){
                    FileLogger.warn("FirmwareUpgradeActivity", "f/w upgrade in progress!");
                }
                else if(!startUpgrade(firmwareId)) {
                    FileLogger.error("FirmwareUpgradeActivity", "f/w upgrade failed!");
                }
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                IpCamDevice.markSynced();
				Intent intent = new Intent(FirmwareUpgradeActivity.this, MainPage.class);
				// CLEAR_TOP returns to an existing MainPage and removes this screen and any above
				// it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				FirmwareUpgradeActivity.this.startActivity(intent);
				FirmwareUpgradeActivity.this.finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Consumes the back key so the hardware key never leaves this screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Clears the reference only if it still points to this activity.
		if( instance == this ){
			instance = null;
		}
		super.onDestroy();
	}
}
