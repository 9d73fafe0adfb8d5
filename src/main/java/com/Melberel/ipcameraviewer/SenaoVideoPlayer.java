/*
 * Full-screen Android activity that plays one media path passed in the intent extras through a
 * media player instance drawn on a custom surface view. The player reports events and progress
 * through listener callbacks, which wrap them as handler messages 101 and 102 so that handleUpdate
 * runs them on the main thread: it updates the seek bar, the time labels and the loading
 * indicator, and it finishes the activity on end or error. Playback starts only after the layout
 * has been measured (a post from onCreate) and the activity is resumed, and setPlaying also needs
 * the surface to be ready. On a configuration change the player is detached rather than released,
 * and the next instance that obtains a player in restoreState continues with it through
 * prepareMedia(false) without setting a new data source. Touches drive pinch zoom, drag scroll,
 * double-tap reset and a long-press toggle of the control bars.
 */
package com.Melberel.ipcameraviewer;

import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.ipcameraviewer.model.EnViewerUtil;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer;
import com.lorsara.util.mediaplayer3.SenaoMediaPlayerEventListener;
import com.lorsara.util.mediaplayer3.SenaoSurfaceView;

import app.logging.FileLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SenaoVideoPlayer extends BaseActivity implements SenaoMediaPlayerEventListener {
	private SenaoMediaPlayer mediaPlayer = null;
	/**
	 * Last known video size in pixels, refreshed from the preview size for VR types and from the
	 * decoded size otherwise.
	 */
	private int videoWidth = 480, videoHeight = 480;
	private TextView playingTimeText, durationText;
	private SeekBar progressSeekBar;
	private ImageButton playButton;
	/**
	 * All three are in microseconds, as formatTime divides by 1,000,000: present is the play
	 * position, progress the buffered position shown as secondary progress, and duration the total
	 * length.
	 */
	private long duration = 0, progress = 0, present = 0;
	private boolean vrMode = false;
	/**
	 * True between onResume and onPause; several paths start or unpause playback only while this
	 * is set.
	 */
	private boolean resumed = false;
	/**
	 * Set once the post queued in onCreate has run, after the container has been measured.
	 */
	private boolean created = false;
	private boolean buffering = false;
	private int mediaIndex;
	private boolean seekable = false;
	private boolean playing = false;
	private boolean paused = false;
	/**
	 * True while the player must outlive this instance: set in onStop during a configuration
	 * change, or in restoreState when a player was obtained while playing.
	 */
	private boolean retained = false;
	private boolean landscape;
	private boolean hasRemoteIp;
	/**
	 * Cleared by the first touch, so the landscape auto-hide scheduled in onCreate leaves the bars
	 * visible once the user has touched the screen.
	 */
	private boolean autoHideControls=true;
	private String[] mediaPaths = null;
	private String downloadIp = null;
	private String currentPath = null;
	private RelativeLayout topContainer, topBar;
	private LinearLayout bottomBar;
	private SenaoSurfaceView surfaceView;
	private Button backButton, modelButton;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private ProgressBar loadingIndicator;
	/**
	 * The container size stays zero until layout; applyLayoutSize does nothing until both values
	 * are positive.
	 */
	private int screenWidth, screenHeight, containerWidth, containerHeight;
	// message 101: progress update, message 102: player event
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once finishing is set (destroy, a delayed finish, or a state save for a
			// configuration change), queued messages are dropped so no UI work reaches a dying
			// activity.
			if (finishing) return;
			handleUpdate(msg.what, msg.arg1, msg.obj);
			super.handleMessage(msg);
		}
	};
	/**
	 * Set by player events 17 and 16, or from isSurfaceAvailable when continuing a retained
	 * player; setPlaying refuses while it is false.
	 */
	private boolean surfaceReady = false;

	/**
	 * True for a pinch that began while streaming; it blocks dragging until the pinch ends.
	 */
	private boolean scaling = false;
	private int modelIndex = -1;
	private boolean dragging = false;
	/**
	 * Never attached to a view: dispatchTouchEvent calls it directly with a null view. It acts
	 * only while the player is playing and only starts a drag while streaming. A move scrolls by x
	 * - lastX horizontally and lastY - y vertically, so a finger going from (100,200) to (110,190)
	 * passes distances 10 and 10.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		private float lastX, lastY, downX, downY;
		private float downScrollX, downScrollY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (null != mediaPlayer && mediaPlayer.isPlaying()) {
				float x = event.getX(), y = event.getY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (null != mediaPlayer && mediaPlayer.isStreaming()) {
							if (!scaling)
								dragging = true;
							lastX = downX = x;
							lastY = downY = y;

							downScrollX = getScrollXAt(x, y);
							downScrollY = getScrollYAt(downX, downY);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (dragging) {
							// A pinch that starts during a drag ends the drag for the rest of the
							// gesture.
							if (scaling)
								dragging = false;
							else {
								float _x = lastX - x, _y = lastY - y;
								scrollBy(downX, downY, -_x, _y);
							}
						}
						lastX = x;
						lastY = y;
						break;
					case MotionEvent.ACTION_UP:
						getScrollXAt(downX, downY);
						getScrollYAt(downX, downY);
						dragging = false;
						break;
				}
			}
			return true;
		}
	};

	private boolean finishing = false;
	private String tempFilePath = null;
	private boolean surfaceViewed = false;
	/**
	 * On-screen origin of the surface, captured in updateVideoSize; touch coordinates are shifted
	 * by it before they reach the player.
	 */
	private int[] screenLocation = new int[2];
	/**
	 * Static, so the ABI check runs at most once per process.
	 */
	private static String[] cpuAbis;

	private void toggleControls() {
		// The bottom bar's visibility serves as the state for both bars.
		setControlsVisible(bottomBar.getVisibility() != View.VISIBLE);
	}

	private void setControlsVisible(boolean visible) {
		int vis = visible ? View.VISIBLE : View.GONE;
		bottomBar.setVisibility(vis);
		topBar.setVisibility(vis);
	}

	private void updatePlayButton(boolean paused) {
		// Kept so the play button's click can pass it straight to setPlaying: when paused it
		// resumes, otherwise it pauses.
		this.paused = paused;
		playButton.setBackgroundResource(paused ? R.drawable.player_btn_player_play : R.drawable.player_btn_player_pause);
	}

	private void setLoadingVisible(boolean visible) {
		// Looked up on first use and cached.
		if (null == loadingIndicator)
			loadingIndicator = (ProgressBar) findViewById(R.id.progressBar);
		loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns at once if already playing. Otherwise it obtains a player or, when reusing one with
	 * no known buffered position, reads that position from it. prepareMedia(true) then sets the
	 * source and starts. The playing flag is set before setPlaying, because setPlaying refuses
	 * unless playing is true.
	 */
	private boolean startPlayback() {
		if (playing) {
			FileLogger.debug("SenaoVideoPlayer", "resume video playback.");
			return true;
		}

		String error = null;
		FileLogger.verbose("SenaoVideoPlayer", "preparePlayback");
		if (null == mediaPlayer)
			mediaPlayer = SenaoMediaPlayer.getInstance(this, surfaceView, 5);
		else if (progress <= 0)
			progress = mediaPlayer.getPlaybackProgress();
		if (null == mediaPlayer)
			error = "cannot playback without media player.";
		else if (prepareMedia(true)) {
			updateProgress(present, progress);
			setLoadingVisible(true);
			playing = true;
			paused = false;
			if (resumed)
				setPlaying(true);
			return true;
		} else
			error = "init player failed!";

		FileLogger.error("SenaoVideoPlayer", error);
		return false;
	}

	/**
	 * Blocks the calling thread, polling every 100 ms until the player reports it has stopped; an
	 * exception from sleep ends the wait early.
	 */
	private void stopPlayback() {
		if (!playing)
			return;
		playing = false;

		if (null != mediaPlayer) {

			mediaPlayer.stop();
			mediaPlayer.clearScreen();
			while (!mediaPlayer.isStopped())
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			currentPath = null;
			videoWidth = 480;
			videoHeight = 320;
		}
	}

	/**
	 * The first call with a valid size always lays out the surface, using 480x320 when the surface
	 * is not ready yet. After that it resizes only while the surface is ready. For example,
	 * 1920x1080 with a ready surface gives applyLayoutSize(1920, 1080).
	 */
	private void updateVideoSize() {
		if (null == mediaPlayer) return;
		videoWidth = mediaPlayer.isVRType() ? mediaPlayer.getPreviewWidth() : mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.isVRType() ? mediaPlayer.getPreviewHeight() : mediaPlayer.getVideoHeight();
		if ((videoWidth > 0) && (videoHeight > 0)) {
			if (surfaceViewed && !surfaceReady)
				return;
			surfaceViewed = true;
			applyLayoutSize(surfaceReady && videoWidth > 0 ? videoWidth : 480, surfaceReady && videoHeight > 0 ? videoHeight : 320);
			surfaceView.getLocationOnScreen(screenLocation);
		}
	}

	/**
	 * Removes only queued messages with these codes; runnables posted by finishDelayed stay
	 * pending.
	 */
	private void cancelPendingMessages() {
		handler.removeMessages(102);
		handler.removeMessages(101);
	}

	/**
	 * With a remote address, the name is URL-encoded as UTF-8 and appended to base. Because
	 * URLEncoder turns spaces into '+', those are replaced with %20, so base "B" and "a b.mp4"
	 * give "Ba%20b.mp4". It returns null if encoding throws, which prepareMedia rejects.
	 */
	private String buildMediaPath(String base, String media) {
		if (hasRemoteIp) {
			String path = null;
			try {
				path = base + URLEncoder.encode(String.valueOf(media), "UTF-8");
				path = path.replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return path;
		}
		return String.valueOf(media);
	}

	private void finishDelayed(int millis) {
		// Several finishes may be scheduled; the finishing guard lets only the first one stop
		// playback and finish.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (finishing) return;
				FileLogger.debug("SenaoVideoPlayer", "going finish...");
				finishing = true;
				SenaoVideoPlayer.this.stopPlayback();
				SenaoVideoPlayer.this.finish();
			}
		}, millis);
	}

	/**
	 * These getters turn window coordinates into coordinates relative to the surface; without a
	 * player they return a neutral 1 or 0.
	 */
	private float getScaleAt(float x, float y) {
		return null == mediaPlayer ? 1 : mediaPlayer.getScaleX(x - screenLocation[0], y -
				screenLocation[1]);
	}

	private float getScrollXAt(float x, float y) {
		return null == mediaPlayer ? 0 : mediaPlayer.getScrollX(x - screenLocation[0], y -
				screenLocation[1]);
	}

	private float getScrollYAt(float x, float y) {
		return null == mediaPlayer ? 0 : mediaPlayer.getScrollY(x - screenLocation[0], y -
				screenLocation[1]);
	}

	/**
	 * Takes microseconds and truncates to whole seconds: 3,725,000,000 gives 3725 s, which is
	 * "01:02:05", while 65,000,000 gives "01:05", with the hours left out.
	 */
	private String formatTime(long microseconds) {
		int seconds = (int) (microseconds / 1000000);
		int hrs = seconds / 3600;
		int mins = seconds % 3600 / 60;
		seconds %= 60;
		if (hrs > 0)
			return String.format(String.format("%02d:%02d:%02d", hrs, mins, seconds));
		else
			return String.format(String.format("%02d:%02d", mins, seconds));
	}

	private void handlePlayerMessage(int msgId, Object object) {
		// Events are ignored unless playback is active; a connect failure clears playing, so every
		// later event is ignored too.
		if (!playing) return;
		String msg = null;
		boolean finishNow = false;
		switch (msgId) {
			case 6:
				FileLogger.debug("SenaoVideoPlayer", "MSG_PLAY_END");
				finishNow = true;
				break;
			case 7:
				FileLogger.debug("SenaoVideoPlayer", "MSG_PLAY_START");
				setLoadingVisible(false);
				// When the list has a selected path, the activity closes 5 s after playback
				// starts.
				if (PlaybackVideoListActivity.hasSelectedPath()) {
					finishDelayed(5000);
				}
				break;
			case 5:
				FileLogger.debug("SenaoVideoPlayer", "MSG_PLAY_FAIL");
				Toast.makeText(this, "Playback failed.", Toast.LENGTH_SHORT).show();
				setLoadingVisible(false);
				// A failure finishes the activity only when the list has a selected path;
				// otherwise it returns after the toast.
				if (PlaybackVideoListActivity.hasSelectedPath()) {
					finishNow = true;
				} else {
					return;
				}
				break;
			case 13:
				FileLogger.debug("SenaoVideoPlayer", "MSG_PLAY_CONTINUE");
				setLoadingVisible(false);
				return;
			case 9:
				FileLogger.debug("SenaoVideoPlayer", "MSG_CONNECT_FAIL");
				msg = "Cannot connect to media center.";
				finishNow = true;
				playing = false;
				break;
			case 10:
				FileLogger.debug("SenaoVideoPlayer", "MSG_CONNECT_TIMEOUT");
				setLoadingVisible(true);
				return;
			case 11:
				FileLogger.debug("SenaoVideoPlayer", "MSG_RECORD_STOP_STORAGE_FULL");
				msg = "No more space for record.";
				finishNow = true;
				break;
			case 8:
				FileLogger.debug("SenaoVideoPlayer", "MSG_VIDEO_CHANGE");
				// After a size change the surface is laid out again, but decode and preview are
				// enabled only if the surface is ready; otherwise event 17 does it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateVideoSize();
						if (surfaceReady) {
							mediaPlayer.enableDecode(true);
							mediaPlayer.enablePreview(true);
							if (resumed)
								setPlaying(true);
						}
					}
				});
				return;
			case 17:
				FileLogger.debug("SenaoVideoPlayer", "MSG_SURFACE_READY");
				// Set before the runnable runs, so setPlaying inside it passes its surface check.
				surfaceReady = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateVideoSize();
						mediaPlayer.enableDecode(true);
						mediaPlayer.enablePreview(true);
						if (resumed)
							setPlaying(true);
					}
				});
				return;
			case 16:
				FileLogger.debug("SenaoVideoPlayer", "MSG_SURFACE_GONE");
				surfaceReady = false;
				return;
			case 14:
				msg = "OpenGL failed!";
				FileLogger.debug("SenaoVideoPlayer", "MSG_OPENGL_ERROR");
				finishNow = true;
				break;
			default:
				break;
		}
		// Cases that return early skip this tail. A message toast is long when the activity is
		// about to finish, and the finish follows after 1600 ms.
		if (!(null == msg)) {
			Toast.makeText(this, msg, finishNow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
		if (finishNow) {
			finishDelayed(1600);
		}
	}

	private void handleUpdate(int msgId, int playerEvent, Object obj) {
		switch (msgId) {
			case 102:
				handlePlayerMessage(playerEvent, obj);
				break;
			case 101:
				// Payload built by onPlayerProgressUpdate: {present, progress, buffering flag,
				// seekable flag}, with each flag stored as 0 or 1.
				long[] progress = (long[]) obj;
				boolean buffering = progress[2] == 1;
				boolean seekable = progress[3] == 1;
				if (this.buffering != buffering) {
					this.buffering = buffering;
					setLoadingVisible(buffering);
				}
				this.seekable = seekable;
				// A present of -1 marks the second value as the duration rather than a buffered
				// position.
				if (progress[0] == -1) {
					this.duration = progress[1];
					updateProgress(present, this.progress);
				} else {
					// The position shown is capped at the buffered position: {70 s, 60 s, ...}
					// displays 60 s.
					updateProgressTime(progress[0] > progress[1] ? progress[1] : progress[0], progress[1]);
				}
				break;
			default:
				FileLogger.error("SenaoVideoPlayer", "unknown update message: " + msgId + "!");
				break;
		}
	}

	private void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		// Sticky immersive mode hides the navigation and status bars, which reappear only briefly
		// after a swipe from an edge.
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 * Runs from onResume each time setPlaying fails and from the retained path, so listeners may
	 * be set more than once. The seek bar works in whole seconds of duration.
	 */
	private void initViews() {
		playButton = (ImageButton) findViewById(R.id.ibtn_player_control_play);
		playingTimeText = (TextView) findViewById(R.id.tv_player_playing_time);
		durationText = (TextView) findViewById(R.id.tv_player_playering_duration);
		progressSeekBar = (SeekBar) findViewById(R.id.sp_player_playprogress);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SenaoVideoPlayer.this.setPlaying(paused);
			}
		});
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int startProgress = -1;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				startProgress = seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When seeking isn't allowed, the bar snaps back, which makes progress equal
				// startProgress so no seek is made.
				if (!seekable) {
					seekBar.setProgress(startProgress);
				}
				int progress = seekBar.getProgress();
				if (startProgress != progress) {
					int max = seekBar.getMax();
					if (progress > max)
						progress = max;
					else if (progress < 0)
						progress = 0;
					// Scales the bar position to microseconds: 30 of max 120 with a duration of
					// 120,000,000 gives 30,000,000. A rejected seek restores the bar.
					long _progress = (long) (((double) progress / (double) max) * duration);
					if (!mediaPlayer.seekTo(_progress)) {
						seekBar.setProgress(startProgress);
					}
				}
			}
		});
		// A local path (no download address) gets the offline drawable and no loading indicator.
		if (!hasRemoteIp) {
			progressSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_img_offline));
			setLoadingVisible(false);
		}
	}

	/**
	 * Needs a player and a positive duration, and returns false otherwise. It sets the bar's
	 * maximum, progress and secondary progress in whole seconds.
	 */
	private boolean updateProgress(long present, long progress) {
		if (null == mediaPlayer) {
			FileLogger.error("SenaoVideoPlayer", "ERROR: cannot init progress!");
			return false;
		}
		if (duration > 0) {
			durationText.setText(formatTime(duration));
			progressSeekBar.setMax((int) (duration / 1000000));
			if (this.present >= 0) progressSeekBar.setProgress((int) (this.present / 1000000));
			if (this.progress >= 0) progressSeekBar.setSecondaryProgress((int) (this.progress / 1000000));
		} else
			return false;
		return true;
	}

	private void initGestures() {
		gestureDetector = new GestureDetector(this, new GestureListener());
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			resetZoom(e.getX(), e.getY());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (landscape) {
				toggleControls();
			}
		}
	};

	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		/**
		 * scale is read from the player when the pinch begins. Because onScale returns false,
		 * getScaleFactor keeps measuring from that start, so start scale 1.5 with fingers spread
		 * twice as far gives 3.0.
		 */
		float scale = 1f, focusX, focusY, startScrollX, startScrollY;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (scaling) {
				float scale = this.scale * detector.getScaleFactor();
				updateZoom(scale, detector.getFocusX(), detector.getFocusY());
			}
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Pinch zoom begins only on a streaming player.
			if (!(null == mediaPlayer) && mediaPlayer.isStreaming()) {
				scaling = true;
				focusX = detector.getFocusX();
				focusY = detector.getFocusY();
				scale = getScaleAt(focusX, focusY);
				startScrollX = getScrollXAt(focusX, focusY);
				startScrollY = getScrollYAt(focusX, focusY);
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (scaling) {
				getScaleAt(focusX, focusY);
				getScrollXAt(focusX, focusY);
				getScrollXAt(focusX, focusY);
				scaling = false;
			}
		}
	}

	// Fits the surface into the container while keeping the video's aspect ratio.
	private void applyLayoutSize(int width, int height) {
		// Compares cross products instead of ratios to avoid division: a 1080x1920 container with
		// 1920x1080 video gives 1,166,400 against 3,686,400, so the width stays 1080 and the
		// height becomes 1,166,400 / 1920 = 607.
		if (containerWidth > 0 && containerHeight > 0) {
			int layoutWidth = containerWidth, layoutHeight = containerHeight;
			float containerWidthByHeight = containerWidth * height;
			float containerHeightByWidth = containerHeight * width;
			if (containerWidthByHeight > containerHeightByWidth) {
				layoutWidth = (int) (containerHeightByWidth / height);
			} else {
				layoutHeight = (int) (containerWidthByHeight / width);
			}

			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			// Unchanged layout params would not trigger a new layout, so the player is told to
			// resize its surface directly.
			if (lp.width == layoutWidth && lp.height == layoutHeight) {
				FileLogger.debug("SenaoVideoPlayer", "screen size unchanged: " + layoutWidth + "x" + layoutHeight);
				mediaPlayer.resizeSurface(layoutWidth, layoutHeight);
			} else {
				lp.width = layoutWidth;
				lp.height = layoutHeight;
				surfaceView.setLayoutParams(lp);
				surfaceView.invalidate();
				topContainer.invalidate();
				getWindow().getDecorView().invalidate();
			}
			if (landscape) {
				hideSystemUi();
			}
		}
	}

	/**
	 * true resumes and false pauses. It returns false when there is no player, playback is
	 * inactive, the views are not set up or the surface is not ready; onResume treats false as the
	 * cue to set up views and start playback. The button changes only when the pause call
	 * succeeds.
	 */
	private boolean setPlaying(boolean playing) {
		if ((null == mediaPlayer) || !this.playing)
			return false;
		if (null == playButton)
			return false;
		if (!surfaceReady)
			return false;
		if (playing) {
			if (mediaPlayer.pause(false)) {
				updatePlayButton(false);
			}
		} else {
			if (mediaPlayer.pause(true)) {
				updatePlayButton(true);
			}
		}

		return true;
	}

	/**
	 * With init true it clears queued messages, sets the data source and configures and starts the
	 * player. With init false it adopts a retained player: it takes the size from the player
	 * (keeping the old values when the player reports zero), registers the listener again, reads
	 * the surface state and rebuilds the path without setting a source.
	 */
	private boolean prepareMedia(boolean init) {
		if (init) cancelPendingMessages();
		else {
			int w = mediaPlayer.isVRType() ? mediaPlayer.getPreviewWidth() : mediaPlayer.getVideoWidth();
			if (w > 0) {
				videoWidth = w;
			} else {
				w = videoWidth;
			}
			int h = mediaPlayer.isVRType() ? mediaPlayer.getPreviewHeight() : mediaPlayer.getVideoHeight();
			if (h != 0) {
				videoHeight = h;
			}
			mediaPlayer.setSenaoMediaPlayEventListener(this);
			surfaceReady = mediaPlayer.isSurfaceAvailable();
			currentPath = buildMediaPath(downloadIp, mediaPaths[mediaIndex]);
			FileLogger.error("SenaoVideoPlayer", "playback continues for [" + mediaIndex + "]" + currentPath + " (" + w + "x" + h + ")");
		}
		if (mediaIndex < 0 || mediaPaths[mediaIndex] == null) {
			FileLogger.error("SenaoVideoPlayer", "ERROR illegal path for playback!");
			return false;
		} else if (!init) return true;

		SenaoMediaPlayer.setDebug(false, false);
		currentPath = buildMediaPath(downloadIp, mediaPaths[mediaIndex]);
		if (null == currentPath) {
			FileLogger.error("SenaoVideoPlayer", "ERROR illegal format of path for playback!");
			return false;
		}
		FileLogger.error("SenaoVideoPlayer", "playback for [" + mediaIndex + "]" + currentPath);

		// Measures the container here if the onCreate post has not measured it yet.
		if (containerWidth <= 0 || containerHeight <= 0) {
			containerWidth = topContainer.getMeasuredWidth();
			containerHeight = topContainer.getMeasuredHeight();
		}
		// The player is set up first, then started and paused at once, and unpaused only if the
		// activity is already resumed.
		mediaPlayer.prepare(true);
		mediaPlayer.setEnablePlayback();
		mediaPlayer.setSenaoMediaPlayEventListener(this);
		mediaPlayer.setDataSource(currentPath, 0, 0);
		if (vrMode) {
			mediaPlayer.enableFisheyeModel(true);
			// VR mode turns on the fisheye model with a 1920x1080 preview screen.
			mediaPlayer.setPreviewScreen(1920, 1080);
		} else {
			mediaPlayer.enableFisheyeModel(false);
		}
		mediaPlayer.setHwdecTimeouts(40000L, 40000L);
		mediaPlayer.setEnableAudio(true);
		mediaPlayer.start();
		mediaPlayer.pause(true);
		if (resumed)
			mediaPlayer.pause(false);
		return true;
	}

	/**
	 * When not retained, the instance is released. When retained, it is left paused with decode
	 * and preview off and with no listener or view, for the next activity instance to take over.
	 * playing stays true when retained, so the saved isPlaying flag lets restoreState continue.
	 */
	private void releasePlayer() {
		if (null != mediaPlayer) {
			if (!retained)
				SenaoMediaPlayer.releaseInstance(mediaPlayer);
			else {
				mediaPlayer.pause(true);
				mediaPlayer.enablePreview(false);
				mediaPlayer.enableDecode(false);
				mediaPlayer.setSenaoMediaPlayEventListener(null);
				mediaPlayer.setView(this, null);
			}
			mediaPlayer = null;
		}
		if (surfaceView != null)
			surfaceView.release();
		if (null != tempFilePath) {
			File tempVideo = new File(tempFilePath);
			if (tempVideo.exists())
				tempVideo.delete();
			tempFilePath = null;
		}
		if (!retained) playing = false;
	}

	private void resetZoom(float x, float y) {
		// Ends any pinch or drag and sets the player's scope back to 0,0,1,1.
		scaling = false;
		dragging = false;
		if (!(null == mediaPlayer))
			mediaPlayer.setupScope(0, 0, 1, 1);
	}

	/**
	 * Restores positions and indices, then asks for a player; retained becomes true only when one
	 * is returned and playback was active when the state was saved.
	 */
	private void restoreState(Bundle savedInstanceState) {
		FileLogger.debug("SenaoVideoPlayer", "restore instance state");
		present = savedInstanceState.getLong("present");
		progress = savedInstanceState.getLong("progress");
		duration = savedInstanceState.getLong("duration");
		mediaIndex = savedInstanceState.getInt("mediaIndex");
		modelIndex = savedInstanceState.getInt("modelIndex");
		playing = savedInstanceState.getBoolean("isPlaying");
		mediaPlayer = SenaoMediaPlayer.getInstance(this, surfaceView, 5, false);
		retained = !(null == mediaPlayer) && playing;
		EnViewerUtil.initAppLanguage(getApplicationContext());
	}

	/**
	 * Focus points are shifted to surface coordinates before they reach the player.
	 */
	private void updateZoom(float scale, float focusX, float focusY) {
		if (null == mediaPlayer) return;
		mediaPlayer.updateScope(focusX - screenLocation[0], focusY - screenLocation[1],
				scale, scale);
	}

	private void scrollBy(float focusX, float focusY, float distanceX, float distanceY) {
		if (null == mediaPlayer) return;
		mediaPlayer.scroll(focusX - screenLocation[0], focusY - screenLocation[1], distanceX,
				distanceY);
	}

	/**
	 * Both values are in microseconds. The label changes only when the position changes, and each
	 * bar value is written only while it is within the duration.
	 */
	private boolean updateProgressTime(final long present, final long progress) {
		if (this.present != present) {
			this.present = present;
			playingTimeText.setText(formatTime(present));
		}
		if (duration >= this.present) {
			progressSeekBar.setProgress((int) (present / 1000000));
		}
		if (this.progress != progress) {
			this.progress = progress;
		}
		if (duration >= this.progress)
			progressSeekBar.setSecondaryProgress((int) (progress / 1000000));
		return true;
	}

	/**
	 * Every touch goes to both detectors and to the touch listener before normal dispatch, so
	 * gestures work over the control bars as well.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		if (autoHideControls) autoHideControls=false;
		scaleDetector.onTouchEvent(motionEvent);
		gestureDetector.onTouchEvent(motionEvent);
		touchListener.onTouch(null, motionEvent);
		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	public void onBackPressed() {
		// Clears the list's selected path, then finishes after 200 ms through the same guarded
		// path as other finishes.
		PlaybackVideoListActivity.clearSelectedPath();
		finishDelayed(200);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The orientation is taken from the display size, and landscape selects the full-screen
		// layout variant.
		Display d = getWindowManager().getDefaultDisplay(); // init Display

		Point screenSize = new Point();
		d.getSize(screenSize);
		screenWidth = screenSize.x;
		screenHeight = screenSize.y;

		landscape = screenWidth > screenHeight;
		int layout;
		if (landscape) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			hideSystemUi();
			layout = R.layout.playback_videoview_l;
		} else {
			layout = R.layout.playback_videoview;
		}
		setContentView(layout);
		topContainer = (RelativeLayout) findViewById(R.id.player_top);
		topBar = (RelativeLayout) findViewById(R.id.player_topbar);
		surfaceView = (SenaoSurfaceView) findViewById(R.id.imageViewZoom);
		bottomBar = (LinearLayout) findViewById(R.id.ll_player_bottombar);

		Bundle extras = getIntent().getExtras();
		// Expects the intent to carry extras with a "path"; that single path becomes media index
		// 0.
		String path = extras.getString("path");
		vrMode = extras.getBoolean("vrmode", false);
		mediaIndex = 0;
		hasRemoteIp = true;
		mediaPaths = new String[]{path};
		backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		modelButton = (Button) findViewById(R.id.buttonModel);
		modelButton.setVisibility(View.GONE);
		surfaceView.setFocusable(true);
		surfaceView.setVisibility(View.VISIBLE);
		downloadIp = extras.getString("downloadIP", null);
		// A missing or empty download address makes the path be used as given.
		if (downloadIp == null || (downloadIp != null && downloadIp.isEmpty()))
			hasRemoteIp = false;
		if (mediaPaths == null || mediaPaths.length == 0) {
			mediaIndex = -1;
		} else if (mediaIndex >= mediaPaths.length) {
			mediaIndex = 0;
		}

		initGestures();

		setLoadingVisible(true);
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
		if (landscape) {
			// In landscape the bars hide after 1.5 s unless the user has touched the screen by
			// then.
			topBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (autoHideControls) {
						setControlsVisible(false);
					}
				}
			}, 1500);
		}

		// Posted so it runs after layout, when the container's measured size is valid.
		topContainer.post(new Runnable() {
			@Override
			public void run() {
				if (cpuAbis == null) {
					cpuAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
					boolean arm = false;
					for (String abi : cpuAbis)
						if (arm = abi.toLowerCase().startsWith("arm")) break;
					// The ABI check only writes to the log; playback continues either way.
					if (!arm) FileLogger.error("SenaoVideoPlayer", "NO ARM support in this device!");
				}
				containerWidth = topContainer.getMeasuredWidth();
				containerHeight = topContainer.getMeasuredHeight();
				if (retained) {
					// continue with the player kept over the configuration change
					prepareMedia(false);
					initViews();
					updateProgress(present, progress);
					setLoadingVisible(!mediaPlayer.isStreaming());
					// When not yet resumed, onResume (with created now true) finishes re-enabling
					// the retained player.
					if (resumed) {
						updateVideoSize();
						mediaPlayer.enableDecode(true);
						mediaPlayer.enablePreview(true);
						setPlaying(true);
						retained = false;
					}
				} else {
					if (mediaPlayer == null)
						mediaPlayer = SenaoMediaPlayer.getInstance(SenaoVideoPlayer.this, surfaceView, 5);
					updateVideoSize();
					// If the activity is not resumed yet, onResume starts playback later because
					// created is true by then.
					if (resumed)
						startPlayback();
				}
				created = true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Set before the release so handler messages and delayed finishes are ignored from here
		// on.
		finishing = true;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
		// Skipped once finishing is set, for example after a state save for a configuration
		// change.
		if (!finishing)
			setPlaying(false);
	}

	@Override
	public void onPlayerEventReceived(int msgId, String msg, SenaoMediaPlayer player) {
		// Events from any other player instance are dropped; the rest go to the main-thread
		// handler as message 102.
		if (player != mediaPlayer) return;
		Message message = new Message();
		message.what = 102;
		message.arg1 = msgId;
		message.obj = msg;
		handler.sendMessage(message);
	}

	@Override
	public void onPlayerProgressUpdate(long present, long progress, boolean buffering, boolean seekable, SenaoMediaPlayer player) {
		if (player != mediaPlayer) return;
		// Flags are packed as 0 or 1 into the long array that handleUpdate unpacks.
		long[] progressInfo = new long[]{present, progress, buffering ? 1 : 0, seekable ? 1 : 0};
		Message message = new Message();
		message.what = 101;
		message.obj = progressInfo;
		handler.sendMessage(message);
	}

	@Override
	public void onPlayerRecordingFinished(Uri uri) {
	}

	@Override
	public void onPlayerScreenMask(boolean mask) {
	}

	@Override
	public void onPlayerSnapshotFinished(Uri uri) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// A retained player that the onCreate post has not yet handled is left to that post. A
		// retained player already handled re-enables output here.
		if (created || !retained) {

			if (retained) {
				retained = false;
				updateVideoSize();
				mediaPlayer.enableDecode(true);
				mediaPlayer.enablePreview(true);
			}
			// setPlaying fails until playback has started, so views are set up and playback starts
			// here once created; before that, the post starts it because resumed is now true.
			if (!setPlaying(true)) {
				initViews();
				if (created)
					startPlayback();
			}
		}
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// When the state is saved for a configuration change, queued handler messages and
		// pending delayed finishes are ignored, and onPause no longer pauses.
		if (isChangingConfigurations())
			finishing = true;
		FileLogger.debug("SenaoVideoPlayer", "save instance state.");
		super.onSaveInstanceState(savedInstanceState);
		// Positions are saved in microseconds; isPlaying decides in restoreState whether the
		// player is continued.
		savedInstanceState.putLong("duration", duration);
		savedInstanceState.putLong("progress", progress);
		savedInstanceState.putLong("present", present);
		savedInstanceState.putInt("modelIndex", modelIndex);
		savedInstanceState.putInt("mediaIndex", mediaIndex);
		savedInstanceState.putBoolean("isPlaying", playing);
	}

	@Override
	public void onStop() {
		super.onStop();
		// During a configuration change the player is marked retained so releasePlayer detaches it
		// instead of releasing it; on other stops it stays untouched unless finishing.
		if (isChangingConfigurations())
			retained = true;
		if (retained || finishing) {
			releasePlayer();
		}
		// Queued messages are cleared on every stop.
		cancelPendingMessages();
	}
}
