/*
 * Uses the same stack-of-views scheme as the other groups, rooted at a ViewListActivity started
 * under the id "ViewListActivity". goBack pops to the previous view or asks to quit at the root.
 * Activity results go first to the current local activity, cast to ViewListActivity, and only then
 * to the base class.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class Group2 extends LocaleActivityGroup {

	public static Group2 instance;
	private ArrayList<View> views;
		
	public void goBack(){
		
		if (views.size() > 1) {
			views.remove(views.size() - 1);
			setContentView(views.get(views.size() - 1));
		}else{
			String alertOk = getResources().getString(R.string.Ok);
			String alertCancel = getResources().getString(R.string.Cancel);
			String alertTitle = getResources().getString(R.string.app_name);
			String alertComfirmQuit = getResources().getString(R.string.comfirm_quit);
			
			new AlertDialog.Builder(Group2.this).setTitle(alertTitle).setMessage(alertComfirmQuit)
			.setPositiveButton(alertOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					Group2.this.finish();
				}
			}).setNegativeButton(alertCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
				}
			}).show();
		}
		
	}

	/**
	 * Throws ClassCastException if the current local activity is not a ViewListActivity; the child
	 * handles the result before super runs.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){

		ViewListActivity act = (ViewListActivity)getLocalActivityManager().getCurrentActivity();
		
		act.handleActivityResult(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		instance.goBack();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		views = new ArrayList<View>();
		instance = this;
		Intent i = new Intent(this, ViewListActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Window w = getLocalActivityManager().startActivity("ViewListActivity", i);
		View v = null;

		v = w.getDecorView();
		
		replaceView(v);
	}
	
	/**
	 * Pushes without checking for duplicates, so a view pushed twice takes two goBack calls to
	 * leave.
	 */
	public void replaceView(View v){
		views.add(v);
		setContentView(v);
	}
}
