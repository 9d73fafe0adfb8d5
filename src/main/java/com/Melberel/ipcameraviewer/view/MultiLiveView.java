/*
 * Hosts the live view screen by inflating one layout that holds an index bar, four camera panes
 * and a single-camera area, then hands out the views inside it for other code to drive. Each
 * pane's surface, image, preview image, progress bar, progress layout, block layout and screen
 * layout is reached by a pane index from 0 to 3, and any other index returns null. Page picks flow
 * from IndexBarView into onIndexSelected and on to the PageListener. setIndexBarSel and
 * setPageCount push state back into the bar. setSingleMode switches between the four-pane group
 * and the single-camera group.
 */
package com.Melberel.ipcameraviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ViewerConfig;
import app.logging.FileLogger;
import com.lorsara.util.mediaplayer3.SenaoTextureView;

public final class MultiLiveView extends LinearLayout implements IndexBarView.IndexBarListener{
	
	/**
	 * Read from ViewerConfig once, when the class loads.
	 */
	private static boolean debug = ViewerConfig.debug;
	
	private LayoutInflater inflater;
	/**
	 * Page last reported or set, mirroring the index bar's own selection so repeats are dropped
	 * here too. It starts at -1, but initViews overwrites it with the bar's value, which is 0
	 * right after construction.
	 */
	private int selectIndex = -1;

	private PageListener pageListener;
	private IndexBarView indexBar; 
	private SenaoTextureView surfaceView1;
	private SenaoTextureView surfaceView2;
	private SenaoTextureView surfaceView3;
	private SenaoTextureView surfaceView4;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;
	private ImageView previewImageView1;
	private ImageView previewImageView2;
	private ImageView previewImageView3;
	private ImageView previewImageView4;
	private TextView statusText1 = null;
	private TextView statusText2 = null;
	private TextView statusText3 = null;
	private TextView titleText = null;
	/**
	 * Public and assigned in initViews, so other classes can read or change these two text views
	 * directly.
	 */
	public  TextView streamInfoText = null;
	public  TextView multiStreamInfoText = null;
	private TextView singleStatusText = null;
	private ProgressBar progressBar1 = null;
	private ProgressBar progressBar2 = null;
	private ProgressBar progressBar3 = null;
	private ProgressBar progressBar4 = null;
	private ProgressBar singleProgressBar = null;
	private LinearLayout multiLayout = null;
	private LinearLayout singleProgressLayout = null;
	private LinearLayout multiProgressLayout = null;
	private LinearLayout singleBlockLayout = null;
	private LinearLayout progressLayout1;
	private LinearLayout progressLayout2;
	private LinearLayout progressLayout3;
	private LinearLayout progressLayout4;
	private LinearLayout blockLayout1;
	private LinearLayout blockLayout2;
	private LinearLayout blockLayout3;
	private LinearLayout blockLayout4; 
    
	private RelativeLayout screenLayout1;
	private RelativeLayout screenLayout2;
	private RelativeLayout screenLayout3;
	private RelativeLayout screenLayout4;
	private RelativeLayout singleScreenLayout = null;
	
