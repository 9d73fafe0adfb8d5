package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Wizard step for a secured network: asks for its password, then hands the chosen network, the
 * device list and the password to the connection step.
 */
public class WizardEnterPasswordActivity extends BaseActivity {
	private WizardEnterPasswordActivity self;

	private Button cancelButton = null;
	private Button nextButton = null;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_enter_password);
		self = this;
		MyApplication.skipNextBackgroundLaunch();
		// SSID, BSSID, EncryptionType, AuthType, Channel and List, as the site list put them.
		final Bundle bundle = this.getIntent().getExtras();

		((TextView) findViewById(R.id.SSID)).setText(bundle.getString("SSID"));
		passwordField = (EditText) findViewById(R.id.PassWord);

		cancelButton = (Button) findViewById(R.id.ButtonWizard_Cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(2, intent);
				finish();
			}
		});

		nextButton = (Button) findViewById(R.id.ButtonWizard_Next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle extras = new Bundle(bundle);
				extras.putString("PassWord", passwordField.getText().toString());
				intent.putExtras(extras);
				intent.setClass(self, WizardSetWLanConnectionActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 is passed upward so the screens below also close.
		if (resultCode == 2) {
			setResult(2);
		}
		finish();
	}
}
