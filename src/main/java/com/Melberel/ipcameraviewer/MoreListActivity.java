/*
 * Shows a fixed list of five help and information rows and opens a screen for the row that is
 * tapped. loadItems fills items with string resource ids in display order, and refreshList hands
 * that list to an OptionListAdapter on the UI thread. A tap arrives either through onListItemClick
 * with a list position or through onOptionClick with the position as a string, and both map 0 to
 * AboutActivity and 1 to 4 to GuideActivity with an optional URL extra. markSettingsChanged sets a
 * static flag that the next onResume consumes by asking the Group5 parent to show this list again.
 */
package com.Melberel.ipcameraviewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.adapter.OptionListAdapter;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import app.logging.FileLogger;

import java.util.ArrayList;

/**
 * Must be hosted in a Group5 activity, since back handling and onResume cast getParent() to it;
 * position 6 further needs a MainPage above that.
 */
public class MoreListActivity extends BaseListActivity implements
												OptionListAdapter.OptionClickListener {

	/**
	 * One row, holding only a string resource id; the adapter receives these rows through items.
	 */
	public static class MoreListItem {

		public int titleResId = 0;

	}

	private OptionListAdapter adapter = null;
	private int requestCode;

	/**
	 * Set in onCreate; onDestroy clears it only while it still points here, so a newer instance
	 * stays registered when an older one is destroyed later.
	 */
	private static MoreListActivity instance = null;

	private ArrayList<MoreListItem> items = null;
	/**
	 * Static, so a change marked while one instance exists is seen by the onResume of whichever
	 * instance resumes next.
	 */
	private static boolean settingsChanged = false;
	
	static {
		boolean debug = ViewerConfig.debug;
	}

	private void addStatusItem() {
		final MoreListItem item = new MoreListItem();
		item.titleResId = R.string.Status;
		addItem(item);
	}
	
	private void addEulaItem() {
		final MoreListItem item = new MoreListItem();
		final Resources res = getResources();
		final String title = res.getString(R.string.Eula);
		item.titleResId = R.string.Eula;
		addItem(item);
	}
	
	private void addFaqsItem() {
		final MoreListItem item = new MoreListItem();
		final Resources res = getResources();
		final String title = res.getString(R.string.Faqs);
		item.titleResId = R.string.Faqs;
		addItem(item);			
	}
	
	private void addGeneralItem() {
		final MoreListItem item = new MoreListItem();
		final Resources res = getResources();
		final String title = res.getString(R.string.General);
		item.titleResId = R.string.General;
		addItem(item);					
	}
	
	private void addQuickStartItem() {
		final MoreListItem item = new MoreListItem();
		final Resources res = getResources();
		final String title = res.getString(R.string.QuickStartGuide);
		item.titleResId = R.string.QuickStartGuide;
		addItem(item);							
	}

	private void addItem(MoreListItem item) {
		items.add(item);
	}
	
	/**
	 * Row order fixes the positions the click handlers use: Status 0, Quick start 1, General 2,
	 * FAQs 3, EULA 4. Example: tapping FAQs gives position 3, which opens GuideActivity with URL
	 * "faqs".
	 */
	private void loadItems() {
		if( items == null ) {
			items = new ArrayList<>();
		}
		
		// Empties the existing list in place, keeping the same ArrayList object that updateAdapter
		// hands to the adapter, so calling loadItems again does not duplicate rows.
		while( items.size() > 0 ) {
			items.remove(0);
		}
		
		addStatusItem();
		addQuickStartItem();
		addGeneralItem();
		addFaqsItem();
		addEulaItem();
		
		refreshList();
	}

	/**
	 * With no live instance the call returns without setting the flag.
	 */
	public static void markSettingsChanged(Context context) {
		if ( instance == null ) {
			return;
		}

		settingsChanged = true;
	}
	
	@Override
	public void onOptionClick(String name) {
		openItem(name);
	}
	
	/**
	 * The adapter is built once around items; later calls only notify it and set it again as the
	 * list adapter.
	 */
	public void updateAdapter() {
		
		if( adapter == null ) {
			adapter = new OptionListAdapter(this, R.layout.listitem_option, items);
			adapter.addListener(this);
		}
		
		adapter.notifyDataSetChanged();
		setListAdapter(adapter);
	}

	public void refreshList() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateAdapter();
			}
		});
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity_more);
		instance = this ;
		final TextView title = (TextView) findViewById(R.id.textViewTitle);
		
		loadItems();
		
	}

	@Override
	public void onDestroy() {

		if( instance == this ) {
			instance = null;
		}

		super.onDestroy();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			Group5 parent = (Group5) getParent();
			parent.handleBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Positions 5 and 6 lie past the five rows loadItems adds; any position above 6 returns
	 * without starting anything.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final MoreListItem item = items.get(position);
		
		Intent intent ;
		Bundle bundle ;
		Class<?> activityClass ;
		
		if( position == 0 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			intent.putExtras(bundle);
			activityClass = AboutActivity.class;
			
		} else if( position == 1 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if ( position == 2 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			bundle.putString("URL", "general");
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if ( position == 3 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			bundle.putString("URL", "faqs");
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if( position == 4 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			bundle.putString("URL", "eula");
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if( position == 5 ) {
			intent = new Intent() ;			
			activityClass = TestActivity.class;
		} else if( position == 6 ) {
			MainPage live = (MainPage) getParent().getParent();
			live.showLiveTab();
			return;
		} else {
			return;
		}

		intent.setClass(this, activityClass);
		startActivityForResult(intent, requestCode);
	
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The check is posted to the list so it runs on the UI thread after resuming. The flag is
	 * cleared before the parent is asked to show the list, so one marked change leads to one
	 * reload; otherwise the rows are only redrawn.
	 */
	@Override
	public void onResume() {
		FileLogger.debug("MoreListAct", "onResume");
		super.onResume();
		
		final ListView list = getListView();
		if( list != null ) {
			list.post(new Runnable() {
				
				@Override
				public void run() {
					if( settingsChanged ) {
						FileLogger.debug("MoreListAct", "just changed...");
						settingsChanged = false;
						Group5 parent = (Group5) getParent();
						parent.showMoreListActivity();
					} else {
						ListView lv = getListView();
						if( lv != null ) lv.invalidateViews();
					}
				}
			});
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * name must be a decimal number or Integer.parseInt throws NumberFormatException. Example: "2"
	 * starts GuideActivity with URL "general". Position 0 starts AboutActivity with request code 0
	 * and returns early; the other screens use requestCode.
	 */
	public void openItem(String name) {
		Intent intent ;
		Bundle bundle ;
		Class<?> activityClass ;
		
		int position = Integer.parseInt(name);
			
		if( position == 0 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			intent.putExtras(bundle);
			intent.setClass(this, AboutActivity.class);
			startActivityForResult(intent, 0);
			return;
			
		} else if( position == 1 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if ( position == 2 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			bundle.putString("URL", "general");
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if ( position == 3 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			bundle.putString("URL", "faqs");
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if( position == 4 ) {
			bundle = new Bundle() ;
			intent = new Intent() ;
			bundle.putString("URL", "eula");
			intent.putExtras(bundle);
			activityClass = GuideActivity.class;
			
		} else if( position == 5 ) {
			intent = new Intent() ;			
			activityClass = TestActivity.class;
		} else if( position == 6 ) {
			MainPage live = (MainPage) getParent().getParent();
			live.showLiveTab();
			return;
		} else {
			return;
		}

		intent.setClass(this, activityClass);
		startActivityForResult(intent, requestCode);

	}

}
