/*
 * Keeps a stack of views for child activities hosted inside this LocaleActivityGroup. onCreate
 * publishes the instance in a static field and starts the list screen, whose window decor view
 * becomes the only stack entry. replaceView pushes a further view and shows it. A back press pops
 * to the previous view, or at the root asks the user to confirm quitting.
 */
package com.Melberel.ipcameraviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class Group5 extends LocaleActivityGroup {
	/**
	 * Views in the order they were shown; the last entry is the one on screen, and handleBack pops
	 * from that end.
	 */
	private ArrayList<View> viewStack;
	/**
	 * Assigned in onCreate; onBackPressed routes through it, so it must be set before any back
	 * press.
	 */
	public static Group5 instance;

	public void handleBack() {
		if (viewStack.size() > 1) {
			// With three views, for example, this drops the third and shows the second again.
			viewStack.remove(viewStack.size() - 1);
			 setContentView(viewStack.get(viewStack.size() - 1));
		}
		else {
			String Ok = getResources().getString(R.string.Ok);
			String Cancel = getResources().getString(R.string.Cancel);
			String title = getResources().getString(R.string.app_name);	
			String message = getResources().getString(R.string.comfirm_quit);
					
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(title)
			.setMessage(message)
			.setPositiveButton(Ok, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();	
				}
			}).setNegativeButton(Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					/*do nothing*/
				}
			});			
			dialog.create().show();
		}
	} 
	
	public void showMoreListActivity() {
     	Intent intent = new Intent(Group5.this, MoreListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	Window w = getLocalActivityManager().startActivity("MoreListActivity", intent);

     	View view = w.getDecorView();
     	// Clearing first makes the list screen the single root entry, so a back press there opens
     	// the quit dialog instead of popping.
     	if (viewStack.size() > 0) {
     		viewStack.clear();
     	}

     	replaceView(view);
     	return;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        return;
    }
	
	@Override
	public void onBackPressed() {
		instance.handleBack();
	}

	protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          viewStack = new ArrayList<View>();
          instance = this;
          
          showMoreListActivity();
     }  
	
	public void replaceView(View v) {
             viewStack.add(v);

             setContentView(v);
    }
	
	
}