	private void initViews(Context context) {
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view attaches the layout's children here, so every findViewById
		// below searches that inflated tree.
		inflater.inflate(R.layout.live_view, this);
		//set up index bar
       indexBar = (IndexBarView)findViewById( R.id.IndexBarView );
       // Registering as the listener routes button picks into onIndexSelected.
       indexBar.setIndexBarEventListener( this );
       selectIndex = indexBar.getSelectIndex(); 

      //set up camera preview  
	   surfaceView1 = (SenaoTextureView)findViewById( R.id.SurfaceView_1 ); 
	   surfaceView2 = (SenaoTextureView)findViewById( R.id.SurfaceView_2 ); 
	   surfaceView3 = (SenaoTextureView)findViewById( R.id.SurfaceView_3 ); 
	   surfaceView4 = (SenaoTextureView)findViewById( R.id.SurfaceView_4 ); 
	   imageView1 = (ImageView)findViewById(R.id.ImageView_1); 
	   imageView2 = (ImageView)findViewById(R.id.ImageView_2); 
	   imageView3 = (ImageView)findViewById(R.id.ImageView_3); 
	   imageView4 = (ImageView)findViewById(R.id.ImageView_4);
	   
	   previewImageView1 = (ImageView)findViewById(R.id.ImageView2_1);
	   previewImageView2 = (ImageView)findViewById(R.id.ImageView2_2);
	   previewImageView3 = (ImageView)findViewById(R.id.ImageView2_3);
	   previewImageView4 = (ImageView)findViewById(R.id.ImageView2_4);
	   
	   singleStatusText = (TextView)findViewById(R.id.textViewSingleInfo);
	   statusText1 = (TextView)findViewById(R.id.TextView_status_01);
	   statusText2 = (TextView)findViewById(R.id.TextView_status_02);
	   statusText3 = (TextView)findViewById(R.id.TextView_status_03); 
	   titleText = (TextView)findViewById(R.id.TextView_Title);
	   singleProgressBar = (ProgressBar)findViewById(R.id.progressBarSingle);
	   progressBar1 = (ProgressBar)findViewById(R.id.progressBar_1);
	   progressBar2 = (ProgressBar)findViewById(R.id.progressBar_2);
	   progressBar3 = (ProgressBar)findViewById(R.id.progressBar_3);
	   progressBar4 = (ProgressBar)findViewById(R.id.progressBar_4);
	   multiLayout = (LinearLayout)findViewById(R.id.linearLayout_multi);
	   
	   screenLayout1 = (RelativeLayout)findViewById(R.id.relativeLayout_screen_1);
	   screenLayout2 = (RelativeLayout)findViewById(R.id.relativeLayout_screen_2);
	   screenLayout3 = (RelativeLayout)findViewById(R.id.relativeLayout_screen_3);
	   screenLayout4 = (RelativeLayout)findViewById(R.id.relativeLayout_screen_4);
	   singleScreenLayout = (RelativeLayout)findViewById(R.id.relativeLayout_screen_single);
	   progressLayout1 = (LinearLayout)findViewById(R.id.linearLayout_progress_1);
	   progressLayout2 = (LinearLayout)findViewById(R.id.linearLayout_progress_2);
	   progressLayout3 = (LinearLayout)findViewById(R.id.linearLayout_progress_3);
	   progressLayout4 = (LinearLayout)findViewById(R.id.linearLayout_progress_4);
	   blockLayout1 = (LinearLayout)findViewById(R.id.linearLayout_block_1);
	   blockLayout2 = (LinearLayout)findViewById(R.id.linearLayout_block_2);
	   blockLayout3 = (LinearLayout)findViewById(R.id.linearLayout_block_3);
	   blockLayout4 = (LinearLayout)findViewById(R.id.linearLayout_block_4); 
	   singleProgressLayout = (LinearLayout)findViewById(R.id.linearLayout_single_progress);
	   multiProgressLayout = (LinearLayout)findViewById(R.id.lonearLayout_multi_progress);
	   singleBlockLayout = (LinearLayout)findViewById(R.id.linearLayout_block_single);
	   
	   streamInfoText = (TextView) findViewById(R.id.cam_stream_info_textview);
	   TextView relayInfoText = (TextView) findViewById(R.id.relay_time);
	   multiStreamInfoText = (TextView) findViewById(R.id.cam_stream_info_multi_textview);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden group takes no room in the layout.
	 */
	private void setMultiVisible( boolean isVisible ){
		
		int viewId;
		if( isVisible == true )
			viewId = View.VISIBLE;
		else
			viewId = View.GONE;
		multiLayout.setVisibility(viewId);
		multiProgressLayout.setVisibility(viewId);
	}
	
	/**
	 * Toggles only the single progress and block layouts; singleScreenLayout keeps whatever
	 * visibility the layout gave it.
	 */
	private void setSingleVisible(boolean isVisible){
		
		int viewId;
		if( isVisible == true )
			viewId = View.VISIBLE;
		else
			viewId = View.GONE;

		singleProgressLayout.setVisibility(viewId);
		singleBlockLayout.setVisibility(viewId);
	}

	/**
	 * Drops a pick of the page already held; otherwise it stores the pick and passes it to the
	 * PageListener if one is set. The index bar has already disabled its buttons by this point,
	 * and they stay disabled until setIndexBarClickable(true) is called.
	 */
	@Override
	public void onIndexSelected(int index) {
		if( selectIndex == index )//already selected
			return;
		
		selectIndex = index;
		if( pageListener != null )
			pageListener.onPageSelected(index);
	}
	
	public void setPageListener(PageListener pageListener){
		this.pageListener = pageListener;
	}
	
	/**
	 * Receives 0-based page numbers, the same values as the index bar button ids.
	 */
	public static interface PageListener {
	    public void onPageSelected(int index);
	}

	public MultiLiveView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		initViews(context);
	}

