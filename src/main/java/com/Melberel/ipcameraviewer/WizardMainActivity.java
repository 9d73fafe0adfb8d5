package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * First wizard screen: pages through the four setup pages. Next on the last page starts the UDP
 * search for a Wi-Fi setup; the LAN button there starts it for cameras on the wired network.
 */
public class WizardMainActivity extends BaseActivity {
	private static final int PAGE_COUNT = 4;
	private WizardMainActivity self;

	private ViewPager pager;
	private Button cancelButton = null;
	private Button nextButton = null;
	private Button lanButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_main);
		self = this;
		MyApplication.skipNextBackgroundLaunch();

		pager = (ViewPager) findViewById(R.id.wizard_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public int getCount() {
				return PAGE_COUNT;
			}

			@Override
			public Fragment getItem(int position) {
				return new WizardPageFragment(position);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The LAN choice is offered with the last page only.
				lanButton.setVisibility(position == PAGE_COUNT - 1 ? View.VISIBLE : View.GONE);
			}
		});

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
				int page = pager.getCurrentItem();
				if (page < PAGE_COUNT - 1) {
					pager.setCurrentItem(page + 1);
				} else {
					startSearch("WiFi");
				}
			}
		});

		lanButton = (Button) findViewById(R.id.ButtonWizard_Lan);
		lanButton.setVisibility(View.GONE);
		lanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch("Lan");
			}
		});
	}

	private void startSearch(String type) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("Type", type);
		intent.putExtras(bundle);
		intent.setClass(self, WizardUdpSearchActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 is passed upward; any result closes the wizard.
		if (resultCode == 2) {
			setResult(2);
		}
		finish();
	}
}
