/*
 * A compound layout that inflates live_view0 into itself and switches between a single-view area
 * and a multi-view grid, each with its own progress area. It listens to the embedded IndexBarView
 * and passes an index on to a PageChangeListener only when it differs from the last one stored.
 * Callers get the single-view widgets through getters and switch modes with setSingleMode.
 */
package com.Melberel.ipcameraviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Melberel.ipcameraviewer.R;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

public final class MultiLiveView0 extends LinearLayout implements IndexBarView.IndexBarListener
{
	/**
	 * Callback for a change of page index coming from the index bar.
	 */
	public interface PageChangeListener {
		void onPageChanged(int pageIndex);
	}
	
	private static final boolean DBG = ViewerConfig.debug;
	private PageChangeListener listener;
	/**
	 * Mirrors the index bar's selection. It is read from the bar once inflation is done.
	 */
	private int selectIndex = -1;
	private ImageView singleImageView = null;
	private TextView statusTextViewSingle = null;

	private ProgressBar singleProgressBar = null;
	private IndexBarView indexBar;
	private LinearLayout singleScreenLinearLayout = null;
	private LinearLayout multiLayout = null;
	private LinearLayout singleProgressLayout = null;
	private LinearLayout multiProgressLayout = null;

	private LayoutInflater a;
	
	public MultiLiveView0(Context c, AttributeSet attrs)
	{
		super(c, attrs);
		this.init(c);
	}

	private void init(Context c)
	{
		a = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with this view as parent, so its views become children here.
		// Every findViewById below depends on this step coming first.
		a.inflate(R.layout.live_view0, this);
		indexBar = (IndexBarView) findViewById(R.id.IndexBarView);
		// The listener is registered before the current index is copied, so later bar selections
		// reach onIndexSelected.
		indexBar.setIndexBarEventListener(this);
		selectIndex = indexBar.getSelectIndex();
		
		singleImageView = (ImageView) findViewById(R.id.imageViewZoom);
		ImageView imageView_1 = (ImageView) findViewById(R.id.ImageView_1);
		ImageView imageView_2 = (ImageView) findViewById(R.id.ImageView_2);
		ImageView imageView_3 = (ImageView) findViewById(R.id.ImageView_3);
		ImageView imageView_4 = (ImageView) findViewById(R.id.ImageView_4);
		
		this.statusTextViewSingle = (TextView) findViewById(R.id.textViewSingleInfo);
		TextView statusTextView_1 = (TextView) findViewById(R.id.TextView_status_01);
		TextView statusTextView_2 = (TextView) findViewById(R.id.TextView_status_02);
		TextView statusTextView_3 = (TextView) findViewById(R.id.TextView_status_03);
		TextView TitleTextView = (TextView) findViewById(R.id.TextView_Title);
		
		singleProgressBar = (ProgressBar)findViewById(R.id.progressBarSingle);
		ProgressBar progressBar_1 = (ProgressBar)findViewById(R.id.progressBar_1);
		ProgressBar progressBar_2 = (ProgressBar)findViewById(R.id.progressBar_2);
		ProgressBar progressBar_3 = (ProgressBar)findViewById(R.id.progressBar_3);
		ProgressBar progressBar_4 = (ProgressBar)findViewById(R.id.progressBar_4);
		
		this.singleScreenLinearLayout =  (LinearLayout) findViewById(R.id.linearLayout_single);
		this.multiLayout = (LinearLayout) findViewById(R.id.linearLayout_multi);
		LinearLayout screenLinearLayout_1 = (LinearLayout) findViewById(R.id.linearLayout_screen_1);
		LinearLayout screenLinearLayout_2 = (LinearLayout) findViewById(R.id.linearLayout_screen_2);
		LinearLayout screenLinearLayout_3 = (LinearLayout) findViewById(R.id.linearLayout_screen_3);
		LinearLayout screenLinearLayout_4 = (LinearLayout) findViewById(R.id.linearLayout_screen_4);
		
		LinearLayout Progress6LinearLayout_1 = (LinearLayout) findViewById(R.id.linearLayout_progress_1);
		LinearLayout Progress6LinearLayout_2 = (LinearLayout) findViewById(R.id.linearLayout_progress_2);
		LinearLayout Progress6LinearLayout_3 = (LinearLayout) findViewById(R.id.linearLayout_progress_3);
		LinearLayout Progress6LinearLayout_4 = (LinearLayout) findViewById(R.id.linearLayout_progress_4);
		
		this.singleProgressLayout  = (LinearLayout) findViewById(R.id.linearLayout_single_progress);
		this.multiProgressLayout = (LinearLayout) findViewById(R.id.lonearLayout_multi_progress);
		
		LinearLayout fakeLinearLayout = (LinearLayout) this.findViewById(R.id.linearLayout_block_single);
		
		TextView infoTxtView = (TextView) this.findViewById(R.id.cam_stream_info_textview);
		TextView relayTxtView = (TextView) this.findViewById(R.id.relay_time);
		TextView infoMultiTxtView = (TextView) this.findViewById(R.id.cam_stream_info_multi_textview);
		}
	
	private void setMultiVisible(boolean visible)
	{
		// GONE, rather than INVISIBLE, takes the hidden mode out of the layout, so the visible
		// mode gets the space.
		int multiVisible = visible ? VISIBLE : GONE;
		multiLayout.setVisibility(multiVisible);
		multiProgressLayout.setVisibility(multiVisible);
	}
	
	private void setSingleVisible(boolean visible)
	{
		int singleVisible = visible?VISIBLE:GONE;
		singleProgressLayout.setVisibility(singleVisible);
		singleScreenLinearLayout.setVisibility(singleVisible);
	}
	
	@Override
	public void onIndexSelected(int i)
	{
		// Selecting the current index again does nothing, so onPageChanged fires only on a real
		// change.
		if(this.selectIndex == i) return;
		this.selectIndex = i;
		// The listener is optional, and selection is still tracked without one.
		if (this.listener != null) {
			this.listener.onPageChanged(i);
		}
	}
	
	public void setPageChangeListener(PageChangeListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Delegates to the index bar, which holds the page count.
	 */
	public int getPageCount()
	{
		return indexBar.getPageCount();
	}

	public ImageView getSingleImageView()
	{
		return singleImageView;
	}

	public ProgressBar getSingleProgressBar()
	{
		return singleProgressBar;
	}
	
	/**
	 * Looked up on each call instead of being kept in a field.
	 */
	public LinearLayout getSingleScreenCell()
	{
		return (LinearLayout) findViewById(R.id.linearLayout_screen_single);
	}

	public LinearLayout getSingleScreenLinearLayout()
	{
		return singleScreenLinearLayout;
	}

	public TextView getStatusTextViewSingle()
	{
		return statusTextViewSingle;
	}
	
	public void setIndexBarSel(int i)
	{
		// The index is stored before the bar is updated, so if the bar later reports the same
		// index, onIndexSelected ignores it and no onPageChanged is raised.
		this.selectIndex = i;
		indexBar.setSelectIndex(i);
	}
	
	public void setPageCount(int count)
	{
		indexBar.setPageCount(count);
	}

	public void setSingleMode(boolean mode)
	{
		// Exactly one of the two modes is visible after either branch.
		if(mode)
		{
			setSingleVisible(true);
			setMultiVisible(false);
		}
		else
		{
			setSingleVisible(false);
			setMultiVisible(true);
		}
	}
}