	/**
	 * Passes straight to setButtonsEnabled, which is what re-enables the buttons that selectPage
	 * disabled after a pick.
	 */
	public void setIndexBarClickable(boolean clickable) {
		if( debug )
			FileLogger.debug("MultiLiveView", "enableIndexBarClick " + (clickable?"on":"off") );
		indexBar.setButtonsEnabled(clickable);
	}

	/**
	 * Pane index 0..3 maps to progressBar1..4; any other value, such as 4 or -1, gives null, so a
	 * loop past 3 has to check for null.
	 */
	public ProgressBar getProgressBar( int index )
	{
		switch( index ){
		case 0:
			return progressBar1;
		case 1:
			return progressBar2;
		case 2:
			return progressBar3;
		case 3:
			return progressBar4;
		default:
			return null;
		}
	}
	
	public LinearLayout getProgressLayout( int index )
	{
		switch( index ){
		case 0:
			return progressLayout1;
		case 1:
			return progressLayout2;
		case 2:
			return progressLayout3;
		case 3:
			return progressLayout4;
		default:
			return null;
		}
	}

	public ImageView getImageView(int index)
	{
		switch( index ){
		case 0:
			return imageView1;
		case 1:
			return imageView2;
		case 2:
			return imageView3;
		case 3:
			return imageView4;
		default:
			return null;
		}
	}

	public LinearLayout getBlockLayout(int index)
	{
		switch( index ){
		case 0:
			return blockLayout1;
		case 1:
			return blockLayout2;
		case 2:
			return blockLayout3;
		case 3:
			return blockLayout4;
		default:
			return null;
		}
	}

	/**
	 * Reads the count from the index bar, so it reflects the last setPageCount.
	 */
	public int getPageCount(){
		return indexBar.getPageCount();
	}
	
	/**
	 * The single-camera getters here and below each return one fixed view found in initViews, with
	 * no pane index.
	 */
	public LinearLayout getSingleBlock(){
		return singleBlockLayout;
	}
	
	public RelativeLayout getSingleLayout(){
		return singleScreenLayout;
	}
	
	public ProgressBar getSingleProgressBar(){
		return singleProgressBar;
	}
	
	public TextView getStatusTextViewSingle()
	{
		return singleStatusText;
		
	}
	
	public RelativeLayout getScreenLayout( int index )
	{
		switch( index ){
		case 0:
			return screenLayout1;
		case 1:
			return screenLayout2;
		case 2:
			return screenLayout3;
		case 3:
			return screenLayout4;
		default:
			return null;
		}
	}
	
	public ImageView getPreviewImageView( int index )
	{
		switch( index ){
		case 0:
			return previewImageView1;
		case 1:
			return previewImageView2;
		case 2:
			return previewImageView3;
		case 3:
			return previewImageView4;
		default:
			return null;
		}
	}
	
	public SenaoTextureView getSurfaceView( int index )
	{
		switch( index ){
		case 0:
			return surfaceView1;
		case 1:
			return surfaceView2;
		case 2:
			return surfaceView3;
		case 3:
			return surfaceView4;
		default:
			return null;
		}
	}
	
	/**
	 * Indexes 0 to 2 give the three status texts, but index 3 gives titleText, since there is no
	 * fourth status text.
	 */
	public TextView getStatusText( int index ){
		
		switch( index ){
		case 0:
			return statusText1;
		case 1:
			return statusText2;
		case 2:
			return statusText3;
		case 3:
			return titleText;
		default:
			return null;
		}
	}
	
	/**
	 * Sets both copies of the selection without calling either listener, so code can move the
	 * highlight, for example to page 2, without a PageListener callback. Keeping selectIndex in
	 * step also stops the next tap on that page from being reported.
	 */
	public void setIndexBarSel(int index){

		selectIndex = index;
		indexBar.setSelectIndex(index);
	}
	
	/**
	 * Rebuilds the bar's buttons; this view's selectIndex is not reset.
	 */
	public void setPageCount(int pageCount){
		indexBar.setPageCount(pageCount);
	} 
	
	/**
	 * True shows the single-camera group and hides multiLayout and multiProgressLayout; false does
	 * the reverse.
	 */
	public void setSingleMode(boolean isSingle){

		if( isSingle ){
			setSingleVisible(true);
			setMultiVisible(false);
		} else {
			setSingleVisible(false);
			setMultiVisible(true);
		}		
	}	
}
