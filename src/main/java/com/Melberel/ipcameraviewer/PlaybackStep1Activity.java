/*
 * Shows two image buttons that pick the playback source: the SD card button opens the parent
 * Group3's device list, and the storage button opens its router list. Each click first records a
 * page event through ViewerConfig.trackPage. The Back key goes to Group3.goBack, so the activity
 * only works while hosted by a Group3.
 */
package com.Melberel.ipcameraviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.Melberel.ipcameraviewer.model.ViewerConfig;

public class PlaybackStep1Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_step_1);
		
		ImageButton buttonPlaybackSD = (ImageButton)findViewById(R.id.imageButtonPlaybackSD);
		// Each button is wired only if the layout contains it; a missing button leaves that source
		// with no handler.
		if(buttonPlaybackSD != null) {
			buttonPlaybackSD.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ViewerConfig.trackPage(PlaybackStep1Activity.this, "Playback SD Card click");
					openSdPlayback();
				}
			});
		}
		
		ImageButton buttonPlaybackRouter = (ImageButton)findViewById(R.id.imageButtonPlaybackRouter);
		if(buttonPlaybackRouter != null) {
			buttonPlaybackRouter.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ViewerConfig.trackPage(PlaybackStep1Activity.this, "Playback MelbeRel storage click");
					openRouterPlayback();
				}
			});
		}  	   
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	private void openRouterPlayback() {
		((Group3)getParent()).openPlaybackRouterList();
	}
	
	private void openSdPlayback() 
	{
		((Group3)getParent()).openPlaybackDeviceList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back asks the Group3 parent to go back and consumes the key instead of finishing this
		// activity.
		case KeyEvent.KEYCODE_BACK: {
			((Group3)getParent()).goBack();
		}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


}
