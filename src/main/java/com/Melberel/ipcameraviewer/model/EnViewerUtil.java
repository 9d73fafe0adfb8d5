/*
 * Gathers static helpers for the camera viewer: choosing and applying the app locale, generating,
 * saving and decoding QR codes, AES encryption of QR payloads, JSON export of camera and router
 * lists, setting up and parsing firmware checks, building share chooser intents, and turning
 * numeric error codes into messages. The locale path starts from a stored language preference in
 * getAppLocale and, when no fixed language is chosen, matches the system locale list against the
 * app's supported locale tags, which are converted once and cached in a static array. QR images
 * are built through matrixToBitmap, and decoding tries the image as it is before trying it rotated
 * 180 degrees. A firmware check either returns an HttpDownloader that reports to the caller's
 * Handler or posts a ready-made response to that Handler itself; parseFirmwareInfo reads both
 * response shapes.
 */
package com.Melberel.ipcameraviewer.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.os.Parcelable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.SupportedLanguages;
import com.Melberel.ipcameraviewer.connect.HttpConnector;
import com.Melberel.ipcameraviewer.connect.HttpDownloader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import app.logging.FileLogger;
import app.connector.HttpConnectorBase.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnViewerUtil
{
	/**
	 * Cache of supported locale tags in language-country form, built on the first call to
	 * matchSupportedLocale and reused afterwards.
	 */
	private static String[] supportedLocales = null;

	/**
	 * Holder for the four fields parseFirmwareInfo reads from a firmware list response; all stay
	 * null until parsing fills them.
	 */
	public static class FirmwareInfo
	{
		public String version = null;
		public String fwId = null;
		public String releaseDate = null;
		public String changeLog = null;
	}

	/**
	 * Cached value for getUidMaxLength; a value of zero or less means it has not been read yet.
	 */
	private static int uidMaxLength = -1;

	/**
	 * List adapter for a single-choice dialog that shows a selection symbol next to every item but
	 * makes it visible only on the selected row.
	 */
	public static class OptionAdapter extends ArrayAdapter<String> {
		/**
		 * Shared by every getView call and overwritten on each one, so it only holds the holder of
		 * the row being bound at that moment.
		 */
		ViewHolder holder;
		Context context;
		int selectedPosition;
		String[] items;

		public OptionAdapter(Context context, int layoutId,
	             String[] items, int selectedPosition) {
			super(context, layoutId, items);
			this.context = context;
			this.selectedPosition = selectedPosition;
			this.items = items;
		}

		class ViewHolder {
			TextView messageView;
			TextView symbolView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listitem_alertdialog, null);

				// Set up the ViewHolder.
	            holder = new ViewHolder();
				holder.symbolView = (TextView) convertView.findViewById(R.id.checkout);
				holder.messageView =( TextView)convertView.findViewById(R.id.message);
				
	            // Store the holder with the view.
	            convertView.setTag(holder);

			}else{
	            // Reuse the ViewHolder from the convertView.
	            holder = (ViewHolder) convertView.getTag();
			}

			// Zero is fully transparent in ARGB, so the symbol is drawn but invisible on every row
			// except the selected one, which gets opaque black.
			int color = 0;
			if (position == selectedPosition) {
				color = 0xFF000000;
			}
			
			holder.symbolView.setTextColor(color);
			holder.symbolView.setText(context.getResources().getString(R.string.option_selected_symbol));
			holder.messageView.setText(items[position]);
			
			return convertView;
		}
	}

	/**
	 * Returns a new Context whose configuration holds only the app locale; the passed context and
	 * its resources are left as they are, unlike refreshLocalesInContext, which changes the
	 * existing configuration.
	 */
	public static Context applyLocaleToContext(final Context context)
	{
		List<Locale> locales = new ArrayList<>();
		locales.add(getAppLocale(context));

		Context newContext = context;
		if (!locales.isEmpty())
		{
			LocaleList localeList =
					new LocaleList(locales.toArray(new Locale[locales.size()]));
			if (ViewerConfig.debug)
				FileLogger.debug("EnViewerUtil",
						"renewContextLocales: locales " + localeList.toString());

			Configuration newConfig = new Configuration();
			newConfig.setLocales(localeList);
			newContext = context.createConfigurationContext(newConfig);
		}
		return newContext;
	}

	/**
	 * Encodes the contents as a square QR code of qrSize pixels and writes it as a PNG under a
	 * folder named after the app on external storage, returning the full path or null when
	 * encoding or writing fails.
	 */
	public static String saveQrCodeFile(Context context, String fileName, String contents, int qrSize) {
		String retPath = Environment.getExternalStorageDirectory() + "/" + ViewerConfig.getAppName();
		File dirFile = new File(retPath);
		if (!dirFile.exists()) {
			// mkdir creates only the last folder level, so this relies on the external storage
			// root already existing.
			dirFile.mkdir();
		}

		// For example, a fileName of "cam" gives "cam_yyyy-MM-dd_HH_mm_ss_QR.png" with the current
		// time filled in.
		String fullFileName = appendTimestamp(fileName);
		retPath = retPath + "/" + fullFileName + "_QR.png";

		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 2);

		Bitmap bitmap = null;

		try {
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix matrix = writer.encode(contents,
					BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
			bitmap = matrixToBitmap(matrix);

		} catch (WriterException e) {
			FileLogger.logException("EnViewerUtil", e);
			return null;
		}
		try {
			FileOutputStream fos =
					new FileOutputStream(retPath);
			// PNG is lossless, so Android ignores the quality value here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();

			File file = new File(retPath);
			if (file.exists()) {
				// The media scanner broadcast makes the new image visible to gallery apps without
				// waiting for a rescan.
				context.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(file)));
			}
		} catch (Exception e) {
			FileLogger.logException("EnViewerUtil", e);
			return null;
		}

		return retPath;
	}

	public static void saveLanguagePreference(final Context context,
					final String lang)
	{
		if (ViewerConfig.debug)
			FileLogger.debug("EnViewerUtil", "set preference language: "+lang);
		// Same preference file and key that getPreferenceLanguage reads.
		SharedPreferences prefs =
			context.getSharedPreferences("Preference", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("language", lang);
		editor.commit();
	}

	/**
	 * Builds one explicit intent per activity that handles the action and data type, keeps those
	 * that pass the package filter, and shows them in a system chooser; nothing is shown if no
	 * activity matches or every one is filtered out.
	 */
	public static void startShareChooser(Context context,
			final String actionName,
			String[] publicRecipients,
			Uri publicFile,
			final ArrayList<Uri> uris,
			final String dataType,
			String subject,
			CharSequence publicEmailText,
			int actionFlags)
	{
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(actionName);
		share.setType(dataType);
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(
						share, 0);
		if (!resInfo.isEmpty())
		{
			for (ResolveInfo resInfoSum : resInfo)
			{
				String packageName = resInfoSum.activityInfo.packageName;
				Intent targeted = new Intent(actionName);
				if (publicRecipients != null)
					targeted.putExtra(Intent.EXTRA_EMAIL, publicRecipients);
				// A single file takes precedence over the list of uris; with neither, no stream
				// extra is attached.
				if (publicFile != null)
					targeted.putExtra(Intent.EXTRA_STREAM, publicFile);
				else if (uris != null)
					targeted.putExtra(Intent.EXTRA_STREAM, uris);
				targeted.setType(dataType);
				targeted.putExtra(Intent.EXTRA_SUBJECT, subject);
				// With recipients, only two specific mail packages are kept; without recipients,
				// every package except one is kept.
				if ((publicRecipients != null && 
						(packageName.equals("com.google.android.gm")
						|| packageName.equals("com.lge.email")))
					|| (publicRecipients == null &&
						!packageName.equals("com.lorsara.cloud")))
				{
					targeted.putExtra(Intent.EXTRA_TEXT, publicEmailText);
					targeted.setAction(actionName);
					targeted.setPackage(resInfoSum.activityInfo.packageName);
					targeted.setClassName(resInfoSum.activityInfo.packageName, resInfoSum.activityInfo.name);
					targetedShareIntents.add(targeted);
				}
			}

			// no matching share target
			if (targetedShareIntents.isEmpty())
				return;
	
			// The chooser needs one main intent, so the first targeted intent is removed from the
			// list and the remaining ones are offered as extra initial choices.
			Intent chooserIntent =
					Intent.createChooser(targetedShareIntents.remove(0),
							context.getResources().getText(R.string.button_share_cam));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[]{}));
			if (actionFlags != 0)
				chooserIntent.setFlags(actionFlags);
			context.startActivity(chooserIntent);
		}
	}
	
	/**
	 * Returns a downloader for the firmware list matching the model and current version, or null
	 * when the version is empty, cannot be parsed for the special model, or a ready-made response
	 * is posted directly to the handler.
	 */
	public static HttpDownloader createFirmwareDownloader(String model,
					String ver,
					String type,
					Handler handler,
					int msgCode)
	{
		if (ver == null || ver.isEmpty())
			return null;

		if (model.equalsIgnoreCase("EWS1025CAM"))
		{
			int major = 0, minor = 0, release = 0;
			String []verComp = null;
			try
			{
				// Accepts versions with or without a leading "v"; for example "v3.1.2" splits into
				// 3, 1 and 2.
				String plainVer = ver.startsWith("v") ? ver.substring(1) : ver;
				verComp = plainVer.split("\\.");
				major = Integer.parseInt(verComp[0]);
				minor = Integer.parseInt(verComp[1]);
				release = Integer.parseInt(verComp[2]);
			} catch (Exception ne) {
				// take the leading digits of the release part
				if (verComp != null && verComp.length > 2 &&
					(major != 0 || minor != 0))
				{
					String suffix = verComp[2];
					int i = 0;
					for (; i<suffix.length(); i++)
					{
						char ch = suffix.charAt(i);
						if (ch > '9' || ch < '0')
							break;

						release *= 10;
						release += (ch - '0');
					}
				}
			}
			if (ViewerConfig.debug)
				FileLogger.debug("EnViewerUtil", "current firmware version code: " + major +
					"." + minor + "." + release);

			// firmware 3.0.9 is looked up in the old archive
			String url;
			if (major == 3 && minor == 0 && release == 9)
			{
				if (ViewerConfig.debug)
					FileLogger.info("EnViewerUtil",
									"try old firmware archive for " + ver + "...");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("model", model));
				params.add(new BasicNameValuePair("type", type));
				if (!ver.isEmpty())
				{
					String prefix = ver.startsWith("v") ? "" : "v";
					params.add(new BasicNameValuePair("ver", prefix + ver));
				}
				return new HttpDownloader(
					"http://firmware.vendor.example/epg/lastfwlist.php",
							params, null, null, handler, msgCode);
			}

			// versions below v3.1.0 get a temporary firmware entry
			if (major < 3 || (major == 3 && minor < 1))
			{
				// All three parts at zero means parsing failed from the start, so no request or
				// response is made.
				if ((major == 0 && minor == 0 && release == 0))
				{
					if (ViewerConfig.debug)
						FileLogger.error("EnViewerUtil", "illegal version code: " + ver + "!");
					return null;
				}

				if (ViewerConfig.debug)
					FileLogger.info("EnViewerUtil", "get temporary firmware 3.0.9...");
				url = "http://business.vendor.example/ews/lastfwlist";
				String respond = "{\"fw_list\":[{\"model\":\"EWS1025CAM\","+
						"\"ver\":\"v3.0.9\","+
						"\"id\":261,\"sku\":\"FCC\","+
						"\"file_size\":27328662,"+
						"\"release_date\":\"24-04-2017\","+
						"\"comment\":\"Assigned\","+
						"\"change_log\":\"Temporary firmware\",\"type\":\"ap\"}]}";
				// The message carries the same url and response pair a download would, so the
				// handler processes it like a real result; the handler must not be null, and the
				// method returns null even though a message is queued.
				Message msg = new Message();
				msg.what = msgCode;
				msg.obj = new Pair(url, respond);
				// Posting with a delay instead of calling the handler inline keeps delivery after
				// this method returns, as for a real download.
				handler.sendMessageDelayed(msg, 300);
				return null;
			}

			// Versions 3.1.0 and later query the list with the version in the query string, adding
			// a "v" prefix when missing.
			url = "http://business.vendor.example/ews/lastfwlist"+
				"?device[0][type]=ap"+
				"&device[0][sku]=FCC"+
				"&device[0][ver]=" + ((ver.startsWith("v") ? "" : "v") + ver) +
				"&device[0][model]=" + model;

			return new HttpDownloader(
				url,
				null, null, null, handler, msgCode);
		}

		// Every other model uses the form-parameter request, with "v" added to the version when it
		// lacks one.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("model", model));
		params.add(new BasicNameValuePair("type", type));
		if (!ver.isEmpty())
		{
			String prefix = ver.startsWith("v") ? "" : "v";
			params.add(new BasicNameValuePair("ver", prefix + ver));
		}
		return new HttpDownloader(
			"http://firmware.vendor.example/epg/lastfwlist.php",
			params, null, null, handler, msgCode);
	}

	/**
	 * Serializes cameras into a JSON object holding one array, returning null for a null or empty
	 * list or when JSON building fails.
	 */
	public static String devicesToJson(final ArrayList<IpCamDevice> devices)
	{
		String text = null;
		if (devices == null || devices.size() == 0)
			return null;

		try
		{
			JSONObject jsonDocs = new JSONObject();
			JSONArray jsonCams = new JSONArray();

			for (int i=0; i<devices.size(); i++)
			{
				IpCamDevice camInfo = devices.get(i);
			    JSONObject pair = new JSONObject();

				pair.put("devicename", camInfo.name);
			    pair.put("deviceip", camInfo.hostAddress);
				// The same host address is written under all three address keys.
				pair.put("ddns1", camInfo.hostAddress);
				pair.put("ddns2", camInfo.hostAddress);
			    // macAddress is lowercased here, so every device must have a non-null MAC or a
			    // NullPointerException escapes the JSON catch.
			    pair.put("macaddr", camInfo.macAddress.toLowerCase());
			    pair.put("username", camInfo.userName);
			    pair.put("password", camInfo.password);
			    pair.put("httpport", camInfo.httpPort);
			    // The key names are fixed wire names; the device field stored under each is the
			    // one shown, not the one the key name suggests.
			    pair.put("videoport", camInfo.channel);
			    pair.put("audioport", camInfo.videoQuality);
			    pair.put("storageport", camInfo.streamIndex);
			    pair.put("uid", camInfo.detail);
			    pair.put("model", camInfo.model);
			    
			    jsonCams.put(pair);
			}
			// The top-level array key depends on the app name, so readers of this text must expect
			// either key.
			String keyName = ViewerConfig.getAppName().equals("EmPlus") ? "empluscam" : "devices";
			jsonDocs.put(keyName, jsonCams);
			text = jsonDocs.toString();
		} 
		catch (JSONException je)
		{
			FileLogger.logException("EnViewerUtil", je);
		}
		return text;
	}

	/**
	 * Turns each pair of hex digits into one character; "4142" gives "AB". With an odd length the
	 * last digit is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static String hexToString(String value) {
		StringBuilder out = new StringBuilder();
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i < value.length() - 1; i += 2) {
			String str = value.substring(i, i + 2);
			final int rawInt = Integer.parseInt(str, 16);
			char output = (char) rawInt;
			out.append(output);
			numbers.append(Integer.toString(rawInt));
		}

		return out.toString();
	}

	/**
	 * Converts a QR bit matrix to an opaque ARGB bitmap with set bits black and clear bits white.
	 */
	public static Bitmap matrixToBitmap(BitMatrix matrix)
	{
		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		int [] pixels = new int[matrixWidth*matrixHeight];
		int offset = 0;
		// Pixels are stored row by row, so the pixel at column w and row h sits at index h * width
		// + w; offset advances one row each pass.
		for (int h=0; h<matrixHeight; h++)
		{
			for (int w=0; w<matrixWidth; w++)
				pixels[offset + w] =
						matrix.get(w, h) ? Color.BLACK : Color.WHITE;
			offset += matrixWidth;
		}
		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
		return bitmap;
	}

	/**
	 * Like devicesToJson but for routers; null or empty fields are left out of each object instead
	 * of being written.
	 */
	public static String routersToJson(ArrayList<RouterDevice> router)
	{
		String text = null;
		if (router == null || router.size() == 0)
			return null;

		try
		{
			JSONObject jsonDocs = new JSONObject();
			JSONArray jsonRouter = new JSONArray();

			for (int i=0; i<router.size(); i++)
			{
				RouterDevice routerInfo = router.get(i);
				
				JSONObject pair = new JSONObject();

				if(routerInfo.name != null && routerInfo.name.length() > 0){
					pair.put("devicename", routerInfo.name);}
				
				if(routerInfo.hostAddress != null && routerInfo.hostAddress.length() > 0){
					pair.put("deviceip", routerInfo.hostAddress);}
				
				if(routerInfo.userName != null && routerInfo.userName.length() > 0){
					pair.put("username", routerInfo.userName);}
			    
				if(routerInfo.password != null && routerInfo.password.length() > 0){
					pair.put("password", routerInfo.password);}

				if(routerInfo.httpPort != null && routerInfo.httpPort.length() > 0){
					pair.put("httpport", routerInfo.httpPort);}

			    if(routerInfo.detail != null && routerInfo.detail.length() > 0){
					pair.put("uid", routerInfo.detail);}
			    
			    if(routerInfo.model != null && routerInfo.model.length() > 0){
					pair.put("model", routerInfo.model);} 
		
				jsonRouter.put(pair);
			}
			jsonDocs.put("engeniusrouter", jsonRouter);
			text = jsonDocs.toString();
		} 
		catch (JSONException je)
		{
			FileLogger.logException("EnViewerUtil", je);
		}
		return text;
	}

	/**
	 * Writes each UTF-16 char as hex, padded to at least two digits: "A" gives "41" and a newline
	 * gives "0a". Chars above 0xFF give three or four digits, so hexToString does not restore
	 * them.
	 */
	public static String stringToHex(String arg) {
		char[] strChar = arg.toCharArray();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < strChar.length; i++) {
			String value = Integer.toHexString(strChar[i]);
			if (value.length() == 1) {
				value = "0" + value;
			}
			result.append(value);
		}
		return result.toString();
	}

	/**
	 * Decodes one QR or other supported barcode from the bitmap and returns its text, or an empty
	 * string when none is found or it fails to decode.
	 */
	public static String decodeQrCode(Bitmap bitmap)
	{
		// The buffer is sized from the row stride times the height, and the int array below takes
		// four bytes per pixel, matching a 32-bit pixel format such as ARGB_8888.
		int size = bitmap.getRowBytes() * bitmap.getHeight();
		ByteBuffer byteBuffer = ByteBuffer.allocate(size);
		bitmap.copyPixelsToBuffer(byteBuffer);
		// clear resets the position to zero after the copy so the int view reads from the start of
		// the pixel data.
		byteBuffer.clear();
		IntBuffer intBuffer = byteBuffer.asIntBuffer();
		int[] pixelArray = new int[size / 4];
		intBuffer.get(pixelArray);

		RGBLuminanceSource intSource =
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixelArray);

		BinaryBitmap bitmapBinary =
				new BinaryBitmap(new HybridBinarizer(intSource));

		Reader reader = new MultiFormatReader();
		String toastMessage = "";
		try
		{
			Result result = reader.decode(bitmapBinary);
			toastMessage = result.getText();
		}
		catch (NotFoundException | ChecksumException | FormatException e)
		{
			FileLogger.logException("EnViewerUtil", e);
		}
		return toastMessage;
	}

	/*
	 * Firstly try to decode the bitmap as it is.
	 * If failed, rotate 180 degrees as another trial.
	 */
	public static String decodeQrFromBitmap(Bitmap thumbnail_send)
	{
		String result = "";
		Bitmap thumbnail = null;
		boolean rescale = false;
		
		int max = 1024;
		try {
			// Adjust size to smaller of the image width and the maximum view
			// width in pixels.
			if (thumbnail_send.getWidth() > max || thumbnail_send.getHeight() > max)
			{
				rescale = true;
				float smallestRatio = Math.min(
						((float) max / thumbnail_send.getWidth()),
						((float) max / thumbnail_send.getHeight()));
				int scaleWidth =
						Math.round(thumbnail_send.getWidth() * smallestRatio);
				int scaleHeight =
						Math.round(thumbnail_send.getHeight() * smallestRatio);
				if (ViewerConfig.debug)
					FileLogger.debug("EnViewerUtil",
							"activity result OK: width="
									+ thumbnail_send.getWidth() + " rounded to " + scaleWidth);
				thumbnail = Bitmap.createScaledBitmap(
						thumbnail_send, scaleWidth,
						scaleHeight, true);
				if (ViewerConfig.debug)
					FileLogger.debug("EnViewerUtil",
							"activity result OK: new width="
									+ thumbnail.getWidth());
			}
			
			if (!rescale)
				result = decodeQrCode(thumbnail_send);
			else
				result = decodeQrCode(thumbnail);
			
			// An empty result means the first decode found nothing, so the same bitmap used above
			// is rotated and tried once more.
			if (result.isEmpty())
			{
				Bitmap source = rescale ? thumbnail : thumbnail_send;
				Matrix matrix = new Matrix();
				matrix.postRotate(180);
				Bitmap rotatedBitmap = Bitmap.createBitmap(
									source, 0, 0, 
									source.getWidth(), source.getHeight(), 
									matrix, true);
				result = decodeQrCode(rotatedBitmap);
			}

		} catch (Exception e) {
			FileLogger.logException("EnViewerUtil", e);
		}
		return result;
	}

	/**
	 * Base64-decodes the text and decrypts it with AES in CBC mode using the same key and IV as
	 * aesEncrypt, returning the plaintext or an empty string on a cipher error.
	 */
	public static String aesDecrypt(final String qrCode)
	{
		String retStr = "";
		// Base64 decoding happens outside the try, so malformed input throws
		// IllegalArgumentException to the caller instead of returning an empty string.
		byte[] qrBytes = Base64.decode(qrCode, 0);

		try {
			String keyString = "AES_KEY_16_BYTES";
			SecretKeySpec skeySpec = new SecretKeySpec(keyString.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] zeroBytes = {00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00};
			IvParameterSpec ivSpec = new IvParameterSpec(zeroBytes);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			byte[] original = cipher.doFinal(qrBytes);
			// The bytes are turned into a String with the platform default charset, while
			// aesEncrypt encodes as UTF-8; both are UTF-8 on Android.
			retStr = new String(original);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException | InvalidAlgorithmParameterException
				| IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException ex)
		{
			FileLogger.logException("EnViewerUtil", ex);
		}
		return retStr;
	}

	/**
	 * Encrypts the UTF-8 bytes of the text with AES/CBC/PKCS5 and returns Base64 text with the
	 * default flags, which add line breaks; aesDecrypt reverses it.
	 */
	public static String aesEncrypt(final String uid)
	{
		String encoded = "";
		try
		{
			String keyString = "AES_KEY_16_BYTES";
			SecretKeySpec skeySpec = new SecretKeySpec(keyString.getBytes("UTF-8"), "AES");
			byte[] zeroBytes = {00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00};
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(zeroBytes);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			byte[] encrypted = cipher.doFinal(uid.getBytes("UTF-8"));
			encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException | InvalidAlgorithmParameterException
				| UnsupportedEncodingException ex)
		{
			FileLogger.logException("EnViewerUtil", ex);
		}
		return encoded;
	}

	/**
	 * Walks the system locales in preference order and returns the first one matchSupportedLocale
	 * accepts, falling back to English when none match.
	 */
	public static Locale getBestSupportedLocale()
	{
		Locale bestLocale = null;
		for (Locale l : getSystemLocales())
		{
			bestLocale = matchSupportedLocale(l);
			if (bestLocale != null)
				break;
		}
		if (bestLocale == null)
			bestLocale = Locale.ENGLISH;

		if (ViewerConfig.debug)
			FileLogger.debug("EnViewerUtil","getBestSupportLocale: result " + bestLocale.toString());
		return bestLocale;
	}

	/**
	 * Maps the stored language code to a fixed locale, and any other value, including a device
	 * country code such as "US", to the best supported system locale.
	 */
	public static Locale getAppLocale(Context context)
	{
		String language = getPreferenceLanguage(context);
		switch (language)
		{
			case "CN":
				return Locale.CHINA;
			case "TW":
				return Locale.TAIWAN;
			case "EN":
				return Locale.ENGLISH;
			default:
				return getBestSupportedLocale();
		}
	}

	/**
	 * Turns an internal error code into user text; code 0 and -1 give an empty string and unknown
	 * codes give a generic message.
	 */
	public static String getErrorMessage(Context context, int errno,
										 final HttpConnector link)
	{
		String errorMessage = "";
		switch (errno)
		{
		case 0:
			break; // no errors
		case 2:
			{
				if (link == null)
				{
					errorMessage = context.getString(R.string.network_temp_error);
				}
				else
				{
					// getConnectErrorMessage maps the link state to code 8, 22, 23 or 24 and calls
					// back here; none of these is 2, so this recursion stops after one step.
					errorMessage = getConnectErrorMessage(context, link);
				}
			}
			break;

		case 4:
			errorMessage = context.getString(R.string.login_fail_password_not_match);
			break;
		case -1:
			errorMessage = "";
			break; // do nothing
		case 7:
			errorMessage = context.getString(R.string.supportlist_not_supported);
			break;
		case 13:
			errorMessage = context.getString(R.string.streaming_close);
			break;
		case 3:
			errorMessage =
					context.getString(R.string.UIDConnectError) + " (-901)";
			break;
		case 12:
			errorMessage =
					context.getString(R.string.UIDConnectError) + " (-902)";
			break;

		case 8:
		case 9:
		case 10:
		case 11:
			// Tunnel errors show the link's own tunnel code while the device is online and an
			// offline message otherwise.
			if (link == null)
			{
				errorMessage =
					context.getString(R.string.UIDConnectError) + " (-901)";
			}
			else if (link.isOnline())
			{
				errorMessage =
						context.getString(R.string.UIDConnectError) + " (" +
								link.getTunnelErrorCode() + ")";
			}
			else
			{
				errorMessage = context.getString(R.string.device_offline);
			}
			break;

		case 22:
			errorMessage =
					context.getString(R.string.UIDConnectError) + " (19)";
			break;
		case 23:
			errorMessage =
					context.getString(R.string.UIDConnectError) + " (20)";
			break;
		case 24:
			errorMessage =
					context.getString(R.string.UIDConnectError) + " (18)";
			break;
			
		case 5:
			errorMessage = "No storage space";
			break;
		case 6:
			errorMessage = "File not found";
			break;
		default:
			errorMessage = "App fails for unknown error.";
		}
		return errorMessage;
	}

	/**
	 * Converts Android resource-qualifier tags into language-country form: "zh-rTW" becomes
	 * "zh-TW" and "b+sr+Latn" becomes "sr-Latn".
	 */
	private static void initSupportedLocales()
	{
		supportedLocales = new String[SupportedLanguages.locales.length];

		for (int i=0; i<SupportedLanguages.locales.length; i++)
		{
			String localeText = SupportedLanguages.locales[i];
			localeText = localeText.replaceAll("-r", "-");
			localeText = localeText.replaceAll("^b\\+", "");
			localeText = localeText.replaceAll("\\+", "-");
			supportedLocales[i] = localeText;
		}
	}

	public static String getPreferenceLanguage(Context context)
	{
		SharedPreferences prefs =
				context.getSharedPreferences("Preference", 0);
		// With no stored language, the current configuration's country code is returned, so a
		// device set to country "CN" or "TW" selects that language without a saved choice.
		String prefLang = prefs.getString("language", context.getResources().getConfiguration().locale.getCountry());
		if (ViewerConfig.debug)
			FileLogger.debug("EnViewerUtil", "get preference language: "+prefLang);
		return prefLang;
	}

	/**
	 * Replaces each character from the set ? : " * | / \ < > with an underscore; for example
	 * "cam:1/2" becomes "cam_1_2", and null stays null.
	 */
	public static String sanitizeFileName(String fileName)
	{
		return fileName == null ? null :
				fileName.replaceAll("[\\?:\"*|/\\\\<>]", "_");
	}

	/**
	 * Picks an error code from the link type and state and formats it through getErrorMessage;
	 * link must not be null. For example, an offline UID link gives code 8 and the offline
	 * message, an online one gives code 24 and the UID error with "(18)".
	 */
	public static String getConnectErrorMessage(Context context,
							final HttpConnector link)
	{
		int errorCode = 0;
		switch (link.getLinkType())
		{
		case UID:
			errorCode = link.isOnline() == false ? 8 : 24;
			break;
		case UID_DDNS:
			errorCode = link.hasDirectAccess() ? 22 : 23;
			break;
		default:
			errorCode = 23;
			break;
		}
		return getErrorMessage(context, errorCode, link);
	}

	/**
	 * Reads the limit from resources once and caches it; a negative resource value returns 0
	 * without caching, and a zero value is read again on every call.
	 */
	public static int getUidMaxLength(Context context)
	{
		if (uidMaxLength <= 0)
		{
			int value = context.getResources().getInteger(R.integer.uid_max_len);
			if (value < 0)
				return 0;
			uidMaxLength = value;
		}
		return uidMaxLength;
	}

	/**
	 * Same QR encoding as saveQrCodeFile without writing a file; returns null when encoding fails.
	 */
	public static Bitmap generateQrBitmap(final String uid, final int qrSize)
	{
		Hashtable<EncodeHintType, Object> hints =
				new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 2);

		MultiFormatWriter writer = new MultiFormatWriter();
		Bitmap bitmap = null;
		try
		{
			BitMatrix matrix = writer.encode(uid,
					BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
			bitmap = matrixToBitmap(matrix);
		}
		catch (WriterException e)
		{
			FileLogger.logException("EnViewerUtil", e);
		}
		return bitmap;
	}

	/**
	 * Appends "_" and the current local time in yyyy-MM-dd_HH_mm_ss form; a null name gives a
	 * result that starts with the underscore.
	 */
	private static String appendTimestamp(String fileName)
	{
		Date date = new Date();
		SimpleDateFormat formatter =
				new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		String dateTime = formatter.format(date);
		String fullFileName = (fileName == null ? "" : fileName);
		fullFileName += "_" + dateTime;
		return fullFileName;
	}

	/**
	 * Returns a supported locale whose language matches: a language-only tag matches at once, a
	 * two-part tag matches fully only when the country also matches; otherwise a language-only
	 * locale is returned, or null when no language matches.
	 */
	private static Locale matchSupportedLocale(Locale sysLoc)
	{
		if (supportedLocales == null) {
			initSupportedLocales();
		}

		Locale bestLocale = null;
		boolean isMatched = false;
		for (int i = 0; i < supportedLocales.length; i++) {
			String localeIso = supportedLocales[i];
			String sysLanguage = sysLoc.getLanguage();
			String[] sLi = localeIso.split("-");
			// Scanning continues after a language match with the wrong country, so a later tag
			// with the right country can still win; for system locale fr-CA and tags fr-FR then
			// fr-CA, fr-CA is returned.
			if (sysLanguage.equals(sLi[0])) {
				if (sLi.length == 1) {
					bestLocale = new Locale(sLi[0]);
					isMatched = true;
        			break;
				} else if (sLi.length == 2) {
					bestLocale = new Locale(sLi[0], sLi[1]);
					if (sysLoc.getCountry().equals(sLi[1])) {
						isMatched = true;
						break;
        			}
				} else
					throw new RuntimeException("Sorry, Locale spec limits to ISO 2!");
			}
		}
		// Language matched but no country did, so the country is dropped instead of returning a
		// country the system did not ask for.
		if (bestLocale != null && !isMatched)
			bestLocale = new Locale(sysLoc.getLanguage());

		return bestLocale;
	}

	/**
	 * Reads from the system resources rather than the app context, so the app's own locale
	 * override does not affect this list; before Android N only the single primary locale is
	 * available.
	 */
	public static java.util.ArrayList<Locale> getSystemLocales()
	{
		java.util.ArrayList<Locale> localeList =
			new java.util.ArrayList<Locale>();
		if (android.os.Build.VERSION.SDK_INT >=
			android.os.Build.VERSION_CODES.N)
		{
			android.os.LocaleList localeArray =
					android.content.res.Resources.getSystem()
												.getConfiguration()
												.getLocales();
			for (int i = 0; i < localeArray.size(); i++) {
				localeList.add(localeArray.get(i));
			}
		} else {
			localeList.add(
					android.content.res.Resources.getSystem()
												.getConfiguration().locale);
		}
		if (ViewerConfig.debug)
			FileLogger.debug("EnViewerUtil", "getSystemLocales: "
					+ localeList.toString());

		return localeList;
	}

	/**
	 * Writes the chosen locale into the current resources configuration in place, so strings
	 * loaded through these resources afterwards use it.
	 */
	public static void initAppLanguage(Context context)
	{
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		String language = getPreferenceLanguage(context);
		config.locale = language.equals("CN") ? Locale.CHINA
							: (language.equals("TW") ? Locale.TRADITIONAL_CHINESE
							: (language.equals("EN") ? Locale.ENGLISH
							: EnViewerUtil.getBestSupportedLocale()));
		if (ViewerConfig.debug)
			FileLogger.debug("EnViewerUtil", "init language: "+language+" ("+config.locale.getDisplayLanguage()+")");
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static boolean isValidIpAddress(String ipAddress)
	{
		int[] ip = new int[4];
		try
		{
			if (ipAddress.contains("://"))
				ipAddress = ipAddress.split("://")[1];
			if (ipAddress.contains("/"))
				ipAddress = ipAddress.split("/")[0];
			if (ipAddress.contains(":"))
				ipAddress = ipAddress.split(":")[0];

			// split drops trailing empty parts, so "1.2.3.4." still yields four parts, while
			// "1.2.3" and "1.2.3.4.5" fail.
			String seg[] = ipAddress.split("\\.");
			if (seg != null && seg.length == 4)
			{
				for (int i = 0; i < seg.length; i++)
				{
					ip[i] = Integer.parseInt(seg[i]);
					if (ip[i] < 0 || ip[i] > 255)
						return false;
				}
			}
			else
				return false;
		}
		catch (Exception ne)
		{
			return false;
		}
		return true;
	}

	/**
	 * Reads version, id, release date and change log either from the first entry of a "fw_list"
	 * array or from the top level of the object, returning null when the text is not valid JSON or
	 * a field is missing.
	 */
	public static FirmwareInfo parseFirmwareInfo(boolean fromBusiness,
												 String infoJsonText)
	{
		FirmwareInfo info = new FirmwareInfo();
		try
		{
			JSONObject jObject = new JSONObject(infoJsonText);
			if (fromBusiness)
			{
				JSONObject fwInfo =
						(JSONObject)jObject.getJSONArray("fw_list").get(0);
				boolean assigned = fwInfo.getString("comment")
											.equalsIgnoreCase("Assigned");
				info.version = fwInfo.getString("ver");
				info.fwId = fwInfo.getString("id");
				info.releaseDate = fwInfo.getString("release_date");
				info.changeLog = fwInfo.getString("change_log");
			}
			else
			{
				info.version = jObject.getString("version");
				info.fwId = jObject.getString("id");
				info.releaseDate = jObject.getString("release_date");
				info.changeLog = jObject.getString("change_log");
			}
			if (ViewerConfig.debug)
				FileLogger.debug("EnViewerUtil", 
						"f/w info: version=" + info.version
						+ " fwid=" + info.fwId
						+ " released: "
						+ info.releaseDate + "\n"
						+ info.changeLog);
		}
		catch(JSONException je)
		{
			if (ViewerConfig.debug)
				FileLogger.error("EnViewerUtil", "JSON parsing for firmware check failed!\n"
							+ infoJsonText);
			info = null;
		}
		return info;
	}

	/**
	 * Puts the app locale into the existing resources configuration in place; use
	 * applyLocaleToContext instead when a separate context is needed.
	 */
	public static void refreshLocalesInContext(final Context context)
	{
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		List<Locale> locales = new ArrayList<>();
		locales.add(getAppLocale(context));

		if (!locales.isEmpty())
		{
			LocaleList localeList =
					new LocaleList(locales.toArray(new Locale[locales.size()]));
			if (ViewerConfig.debug)
				FileLogger.debug("EnViewerUtil",
						"refreshLocalesInContext: locales "
								+ localeList.toString());
			configuration.setLocales(localeList);
			resources.updateConfiguration(configuration,
					resources.getDisplayMetrics());
		}
	}
}
