/*
 * Builds a horizontal strip of numbered page buttons inside a scroll view and reports which one
 * the user picks. setPageCount rebuilds the strip, giving button i the label i+1 and the view id
 * i, so the touch and click handlers read the page straight from the view. A pick goes through
 * selectPage, which ignores the current page, disables every button, moves the highlight and calls
 * the listener. The buttons stay disabled until setButtonsEnabled(true) is called. setSelectIndex
 * moves the highlight from code without notifying the listener.
 */
package com.Melberel.ipcameraviewer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import app.logging.FileLogger;

import java.util.ArrayList;

public class IndexBarView extends LinearLayout {
	
	/**
	 * Copied from ViewerConfig once when the class loads, so later changes to the config flag do
	 * not reach it.
	 */
	private static boolean debug = ViewerConfig.debug;
	
    private IndexBarListener listener = null;
    
	/**
	 * Page currently selected, starting at 0; selectPage compares against it so a repeat pick does
	 * nothing.
	 */
	private int selectIndex = 0;
	private int pageCount = 1;
	private ArrayList<Button>buttons = new ArrayList<Button>();
	private LayoutInflater inflater;
	private LinearLayout panelLayout;
	private HorizontalScrollView scrollView;
	
	/**
	 * Buttons are disabled before the listener is told, so no second pick can start meanwhile; for
	 * example, going from page 0 to 2 leaves every button disabled with button "3" highlighted.
	 */
	private void selectPage(int pos){

		if( selectIndex != pos ){
			setButtonsEnabled(false);
			selectIndex = pos;
			refreshSelection(pos);
			if( listener != null )
				listener.onIndexSelected(pos);
		}
	}
	
	private void initViews(Context context){
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_index_bar, this);
		
		panelLayout = (LinearLayout)findViewById(R.id.linearLayoutPanel); 
		
		scrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView1);
		scrollView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
	}

	private void createButtons(int number){
		int density = getContext().getResources().getDisplayMetrics().densityDpi;
		// Ids are 0-based page numbers while labels are 1-based, so for number 4 the ids are 0..3
		// and the labels are "1".."4".
		for(int i=0;i<number;i++){
			LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;

			Button button = new Button(getContext());
			button.setLayoutParams( layoutParams );

			// square button sized from the channel button dimension
			float px = getResources().getDimension(R.dimen.channel_button_size);
			button.setLayoutParams(new LayoutParams((int)px, (int)px));

			button.setText(String.valueOf(i+1));
			button.setPadding(0, 0, 0, 0);
			button.setTextSize(15);

			button.setId(i);
			
			button.setBackground(null);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = view.getId();
					selectPage(pos);
				}
			} );

			// Returning true consumes every touch, so a finger press selects through ACTION_UP
			// here rather than through the click listener above.
			button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int pos=v.getId();
					Drawable drawable;
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						selectPage(pos);
						break;
					case MotionEvent.ACTION_DOWN:
						drawable = getResources().getDrawable( R.drawable.img_oselect ); 
						v.setBackground(drawable);
						break;
					// On cancel or outside, the pressed highlight is undone and kept only if this
					// button is the selected page.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						setButtonSelected(pos, pos == selectIndex);
						break;
					}
					return true;
				}
			} );

			buttons.add(button);
			panelLayout.addView(button);
		}
		// Highlights button 0 whatever selectIndex currently holds.
		refreshSelection(0);
	}
	
	/**
	 * Empties both the view panel and the list, so ids restart at 0 on the next build.
	 */
	private void clearButtons(){
		panelLayout.removeAllViews();
		while( buttons.size() > 0 )
			buttons.remove(0);
	}
	
	/**
	 * An index outside 0..size-1, such as -1, leaves every button unhighlighted.
	 */
	private boolean refreshSelection(int index){
		for(int i=0; i<buttons.size();i++){
			if( i == index )
				setButtonSelected(i,true);
			else
				setButtonSelected(i,false);
		}
		return true;
	} 
	
	private void setButtonSelected(int index, boolean isSelected) {
		
		// Only indexes at or past the end are guarded; a negative index still reaches buttons.get.
		if( buttons.size() <= index )
			return;
		
		Button button =  buttons.get(index); 
		Drawable drawable;
		if( isSelected )
			drawable = getResources().getDrawable( R.drawable.img_oselect );
		else
			drawable = null;
		
		button.setBackground( drawable ); 
	}

	public IndexBarView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		initViews(context);
	}
	
	public void setButtonsEnabled(boolean enabled){
		for(int i=0;i<buttons.size();i++){
			buttons.get(i).setEnabled(enabled);
		}
	}

	public int getPageCount(){
	    return pageCount;
	}
	
	public int getSelectIndex(){
		return selectIndex;
	}

	public void setIndexBarEventListener(IndexBarListener cbListener) {
		this.listener = cbListener;
	}
	
	/**
	 * Rebuilds all buttons, and a count of 0 or less leaves the strip empty; selectIndex keeps its
	 * old value.
	 */
	public void setPageCount(int chCount){
		if( debug )
			FileLogger.debug("IndexBarView", "set page count: "+chCount);
	    clearButtons();
	    pageCount = chCount;
	    createButtons(chCount);
	}

	/**
	 * Sets the highlight before storing the index, and does not call the listener or change the
	 * enabled state.
	 */
	public void setSelectIndex(int index){
		if( debug )
			FileLogger.debug("IndexBarView", "set selected index: "+index);
		refreshSelection(index);
		selectIndex = index ;
	}

	public static interface IndexBarListener {
	    public void onIndexSelected(int index);
	}	
}
