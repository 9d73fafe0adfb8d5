/*
 * Shows a help page in a WebView: a raw HTML resource chosen by the "URL" extra (general, privacy
 * policy, EULA or FAQs), or, without that extra, a locale-specific quick-start image from the
 * assets. onCreate stores the chosen content in guideContent and sets showingDefaultGuide, and
 * loadContent renders it again on every onResume. For the general page a WebView client catches
 * mailto links, stops that navigation, reloads the guide, and opens an email chooser. The body of
 * that email comes from a locale-specific feedback template filled with the app version, the
 * device name and the OS release.
 */
package com.Melberel.ipcameraviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.logging.FileLogger;
import com.Melberel.ipcameraviewer.model.EnViewerUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class GuideActivity extends Activity {

	private Button backButton = null;
	private WebView webView;
	private TextView titleView = null;

	/**
	 * Holds either an asset URL (default guide) or the full HTML text of a raw resource;
	 * showingDefaultGuide tells loadContent which one it is.
	 */
	private String guideContent = "";
	private boolean showingDefaultGuide = false;
	
	/**
	 * Upper-cases only the first character, and null or empty input gives "". For example "pixel"
	 * becomes "Pixel", and "Nokia" is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	/**
	 * Both branches enable JavaScript, DOM storage and database storage before loading, so pages
	 * behave the same on a reload.
	 */
	private void loadContent() {
		if ( showingDefaultGuide ) {
			WebSettings webSetting = webView.getSettings();
			webSetting.setJavaScriptEnabled(true);
			webSetting.setDomStorageEnabled(true);
			webSetting.setDatabaseEnabled(true);
			webView.loadUrl(guideContent);
		} else {
			WebSettings webSetting = webView.getSettings();
			webSetting.setJavaScriptEnabled(true);
			webSetting.setDomStorageEnabled(true);
			webSetting.setDatabaseEnabled(true);
			// With the raw-resource folder as base URL, relative links inside the HTML resolve
			// against other raw resources.
			webView.loadDataWithBaseURL("file:///android_res/raw/", guideContent, "text/html", "UTF-8", null);
		}
	}
	
	/**
	 * Copies the resource byte by byte into memory and decodes it with the platform default
	 * charset; after an IOException it returns whatever was read up to that point.
	 */
	private String readRawResource( int rawResId ) {
		InputStream in = getResources().openRawResource( rawResId );
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int b = 0;
		try {
			while ((b = in.read()) != -1) {
				byteStream.write(b);
			}
			in.close();
		} catch (IOException e) {
			FileLogger.logException("GuideActivity", e);
		}
		return byteStream.toString();
	}
	
	private void setupWebViewClient() {
		webView.setWebViewClient( new WebViewClient()
		{
			public void onPageStarted(WebView  view,  String  url, Bitmap  favicon)
			{
				// Any URL that contains "mailto" anywhere triggers the feedback email.
				if (url.indexOf("mailto") != -1)
				{
					String toEmail = "feedback@vendor.example";
					StringBuilder builder = new StringBuilder();
					String systemVersion = android.os.Build.VERSION.RELEASE;
					String deviceName = getDeviceName();
					
					// Stopping and then reloading keeps the guide on screen instead of following
					// the mailto URL.
					view.stopLoading();
					loadContent();
										
					BufferedReader br = null;
					
					InputStream bodyStream = null;
					try {
						Locale lo = EnViewerUtil.getAppLocale( GuideActivity.this );
						// Chinese locales whose country ends in "TW" get the tw template, other
						// Chinese locales get cn, and every other language gets en.
						if ( lo.getLanguage().startsWith("zh")  ) {
							if ( lo.getCountry().endsWith("TW") ) {
								bodyStream = getAssets().open("QuickStart/Feedback_tw.html");
							} else {
								bodyStream = getAssets().open("QuickStart/Feedback_cn.html");
							}
						} else {
							bodyStream = getAssets().open("QuickStart/Feedback_en.html");
						}
					} catch (IOException e) {
						FileLogger.logException("GuideActivity", e);
					}

					try {
						br = new BufferedReader(new InputStreamReader(bodyStream, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						FileLogger.logException("GuideActivity", e1);
					}
					
					String line = null; 
					try {
						while ((line = br.readLine()) != null) {
						   builder.append(line);
						}
					} catch (IOException e) {
						FileLogger.logException("GuideActivity", e);
					}
					
					try {
						br.close();
					} catch (IOException e) {
						FileLogger.logException("GuideActivity", e);
					}
					
					PackageInfo pInfo = null;
					String version = "";
					try {
						pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						version = pInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {
					}

					String repBody = builder.toString();					
					// The template's format specifiers receive, in this order, the version name,
					// the device name and the Android release string.
					repBody = String.format(repBody, version, deviceName, systemVersion);
					
					String[] TO = {toEmail};
					Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				
				    emailIntent.setType("text/html");
				    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				    emailIntent.putExtra(Intent.EXTRA_SUBJECT, GuideActivity.this.getResources().getString(R.string.feedbackSubject));
					// Html.fromHtml turns the HTML template into styled text for the mail body.
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(repBody));

				    try {
				        startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
				    }
				    catch (ActivityNotFoundException ex) {
				    }
				}
			}
		});
	}
	
	public String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // For example manufacturer "abc" with model "abc 7" gives "Abc 7", while model "Z7" gives
	  // "Abc Z7".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_guide);
		titleView = (TextView)findViewById(R.id.textViewTitle);

		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		webView = (WebView)findViewById(R.id.webViewGuide);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// On API 24 and later the app locale is applied to this context again before titles
			// are read from resources.
			EnViewerUtil.refreshLocalesInContext( this );
		}
		Bundle bundle = this.getIntent().getExtras();
		String flag = "";
		if (bundle != null) {
			flag = bundle.getString("URL");
		}
		
		webView.clearCache(true);
		// A missing bundle leaves flag as "", and a null from getString also falls through to the
		// default guide.
		if (flag != null && !flag.isEmpty())
		{
			showingDefaultGuide = false;
			
			// The four checks are independent and only the general page installs the mailto
			// client; a value matching none leaves guideContent at its initial value.
			if(flag.equalsIgnoreCase("general")) {
				guideContent = readRawResource( R.raw.general );
				setupWebViewClient();
				String title = this.getResources().getString(R.string.General);
				titleView.setText(title);
			}

			if (flag.equalsIgnoreCase("privacy_policy")) {
				guideContent = readRawResource( R.raw.privacy_policy );
				String title = this.getResources().getString(R.string.PrivacyPolicy);
				titleView.setText(title);

			}
			
			if (flag.equalsIgnoreCase("eula")) {
				guideContent = readRawResource( R.raw.eula );
				String title = this.getResources().getString(R.string.Eula);
				titleView.setText(title);
			}
			
			if (flag.equalsIgnoreCase("faqs")) {
				guideContent = readRawResource( R.raw.faqs );
				String title = this.getResources().getString(R.string.Faqs);
				titleView.setText(title);
				
			}
		} else {
			showingDefaultGuide = true;
			
			Locale lo = EnViewerUtil.getAppLocale( this );
			if ( lo.getLanguage().startsWith("zh")  ) {
				if ( lo.getCountry().endsWith("TW") ) {
					guideContent = "file:///android_asset/qsg/qsg_tw.jpg";
				} else {
					guideContent = "file:///android_asset/qsg/qsg_cn.jpg";
				}
			} else {
				guideContent = "file:///android_asset/qsg/qsg_en.jpg";
			}
			
			// The wide viewport with overview mode fits the large image to the screen width,
			// starting at a 30 percent scale.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setInitialScale(30);
		}
		
		loadContent();
	}
	
	/**
	 * Loading runs on every resume, so coming back from the email client shows the guide again.
	 */
	public void onResume() {
		super.onResume();
		loadContent();
	}
}
