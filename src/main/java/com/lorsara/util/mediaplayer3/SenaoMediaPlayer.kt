package com.lorsara.util.mediaplayer3

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.util.Log
import android.util.SparseArray
import android.view.Surface
import android.view.View
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock

/**
 * An SenaoMediaPlayer can be used to control playback of an audio/video
 * resource.
 */
class SenaoMediaPlayer
/**
 * Built only through the private constructor called from getInstance, which keys each player by
 * mArrayId. The init block attaches the view first and then creates the native player. The class
 * is also the renderer's event callback and player handler, so the renderer reaches it through the
 * overridden on* methods and properties.
 */
private constructor(private val mContext: Context, view: SenaoView?, internal val mArrayId: Int) : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {

    /**
     * Keep player status or error statuses
     */
    internal var _isPlaying: Boolean = false
    // Gates drawing of decoded frames: on the hardware path it is the render flag passed to
    // releaseOutputBuffer, and on the software path onImageUpdate stops before renderYUVImage when
    // it is off. Frames are still counted while it is off.
    var isPreviewOn: Boolean = false
        private set
    // Mirrors the last value passed to nativeEnableDecode. While it is false the timeout checker,
    // rather than the frame callbacks, reports stream start and continue.
    var isDecoderOn: Boolean = false
        private set
    // True only while release() runs. trigger, the frame and audio callbacks, and the public
    // scroll and scope calls return early while it is set.
    private var isReleasing = false
    // True only inside start() while the threads are being created. The video and audio threads,
    // and stop(), sleep until it clears so they never see a half-started player.
    private var isStarting = false
    // Becomes true once the listener has been told to remove the screen mask. setView replays the
    // current mask state to the listener, and prepare resets it so each stream starts masked.
    private var unmasked: Boolean = false

    /**
     * Keep track of player characteristics
     */
    var screenWidth: Int = 0
        private set
    var screenHeight: Int = 0
        private set
    // Preview size reported in MSG_VIDEO_CHANGE for non-plain GL types. It defaults to 800x600,
    // can be changed by setPreviewScreen, and is reset by prepare.
    var previewWidth: Int = DEFAULT_SCREEN_WIDTH
        private set
    var previewHeight: Int = DEFAULT_SCREEN_HEIGHT
        private set

    // interBytes and interFrames count per checker tick and are zeroed after each MSG_FRAME_STAT.
    // totalBytes and frameNumber accumulate from prepare or start onward.
    private var interBytes: Long = 0
    private var interFrames: Long = 0
    private var totalBytes: Long = 0
    // Number of frames that entered renderHwFrame. It is logged at stop together with inFail
    // (input-side drops) and outFail (output polls that returned nothing before any buffer was
    // released).
    private var totalGot: Long = 0
    private var frameNumber: Long = 0
    // Counts every received video frame, including those dropped before the hardware codec is
    // ready or while preview is off. onRendererDrawn compares it with ENOUGH_FRAME_FEED.
    override fun getFrameNumber() = frameNumber
    private var startTime: Long = 0
    private var inFail: Long = 0
    private var outFail: Long = 0

    // Display contract a player draws into: controller supplies the renderer and init hook, view
    // gives size and a thread to post tasks to, and hasSoftDecoders decides whether video stays
    // enabled when hardware decoding is not taken.
    interface SenaoView {
        val controller: SenaoViewControl
        val view: View
        fun hasSoftDecoders(): Boolean
        fun release()
    }

    // audioBuffSize is the AudioTrack minimum buffer size chosen in onSetAudioFormat.
    // audioUnitSize stays 0 after a format change until the first write records the unit size that
    // live audio config and resumeLiveShow compare against.
    private var audioBuffSize = 0
    private var audioUnitSize = 0
    // Holds the renderer's cached bitmap and its frame number while setView swaps views, so the
    // frame can be handed to the next renderer.
    private var cachedFrame: Bitmap? = null
    private var cachedFrameNumber: Long = 0

    // Daemon timer and task created by startTimeoutCheck and cancelled together by
    // stopTimeoutCheck.
    private var connectChecker: MyTimerTask? = null
    private var connectTimer: Timer? = null
    // Number of timeout steps after which MSG_CONNECT_FAIL replaces MSG_CONNECT_TIMEOUT.
    // setConnectTimeoutLevel keeps it at 3 or more.
    private var connectTimeoutLevel = 5
    // deinitDecoderTask is the thread that stops and releases the codec. deinitDecoderTimer is its
    // 2500 ms watchdog; while both it and mediaCodec are non-null, deinitHwCodec keeps waiting.
    private var deinitDecoderTask: Thread? = null
    private var deinitDecoderTimer: Timer? = null
    // Connection wait limits in seconds, indexed by m_nCheckConnectIndex. MyTimerTask multiplies
    // the value by 1000 and extends the table by 60 s per step past its end.
    private val m_nCheckConnectTimeout = intArrayOf(6, 9, 12, 15, 24, 30, 45, 60)
    // Guards creation, writes and closing of m_AudioTrack. Callers poll tryLock every 100 ms so
    // that a stop or release can make them give up instead of blocking forever.
    private val m_lockAudioDevice = ReentrantLock()
    // Set by parseNALUExtras when the parameter-set start codes come doubled. renderHwFrame then
    // searches four start codes instead of two to find where frame data begins.
    private var doubleNalu: Boolean = false
    private var fParams: FisheyeParams? = null
    // Raised by renderHwFrame on the first key frame after the codec keyed state was cleared.
    // onRendererDrawn consumes it to send MSG_FRAME_KEY1ST and unmask the screen.
    private var frame1stkey: Boolean = false

    // Null means the plain planar model. The glType and glModel getters fall back to PLAIN and
    // PLANAR, and switchGLType refuses to act without it.
    override var glParams: GLParams? = null
        private set
    // Timeouts in microseconds for dequeueInputBuffer: 100 ms for key frames and 50 ms for other
    // frames. setHwdecTimeouts clamps them and prepare restores these defaults.
    private var hwdecKeyTimeout = 100000L
    private var hwdecTimeout = 50000L
    // Set by stop2Release before release. getInstance and start treat a player marked this way
    // like a released one.
    private var is2Release: Boolean = false
    // Enables frame caching. While it is false, getCachedFrame returns null and
    // getCachedFrameNumber returns -1.
    override var isCacheFrameRequired: Boolean = false
        private set
    var isFailed: Boolean = false
        private set
    // True only between a successful codec start in initHwCodec and the next deinit. renderHwFrame
    // and onImageUpdate use it to choose between the hardware and software paths.
    private var isHwReady: Boolean = false
    // Records whether prepare asked for hardware decoding. onSetupHwAccel clears it when it falls
    // back to software, and a change in this value makes prepare clear the renderer textures.
    private var isHwRequesting: Boolean = false
    var isPaused: Boolean = false
        private set
    var isRecording: Boolean = false
        private set
    private var isStarted: Boolean = false
    private var isStopping: Boolean = false
    // True while frames or audio are arriving. The timeout checker clears it on each timeout, and
    // prepareRenderer uses it to choose between a native codec request and a local one.
    internal var isStreamingOn = false
    // Tracks the renderer surface through onSurfaceAvailable and onSurfaceDestroyed. initHwCodec
    // waits while it is false, and the checker uses it to detect a missing texture.
    private var isSurfaceAvailable: Boolean = false
    // Chroma layout reported through checkMediaDecoder: isUVMixed means interleaved chroma, and
    // isU1stUV means U comes before V.
    override var isU1stUV = false
        private set
    override var isUVMixed = false
        private set
    // Live frame rate and bit rate. enableLiveShow and resumeLiveShow set them, and startLiveShow
    // refuses to start video while either is not positive.
    private var liveBps = 0
    private var liveFps = 0
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    // Local cache target used only by the cache branch of setDataSource. localCacheSize is set by
    // setEnablePlayback and reset by prepare.
    internal var localCachePath:String? = null
    internal var localCacheSize: Long = 0
    internal var localDownloaded = false
    internal var localDownloader: DownloadTask? = null

    // Path passed to setDataSource. start() dereferences it, so setDataSource must be called
    // before start.
    internal var m_DataSourcePath: String? = null
    // Worker threads created by start(). stop() waits for them or interrupts them, then nulls all
    // of them.
    private var m_ReadFileThread: Thread? = null
    private var m_RedrawThread: Thread? = null
    private var m_RenderAudioThread: Thread? = null
    private var m_RenderVideoThread: Thread? = null

    private var m_AudioTrack: AudioTrack? = null
    private var m_BuildInPlayer: MediaPlayer? = null
    private var m_bEnableRedraw = false
    // Cleared by the audio thread when it exits. stop() keeps waiting on the audio thread only
    // while this stays true.
    private var m_bIsAudioStarted = false
    private var m_bIsEnableAudioDecode = false
    // The video and audio threads sleep while the read thread is alive and this flag is still
    // false. start() resets it before launching the read thread.
    internal var m_bIsReadStarted = false
    private var m_bIsVideoStarted = false

    // Ensures MSG_PLAY_START is sent once per start. stop() resets it, and later arrivals send
    // MSG_PLAY_CONTINUE only after a timeout raised the index.
    private var m_bNotifyStarted = false
    private var m_lBeginRecTime: Long = 0
    // Current timeout step. Any arriving frame or audio chunk resets it to 0, and timeoutIndex
    // exposes it as -1 while not playing.
    internal var m_nCheckConnectIndex = 0
    private var m_nLastCheckConnectTime: Long = 0

    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null

    private var m_strVideoPath: String? = null
    // Non-null while a snapshot is pending, which allows one snapshot at a time.
    // onRendererCaptured uses it to tell a snapshot capture from a frame-cache capture.
    private var m_targetSnapshot: String? = null

    // Checked after nativeCreatePlayer; zero is logged as a failed creation.
    private var mNativeContext: Long = 0
    // Timestamp in ms set by setDataSource. streamTag exposes it only while playing, so callers
    // can tell one stream from the next.
    private var mStreamTag: Long = -1
    private val g_bTest: Boolean = true
    // Ratio of luma width to chroma width, 2 by default. The codec output chroma size is the luma
    // size divided by it, and setView resets it.
    private var yuvRate = 2.0f
    // Events raised while no listener is attached. Only the codes are kept; cleanQueuedEvents
    // later delivers them with a fixed text.
    private val mQueuedEvents = ArrayList<Int>()

    private var mRenderer: SenaoRenderer? = null

    private var mediaBufferInfo: MediaCodec.BufferInfo? = null

    private var mediaCodec: MediaCodec? = null

    private var mediaCodecInfo: MediaCodecInfo? = null

    private var mediaFormat: MediaFormat? = null

    private var mediaMime: String? = null

    // Renderer scope saved when a view is detached. checkRendererReady applies it to the next
    // renderer once that renderer is ready, then clears it.
    private var oldScope: SenaoGLProgram.Scope? = null

    // onAudioLive and onVideoLive decide whether audio chunks and drawn frames are forwarded to
    // the live handler.
    private var onAudioLive = false
    private var onVideoLive = false

    // Luma and chroma sizes of the codec output, taken from the output format. deinitHwData zeroes
    // them.
    private var outYH: Int = 0
    private var outYW: Int = 0
    private var outUVH: Int = 0
    private var outUVW: Int = 0

    private var outputFormat: MediaFormat? = null

    // Bytes per pixel of the software pixel format, set on fallback to software. isPixelFramed is
    // true only when it is positive.
    private var pixelFactor: Int = 0

    // Set at the end of release(). getInstance waits for it before letting a replacement instance
    // use the same id.
    private var released = false

    // Only one renderer timer exists at a time. rendererTaskName labels it for logging.
    private var rendererTaskName:String? = null
    private var rendererTimer: Timer? = null
    // Non-null while a background hardware-codec request runs, which blocks duplicate requests.
    private var requestHwAccel: Thread? = null
    // Time in ms of the last window attach, or 0 while detached. The checker measures surface and
    // renderer absence from it.
    private var windowAttachedTime: Long = 0
    // Time in ms when the checker started. It stands in for frame timing until native reports
    // frames.
    private var startTimeout: Long = 0
    // Surface wrapping the renderer's video texture, which the codec renders into. deinitHwData
    // only drops this reference.
    private var surface: Surface? = null
    var view: SenaoView? = null
        private set
    // True once checkRendererReady has seen a positive screen size. Renderer failure and release
    // clear it, and the checker uses it to detect a lost renderer.
    private var surfaceReady: Boolean = false
    private var texMissing: Boolean = false
    // Time in ms when the video size was last known or the surface was resized; 0 means not sized
    // yet. checkStreaming, isVideoSized and the checker read it.
    private var videoSizedTime: Long = 0
    // with_context tells saveSnapshot to write through MediaStore. with_videoContext does the same
    // for stopRecording.
    private var with_context: Boolean = false
    private var with_videoContext: Boolean = false
    // False when the stream is handled without video, because no hardware codec was taken and the
    // view has no software decoder. The hardware frame path and the checker's surface checks then
    // skip video work.
    private var withVideo: Boolean = false

    // The companion flag makes GL detection run once per process. A failed GLES 2.0 check sets
    // m_bOpenGLFailed, which makes every later start() fail with MSG_OPENGL_ERROR.
    init {
        // One-time library setup shared by all player instances
        if (!inited) {
            refreshDebugLevel()
            LOG.i(libraryName, "Initializing $libraryName, library version $versionName")
            detectGLESVersion(mContext)
            if (!hasGLES20Support()) {
                LOG.e(libraryName, "ERROR OpenGL library is not qualified ($m_nGlesVersion)!")
                m_bOpenGLFailed = true
            }
            inited = true
        }
        if (DEBUG) LOG.d(libraryName, "create instance of $mArrayId")
        // The view is attached before the native player exists, so the renderer is wired up even
        // if native creation fails.
        setView(mContext, view)
        _isPlaying = false
        isPreviewOn = false
        isDecoderOn = true
        unmasked = false
        interBytes = 0
        interFrames = 0
        totalBytes = 0
        frameNumber = 0
        startTime = 0
        createPlayer(mArrayId)
    }

    // Wall-clock seconds, used for recording start and elapsed time.
    private fun getCurrentTimeInSeconds() = Date().time / 1000

    // Bytes per pixel for the given pixel format code, 0 if unsupported
    private fun getBytesPerPixelByFormat(format: Int) = when(format) {
        3 -> 3
        4 -> 2
        1 -> 4
        else -> 0
    }

    // Returns true only when a hardware decoder for the codec is found. A reported YUV layout
    // string records the chroma order and returns false, so the software path knows how to read
    // the planes.
    private fun checkMediaDecoder(decoderName: String, videoOutputFormat: String?): Boolean {

        //use software decode mode?
        if (!isHwRequesting) return false

        if (DEBUG) Log.d(libraryName, "check media decoder: $decoderName, $videoOutputFormat")

        // "y(uv)" means interleaved with U first, "y(vu)" means interleaved with V first, and
        // "y(u)(v)" means separate planes with U first.
        videoOutputFormat?.run {
            if (this == "y(uv)") {
                isUVMixed = true
                isU1stUV = true
                return false
            } else if (this == "y(vu)") {
                isUVMixed = true
                isU1stUV = false
                return false
            } else if (this == "y(u)(v)") {
                isUVMixed = false
                isU1stUV = true
                return false
            }
        }

        // An empty name or the "(unknown)" marker means native listed no codec, so the player
        // stays on software decoding.
        if (decoderName.isEmpty() || decoderName == "(unknown)") {
            if (DEBUG) LOG.i(libraryName, "[$mArrayId] no codec listed :$decoderName.")
            return false
        }
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] check H/W decoder for $decoderName")
        // getMimeType maps only "h264_mediacodec" to "video/avc". Any other name gives an empty
        // MIME, which prepareMediaCodec rejects.
        mediaMime = getMimeType(decoderName)
        return prepareMediaCodec(decoderName)
    }

    // Completes renderer set-up once the screen has a size. When the renderer is prepared (and, in
    // hardware mode, the codec is ready), it restores the old scope, resumes native streaming and
    // sends MSG_RENDERER_READY. Returns false otherwise.
    private fun checkRendererReady(): Boolean {
        val msg = StringBuilder()
        return if (screenWidth <= 0 || screenHeight <= 0) {
            msg.append("[").append(mArrayId).append("] ").append(getGLTypeString(glType)).append(" ERROR resized without dimension!")
            LOG.e(libraryName, msg.toString())
            false
        } else {
            // Marked before the readiness test, so the checker stops treating the renderer as
            // missing even if readiness is still pending.
            surfaceReady = true
            if (isReady()) {
                if (DEBUG) LOG.d(libraryName, "[$mArrayId] prepare renderer done")
                // Applied only after readiness, because a scope set on an unprepared renderer
                // would be lost.
                if (oldScope != null) {
                    mRenderer?.apply {
                        if (DEBUG) LOG.d(libraryName, "[$mArrayId] set old scope: ${oldScope!!.classString}")
                        setupScope(oldScope!!)
                    }
                    oldScope = null
                } //set remained old scope here if.
                // Native streaming resumes only here, after the renderer can take frames. Renderer
                // failure and release pause it again.
                nativePlayStream(true)
                trigger(MSG_RENDERER_READY, "")
                true
            } else {
                msg.append("[").append(mArrayId).append("] ").append(getGLTypeString(glType)).append(" ERROR resized but not ready!")
                LOG.e(libraryName, msg.toString())
                false
            }
        }
    }

    // Delivers queued events to the current listener, or drops them when there is none, then
    // empties the queue. The size check outside the lock only skips empty queues.
    private fun cleanQueuedEvents() {
        if (mQueuedEvents.isEmpty()) return
        synchronized(mQueuedEvents) {
            for (i in 0 until mQueuedEvents.size) {
                val event = mQueuedEvents[i]
                if (DEBUG) LOG.d(libraryName, "[$mArrayId] clean event $event...")
                m_pSenaoMediaPlayerEventListener?.onPlayerEventReceived(event,"Queued event", this@SenaoMediaPlayer)
            }
            mQueuedEvents.clear()
        }
    }

    // Removes queued surface and renderer events, so a newly attached view never receives events
    // that belonged to the previous one.
    private fun clearViewEvents() {
        synchronized(mQueuedEvents) {
            val prevList: MutableList<Int> = arrayListOf()
            for (event in mQueuedEvents) {
                if (event == MSG_SURFACE_READY  || event == MSG_SURFACE_GONE
                    || event == MSG_RENDERER_READY || event == MSG_SURFACE_MISSING
                    || event == MSG_RENDERER_LOST) {
                    prevList.add(event)
                }
            }
            if (DEBUG) LOG.d(libraryName, "${prevList.size} stale view events found.")
            prevList.forEach { mQueuedEvents.remove(it) }
        }
    }

    // Stops and releases the audio track under the audio lock. If the track disappears while
    // waiting for the lock, it returns without touching it.
    private fun closeAudioDevice() {
        m_AudioTrack?.let {
            while (!m_lockAudioDevice.tryLock()) {
                LOG.w(libraryName, "[$mArrayId] close audio device trylock failed, retry it...")
                getSleep(100L)
                m_AudioTrack ?: return
            }
            try {
                LOG.e(libraryName, "[$mArrayId] [stop][CloseAudioDevice][start]")
                m_AudioTrack!!.stop()
                m_AudioTrack!!.release()
                m_AudioTrack = null
                LOG.e(libraryName, "[$mArrayId] [stop][CloseAudioDevice][end]")
            } finally {
                m_lockAudioDevice.unlock()
            }
        } //m_AudioTrack?.let
    }

    // Native creation is keyed by the player id. The track is nulled first so no stale device
    // survives recreation.
    private fun createPlayer(playerId: Int) {
        m_AudioTrack = null
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] create player...")
        nativeCreatePlayer(playerId)
        LOG.d(libraryName, "[$mArrayId] ${if (mNativeContext == 0L) "nativeCreatePlayer Fail" else "nativeCreatePlayer Success"}")
    }

    // Tears down the hardware codec. If no codec exists or a teardown is already running, it only
    // clears isHwReady and waits; otherwise it stops and releases the codec on a separate thread
    // under the player monitor, which serialises teardown against renderHwFrame. Afterwards it
    // resets the renderer's key state so the next codec waits for a key frame.
    private fun deinitHwCodec() {
        if (mediaCodec == null || deinitDecoderTask != null) {
            if (!isHwReady) return
            synchronized(this@SenaoMediaPlayer) { isHwReady = false }
            LOG.d(libraryName, "[$mArrayId] deinit media codec waiting...")
        } else {
            LOG.d(libraryName, "[$mArrayId] deinit media codec now...")
            // The stop runs off the caller's thread because MediaCodec.stop can block. Taking the
            // monitor keeps it from overlapping a frame being fed in renderHwFrame.
            deinitDecoderTask = Thread(object : Runnable {
                override fun run() {
                    synchronized(this@SenaoMediaPlayer) {
                        isHwReady = false
                        if (mediaCodec != null) {
                            try {
                                LOG.d(libraryName, "[$mArrayId] stop media codec now...")
                                mediaCodec!!.stop()
                                LOG.d(libraryName, "[$mArrayId] stop media codec done")
                            } catch (ise: IllegalStateException) {
                                LOG.printStackTrace(libraryName, ise)
                                mediaCodec!!.reset()
                            } catch (e: Exception) {
                                LOG.printStackTrace(libraryName, e)
                            }

                            try {
                                mediaCodec!!.release()
                            } catch (e: Exception) {
                                LOG.printStackTrace(libraryName, e)
                            }
                            mediaCodec = null
                            LOG.d(libraryName, "[$mArrayId] deinit media codec done")
                        }
                    }
                }
            })
            deinitDecoderTask!!.start()
            // Watchdog: if the teardown thread has not finished in 2500 ms, the timer nulls
            // deinitDecoderTimer, which ends the wait loop below.
            deinitDecoderTimer = Timer()
            try {
                deinitDecoderTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        LOG.e(libraryName, "[$mArrayId] MediaCodec deinit failed, do something!")
                        try { deinitDecoderTask?.run { if (isAlive) stop() } } catch (e: Exception) { LOG.printStackTrace(libraryName, e) }
                        deinitDecoderTimer = null
                    }
                }, 2500)
            } catch (ise: IllegalStateException) {
                LOG.printStackTrace(libraryName, ise)
                deinitDecoderTimer!!.cancel()
                deinitDecoderTimer = null
            }
        } //if hw mode failed, and still in releasing hw codecs...
        // Polls every 100 ms until the teardown thread clears mediaCodec or the watchdog fires. An
        // interrupted sleep also ends the wait.
        while ((mediaCodec != null) && (deinitDecoderTimer != null)) {
            try {
                Thread.sleep(100) // Waits for stopping hw codecs...
            } catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
                break
            }
        }
        LOG.d(libraryName, "[$mArrayId] deinit media codec finished.")
        if (deinitDecoderTimer != null) {
            deinitDecoderTimer!!.cancel()
            deinitDecoderTimer = null
        }
        deinitDecoderTask = null
        // After a timed-out teardown the codec may still exist, so it is released here directly.
        if (mediaCodec != null) {
            LOG.w(libraryName, "[$mArrayId] deinit media codec again")
            try {
                mediaCodec!!.release()
            } catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
            }
            mediaCodec = null
            LOG.w(libraryName, "[$mArrayId] deinit media codec completed")
        }
        // Cleared so that renderHwFrame drops non-partial frames until the next key frame on the
        // new codec.
        mRenderer?.frameKeyed = false

        deinitHwData()
    } //private fun deinitHwCodec()

    // Forgets the codec's formats and output sizes. The Surface reference is dropped without
    // releasing it.
    private fun deinitHwData() {
        outputFormat = null
        mediaFormat = null
        outYW = 0
        outYH = 0
        outUVW = 0
        outUVH = 0
        surface?.let {
            surface = null
            LOG.i(libraryName, "[$mArrayId] NOT remove media codec surface")
        }
    }

    // An interrupted sleep is logged and treated as finished, so callers carry on with their next
    // loop test.
    internal fun getSleep(time: Long) {
        try {
            Thread.sleep(time)
        } catch (e: InterruptedException) {
            LOG.printStackTrace(libraryName, e)
        }

    }

    /**
     * Creates and starts the hardware decoder once the source size, the video texture and the
     * codec-specific data are available; otherwise retries later through the renderer timer.
     */
    @SuppressLint("InlinedApi")
    private fun initHwCodec(videoWidth: Int, videoHeight: Int) {
        // Besides the video size, set-up needs an available, idle GL texture and H.264 parameter
        // sets from native. Each missing item sets a wait flag instead of failing.
        val width = videoWidth
        val height = videoHeight
        var waitForSize = false
        var waitForTexture = false
        var waitForCSD = false

        if (width == 0 || height == 0) {
            waitForSize = true
            LOG.d(libraryName, "[$mArrayId] init HW codec: no source dimension, wait for a while...")
        }

        val renderer = mRenderer
        // A busy GL renderer counts as a missing texture, which defers codec creation.
        if (!isSurfaceAvailable || renderer != null && renderer.isGLBusy()) {
            waitForTexture = true
            LOG.d(libraryName, "[$mArrayId] init HW codec: texture not ready, wait for a while...")
        }

        // A null MIME is treated like a missing size, so the retry path uses a resize rather than
        // a probe.
        if (mediaMime == null) {
            LOG.e(libraryName, "[$mArrayId] init HW codec: MIME type is null!")
            waitForSize = true
        }

        var csd: Array<ByteBuffer?>? = null
        // The parameter sets are fetched only when size and texture are ready, so the native
        // extras are not read early.
        if (!waitForSize && !waitForTexture) {
            val extras = nativeGetExtras(mediaMime!!)
            if (extras == null) {
                waitForCSD = true
                LOG.d(libraryName, "[$mArrayId] init HW codec: no CSD setting, wait for a while...")
            } else {
                if (DEBUG) {
                    val video_extras_info = getHexString(extras, 0, extras.size)
                    LOG.d(libraryName, "[$mArrayId] renderer init HW codec for video: $width" + "x" + "$height\n" + video_extras_info)
                }

                // Both csd-0 (SPS) and csd-1 (PPS) are needed for configure. A missing one makes
                // the code wait and retry with a probe.
                csd = parseNALUExtras(extras, mediaMime!!)
                if (csd == null || csd[0] == null || csd[1] == null) {
                    waitForCSD = true
                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] init HW codec: no CSD setting, wait for a while...")
                    }
                }
            }
        }

        // Runs only when size, texture and parameter sets are all available; the mediaFormat log
        // shows the previous codec size next to the new one.
        if (!waitForSize && !waitForTexture && !waitForCSD) {
            if (mediaFormat != null) {
                val originalWidth = mediaFormat!!.getInteger("width")
                val originalHeight = mediaFormat!!.getInteger("height")
                LOG.d(libraryName, "[$mArrayId] init HW codec: $originalWidth" + "x" + "$originalHeight => $width" + "x" + "$height")
            }

            // Any previous codec is torn down first, so only one decoder writes into the texture.
            deinitHwCodec()

            // The player monitor keeps renderHwFrame from feeding a codec that is still being
            // configured.
            synchronized(this) {
                // The texture can vanish between the availability check and this point, so a null
                // texture schedules a resize 500 ms later.
                val videoTexture = mRenderer!!.getVideoTexture()
                if (videoTexture == null) {
                    LOG.d(libraryName, "[$mArrayId] init HW codec: no texture, wait for a while...")
                    startRendererTimer("later resize", Runnable {
                        if (!isHwReady && mRenderer != null) {
                            mRenderer!!.resize()
                        }
                    }, 500)
                    return
                }

                if (DEBUG) {
                    LOG.d(libraryName, "[$mArrayId] renderer init HW codec for video ...")
                }

                // Shared failure path: releases the half-built codec, clears hardware data and
                // schedules a resize retry after 500 ms.
                val deinit = {
                    try {
                        if (mediaCodec != null) {
                            mediaCodec!!.release()
                        }
                    } catch (e: Exception) {
                        LOG.printStackTrace(libraryName, e)
                    }

                    mediaCodec = null
                    deinitHwData()
                    startRendererTimer("later resize", Runnable {
                        if (!isHwReady && mRenderer != null) {
                            mRenderer!!.resize()
                        }
                    }, 500)
                }

                var pass = true
                try {
                    // The format uses the supplied width and height together with the parsed SPS
                    // and PPS.
                    mediaFormat = MediaFormat.createVideoFormat(mediaMime!!, width,
                            height)
                    mediaFormat!!.setByteBuffer("csd-0", csd!![0])
                    mediaFormat!!.setByteBuffer("csd-1", csd[1])
                    val mediaMIME = mediaFormat!!.getString(MediaFormat.KEY_MIME)

                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] configure Codec MIME $mediaMIME ${width}x$height")
                    }

                    mediaCodec = MediaCodec.createDecoderByType(mediaMIME!!)
                } catch (e: IOException) {
                    LOG.printStackTrace(libraryName, e)
                    pass = false
                }

                if (!pass) {
                    deinit()
                    return
                }

                try {
                    // The decoder renders straight into a Surface over the renderer's texture, so
                    // decoded frames never pass through Kotlin buffers.
                    surface = Surface(videoTexture)
                    mediaCodec!!.configure(mediaFormat, surface, null, 0)
                } catch (e: Exception) {
                    LOG.printStackTrace(libraryName, e)
                    pass = false
                }

                if (!pass) {
                    deinit()
                    return
                }

                mediaBufferInfo = MediaCodec.BufferInfo()

                // Output sizes come from the configured format. For example, 1920x1080 with
                // yuvRate 2.0 gives chroma 960x540.
                outputFormat = mediaCodec!!.outputFormat
                outYW = outputFormat!!.getInteger(MediaFormat.KEY_WIDTH)
                outYH = outputFormat!!.getInteger(MediaFormat.KEY_HEIGHT)
                outUVW = (outYW / yuvRate).toInt()
                outUVH = (outYH / yuvRate).toInt()
                if (DEBUG) {
                    LOG.d(libraryName, "[$mArrayId] original output format ($outYW" + "x" + "$outYH:$outUVW" + "x" + outUVH + "): $outputFormat")
                }

                try {
                    mediaCodec!!.start()
                } catch (e: Exception) {
                    LOG.printStackTrace(libraryName, e)
                    pass = false
                }

                if (!pass) {
                    deinit()
                    return
                }

                // Set only after start succeeds, so the frame callbacks switch to the hardware
                // path only with a running codec.
                isHwReady = true
                startAccelerator(true)

                if (DEBUG) {
                    LOG.d(libraryName, "[$mArrayId] configure Codec MIME $mediaMime ${width}x$height done.")
                }
                return
            }
        }

        // Retries happen only while a view is attached and playing, the same rule
        // startRendererTimer applies.
        if (view != null && isPlaying) {
            val label: String
            val task: Runnable
            // Size or texture problems are retried through a renderer resize; missing parameter
            // sets are retried through a probe.
            if (waitForSize || waitForTexture) {
                if (DEBUG) {
                    LOG.d(libraryName, "[$mArrayId] init media codec resize later...")
                }

                label = "later resize"
                task = Runnable {
                    if (!isHwReady && mRenderer != null) {
                        mRenderer!!.resize()
                    }
                }
            } else {
                if (DEBUG) {
                    LOG.d(libraryName, "[$mArrayId] init media codec probe later...")
                }

                label = "later probe"
                task = Runnable { mRenderer?.probe() }
            }

            startRendererTimer(label, task, 500)
        }
    }

    // JNI entry points into the native player library loaded by the companion. They act on the
    // native player that nativeCreatePlayer set up for this instance.
    private external fun nativeGetHwAccel(): Boolean
    private external fun nativeSetDataSource(url: String, width: Int, height: Int)
    private external fun nativeSetDimensions(width: Int, height: Int): Unit
    private external fun nativeEnablePlayback(position: Long): Unit
    private external fun nativeGetResultCode(): Int
    private external fun nativeCreatePlayer(arrayId: Int): Unit
    private external fun nativeEnableLive555(enabled: Boolean): Unit
    private external fun nativeDestroyPlayer(): Unit
    private external fun nativeStartFisheyeRecording(
        path: String,
        flag: Boolean,
        fov: Float,
        yaw: Float,
        pitch: Float,
        roll: Float,
        zoom: Float
    ): Boolean

    private external fun nativeStopRecording(): Unit
    internal external fun nativePlay(): Unit
    private external fun nativePlayAudio(): Unit
    private external fun nativePlayStream(live: Boolean): Unit
    private external fun nativePlayVideo(): Unit
    private external fun nativePause(paused: Boolean): Boolean
    private external fun nativeStop(): Boolean
    private external fun nativeForceStop(): Boolean
    private external fun nativeRestart(): Boolean
    private external fun nativeGetExtras(key: String): ByteArray
    private external fun nativeEnableDecode(enabled: Boolean): Unit
    private external fun nativeEnableAudio(enabled: Boolean): Unit
    private external fun nativeSetTempSource(path: String): Unit
    private external fun nativeGetLatestTimeout(): Long
    private external fun nativeGetVideoWidth(): Int
    private external fun nativeGetVideoHeight(): Int
    private external fun nativeEnableOpenSLES(enabled: Boolean)
    private external fun nativeStartRecording(path: String): Boolean
    private external fun nativeStartAccelerator(enabled: Boolean)
    private external fun nativeGetPlaybackDuration(): Long
    private external fun nativeGetPlaybackTime(): Long
    private external fun nativeSeekTo(position: Long): Boolean
    private external fun nativeRequestHwCodec(): Unit
    // prepare treats a return value of 0 as success.
    private external fun nativePrepare(method: Boolean): Int

    // Ready once the renderer is prepared and, with H/W acceleration, the H/W codec too
    private fun isReady(): Boolean {
        if (mRenderer != null) {
            if (mRenderer!!.prepared && (!isHwAccel || isHwReady)) {
                return true
            }
        }
        return false
    }

    // A play failure marks isFailed before being forwarded. Video and audio info updates are
    // swallowed, and every other status goes through trigger.
    private fun onStatusChangeNotify(status: Int, message: String) {
        if (status == MSG_PLAY_FAIL) {
            isFailed = true
        } else if (status == MSG_UPDATE_VIDEO_INFO || status == MSG_UPDATE_AUDIO_INFO) {
            // ignored message!
            return
        }
        trigger(status, message)
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // Audio functions
    //-------------------------------------------------------------------------------------------------------------------------
    private fun onAudioUpdate(bs: ByteArray, size: Int) {
        // Handles a PCM chunk: it reports stream start or continue when no video size has arrived
        // yet, writes the chunk to the track under the audio lock, and forwards one unit to the
        // live handler. It does nothing when releasing, stopped or audio-disabled.
        if (isReleasing) {
            return
        }

        if (!_isPlaying || this.isStopping || !m_bIsEnableAudioDecode) {
            return
        }

        // Without a video size, audio alone proves the stream is live; once video is sized, the
        // frame callbacks take over start and continue reporting.
        if (videoSizedTime == 0L) {
            if (!m_bNotifyStarted) {
                m_nCheckConnectIndex = 0
                isStreamingOn = true
                startTime = System.currentTimeMillis()
                trigger(MSG_PLAY_START, "Start receive audio frames $startTime")
                m_bNotifyStarted = true
            } else if (m_nCheckConnectIndex > 0) {
                isStreamingOn = true
                trigger(MSG_PLAY_CONTINUE, "Continue receive audio frames")
            }
            m_nCheckConnectIndex = 0
        }

        // The lock wait gives up as soon as a release starts, playback ends or audio is disabled,
        // so the chunk is dropped rather than blocking shutdown.
        if (this.m_AudioTrack != null) {
            while (!m_lockAudioDevice.tryLock()) {
                LOG.w(libraryName, "[$mArrayId] audio update trylock failed, retry it...")
                getSleep(100)
                if (!isReleasing && _isPlaying && m_bIsEnableAudioDecode) {
                    continue
                }
                if (DEBUG) LOG.d(
                    libraryName,
                    "[$mArrayId] audio update failed ($isReleasing/$_isPlaying/$m_bIsEnableAudioDecode)..."
                )
                return
            }
            try {
                var sendSize = size
                // The unit is capped at the track buffer size. For example, with size 8192 and
                // audioBuffSize 3840, the unit is 3840 bytes; the track still takes the whole chunk.
                if (sendSize > audioBuffSize) sendSize = audioBuffSize
                m_AudioTrack!!.let {
                    it.write(bs, 0, size)
                    // audioUnitSize records the unit of the first write after a format change.
                    if (audioUnitSize == 0) audioUnitSize = sendSize

                    // The live handler gets one unit of the chunk, the size its config reports.
                    if (liveHandler != null && onAudioLive) {
                        liveHandler!!.onLiveAudioUpdate(bs, sendSize)
                    }
                }
            } finally {
                m_lockAudioDevice.unlock()
            }
        }
    }

    // Rebuilds the AudioTrack for a new format. It closes the old device, maps bits to 8- or
    // 16-bit PCM (anything else becomes 16-bit), picks stereo for two or more channels and mono
    // otherwise, and sizes the buffer with getMinBufferSize.
    private fun onSetAudioFormat(sampleRate: Int, bits: Int, channel: Int) {
        if (!_isPlaying || isReleasing) {
            return
        }
        // Close the existing audio device
        closeAudioDevice()

        // Switch to new audio format
        if (DEBUG) LOG.d(
            libraryName,
            "[$mArrayId] onSetAudioFormat..." + sampleRate + " (" + bits + ") channels " + channel
        )
        // For example, bits 24 matches neither case, so audioFormat stays 0 and is forced to
        // 16-bit below.
        var audioFormat = 0
        when (bits) {
            8 -> audioFormat = AudioFormat.ENCODING_PCM_8BIT
            16 -> audioFormat = AudioFormat.ENCODING_PCM_16BIT
        }
        if (audioFormat == 0) {
            LOG.e(libraryName, "invalid audio format, force 16 bit.")
            audioFormat = AudioFormat.ENCODING_PCM_16BIT
        }
        val channelType =
            if (channel >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // Resetting the unit size makes the next onAudioUpdate record a fresh unit for the live
        // audio config.
        audioBuffSize = AudioTrack.getMinBufferSize(sampleRate, channelType, audioFormat)
        audioUnitSize = 0
        // Gives up if playback ends or a release starts while waiting, leaving no track.
        while (!m_lockAudioDevice.tryLock()) {
            LOG.w(libraryName, "[$mArrayId] set audio format trylock failed, retry it...")
            getSleep(100)
            if (_isPlaying && !isReleasing) {
                continue
            }
            if (DEBUG) LOG.d(
                libraryName,
                "[$mArrayId] set audio format failed ($isReleasing/$_isPlaying)"
            )
            return
        }
        try {

            // Only need initialized once.
            if (m_AudioTrack != null) LOG.e(
                libraryName,
                "[$mArrayId] ERROR cannot duplicate audio track!"
            )
            if (DEBUG) LOG.d(
                libraryName,
                "[$mArrayId] onSetAudioFormat: channel type=" + channelType + " buffer size=" +
                        audioBuffSize + " sample rate=" + sampleRate
            )
            // Streaming mode with the minimum buffer, so onAudioUpdate writes chunks as they
            // arrive.
            m_AudioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate, channelType, audioFormat, audioBuffSize,
                AudioTrack.MODE_STREAM
            )

            if (DEBUG) LOG.d(
                libraryName,
                "[$mArrayId] onSetAudioFormat: play audio track now."
            )
            m_AudioTrack!!.let {
                it.play()

                if (DEBUG) {
                    val fmt = getLiveSoundFormat(it)
                    LOG.d(
                        libraryName,
                        "set up sound format: ${getLiveSoundFormatString(fmt)}, sample rate=${it.sampleRate}, channel=${it.channelCount}"
                    )
                }
            }
        } finally {
            m_lockAudioDevice.unlock()
        }
        if (DEBUG) LOG.d(
            libraryName,
            "[$mArrayId] onSetAudioFormat $audioFormat done."
        )
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // Video functions
    //-------------------------------------------------------------------------------------------------------------------------
    private fun onFrameUpdate(
        data: ByteArray?,
        size: Int,
        width1: Int,
        height1: Int,
        pitch: Int,
        pixel: Int
    ) {
        // Hardware-path frame callback. It drops frames while paused, releasing, stopping or not
        // playing. A null buffer carries only size information, so it goes to updateScreenParams.
        if (isPaused || isReleasing || this.isStopping || !_isPlaying) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] frame update canceled...")
            return
        }

        if (data == null) {
            updateScreenParams(width1, height1, pitch, pixel)
            return
        }

        // Counted before the readiness checks, so the statistics include frames that are not
        // decoded.
        frameNumber = getFrameNumber() + 1
        totalBytes += size.toLong()
        interFrames++
        interBytes += size.toLong()

        // Until the codec is ready, frames are only counted. Start reporting waits for a decodable
        // frame.
        if (!isHwReady) {
            return
        }

        // The first frame sends MSG_PLAY_START; after a timeout step, the next frame sends
        // MSG_PLAY_CONTINUE. Either way the timeout index is reset.
        if (!m_bNotifyStarted) {
            m_bNotifyStarted = true
            isStreamingOn = true
            startTime = System.currentTimeMillis()
            trigger(MSG_PLAY_START, "Start HW receive frames $startTime")
        } else if (m_nCheckConnectIndex > 0) {
            isStreamingOn = true
            trigger(MSG_PLAY_CONTINUE, "Continue HW receive frames")
        }

        m_nCheckConnectIndex = 0

        // With preview off or video disabled, the frame is counted but not fed to the codec.
        if (!isPreviewOn || !withVideo) {
            if (DEBUG) LOG.d(
                libraryName,
                "[$mArrayId] frame update " + width1 + "x" + height1 + " clean..."
            )
            return
        }

        renderHwFrame(data, size, width1, height1, pitch, pixel)
    }

    private fun onImageUpdate(
        y: ByteArray?,
        u: ByteArray?,
        v: ByteArray?,
        width1: Int,
        height1: Int,
        pitch: Int,
        pixel: Int
    ) {
        // Software-path image callback with separate Y, U and V planes. A null Y plane carries
        // only size information. Once the hardware codec is ready, images are counted but the
        // hardware path owns reporting and display.
        if (isPaused || isReleasing || this.isStopping || !_isPlaying) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] image update canceled...")
            return
        }

        if (y == null) {
            updateScreenParams(width1, height1, pitch, pixel)
            return
        }

        // The byte count sums whichever planes exist; for example, 1920x1080 4:2:0 gives 2073600 +
        // 518400 + 518400.
        var frameSize = y.size
        if (u != null) frameSize += u.size
        if (v != null) frameSize += v.size
        frameNumber = getFrameNumber() + 1
        totalBytes += frameSize.toLong()
        interFrames++
        interBytes += frameSize.toLong()

        if (isHwReady) return  // HW video


        if (!m_bNotifyStarted) {
            m_bNotifyStarted = true
            isStreamingOn = true
            startTime = System.currentTimeMillis()
            trigger(MSG_PLAY_START, "Start SW receive frames $startTime")
        } else if (m_nCheckConnectIndex > 0) {
            isStreamingOn = true
            trigger(MSG_PLAY_CONTINUE, "Continue SW receive frames")
        }

        m_nCheckConnectIndex = 0

        if (!isPreviewOn) {
            if (DEBUG) LOG.d(
                libraryName,
                "[$mArrayId] image update " + width1 + "x" + height1 + " clean..."
            )
            return
        }

        renderYUVImage(y, u, v, width1, height1, pitch, pixel)
    }

    private fun onProgressUpdate(
        playPTS: Long,
        videoDuration: Long,
        pausePlay: Boolean,
        stopPlay: Boolean
    ) {
        // Forwards playback position and duration to the listener, except while paused or
        // releasing.
        if (isPaused || isReleasing) {
            return
        }

        if (DEBUG) LOG.d(
            libraryName,
            "[$mArrayId] onProgressUpdate: $playPTS / $videoDuration..."
        )
        m_pSenaoMediaPlayerEventListener?.onPlayerProgressUpdate(
            playPTS,
            videoDuration,
            pausePlay,
            stopPlay,
            this
        )
    }

    // Runs codec set-up and renderer readiness on one background thread. A request already in
    // progress makes further calls return at once, and the field is cleared when the thread
    // finishes.
    private fun onRequestHwAccel() {
        if (requestHwAccel != null) {
            if (DEBUG) LOG.w(libraryName, "H/W accel request on the go, duplication aborted.")
            return
        }
        val task = Thread(object : Runnable {
            override fun run() {
                initHwCodec(screenWidth, screenHeight)
                checkRendererReady()
                requestHwAccel = null
            }
        })
        requestHwAccel = task
        task.start()
    }

    // Decides between hardware and software decoding after native reports the codec and pixel
    // format. On fallback it drops the hardware request, records bytes per pixel and, if video
    // remains enabled, schedules a surface refresh after 100 ms.
    private fun onSetupHwAccel(codec: String, pixelFormat: String): Boolean {
        if (checkMediaDecoder(codec, pixelFormat)) return true
        val instance = view!!
        // A view without software decoders cannot show video unless the hardware codec is taken,
        // so video is disabled.
        if (!instance.hasSoftDecoders()) withVideo = false
        if (isHwRequesting) {
            isHwRequesting = false
            // For example, "RGB565" gives 2, "RGBA" gives 4, and the "y(uv)" layout strings give
            // 0, so isPixelFramed stays false.
            pixelFactor = getPixelBytes(pixelFormat)
            if (withVideo) {
                startRendererTimer(
                    "switch SW decoding",
                    object : Runnable {
                        override fun run() {
                            if (DEBUG) LOG.d(
                                libraryName,
                                "[$mArrayId] switch to SW decoder...(" + pixelFactor + ")"
                            )
                            // The refresh is done only when the renderer already had a positive
                            // size; otherwise the later renderer callbacks complete set-up.
                            if (surfaceReady) {
                                refreshSurface()
                            } else if (isHwReady) {
                                throw RuntimeException("[$mArrayId] HW codec is ready before Surface!")
                            }
                        }
                    },
                    100
                )
            }
        }
        return false
    }

    // Splits AVC codec extras into csd-0 (SPS) and csd-1 (PPS). It handles start-code layout by
    // copying at start-code boundaries and length-prefixed layout by rebuilding start codes.
    // Returns null for non-AVC MIME types, and a pair holding nulls when parsing fails.
    private fun parseNALUExtras(extras: ByteArray, mime: String): Array<ByteBuffer?>? {
        if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true)) {
            val pairByteBuffers = arrayOfNulls<ByteBuffer>(2)
            // Start-code layout: the extras begin with 00 00 00 01, and csd-0 runs up to the next
            // start code found from offset 4.
            if (isNALUHeader(extras, 0, extras.size)) {
                if (DEBUG) LOG.d(libraryName, "extras are in NALU type, direct copy now...")
                // The search starts at 4 so that the leading start code itself is not found again.
                val iPPS = getNALUOffset(extras, 4, extras.size)
                if (iPPS < 0) {
                    if (DEBUG) LOG.e(libraryName, "cannot find PPS index!")
                    return pairByteBuffers
                }
                doubleNalu = false
                // A start code directly after the PPS start code marks the doubled layout, and
                // csd-1 is then taken from that second code.
                val iNext = getNALUOffset(extras, iPPS + 4, extras.size)
                if (iNext == iPPS + 4) {
                    if (DEBUG) LOG.d(libraryName, "this is double NALU.")
                    doubleNalu = true
                }
                // For example, 40 bytes with iPPS 20 give csd-0 = bytes 0..19 and csd-1 = bytes
                // 20..39. Doubled with iNext 24, csd-1 is 12 bytes from 24.
                pairByteBuffers[0] = ByteBuffer.allocate(iPPS)
                pairByteBuffers[1] = ByteBuffer.allocate(if (doubleNalu) extras.size - iNext - 4 else extras.size - iPPS)
                System.arraycopy(extras, 0, pairByteBuffers[0]!!.array(), 0, iPPS)
                if (doubleNalu) {
                    System.arraycopy(extras, iNext, pairByteBuffers[1]!!.array(), 0, extras.size - iNext - 4)
                }
                else {
                    System.arraycopy(extras, iPPS, pairByteBuffers[1]!!.array(), 0, extras.size - iPPS)
                }
                if (DEBUG) LOG.d(libraryName, "extras csd-0 [1]: " + pairByteBuffers[0]!!.array().size + ", " + "csd-1 [1]: " + pairByteBuffers[1]!!.array().size)
            }
            else if (extras.size > 0) {
                // Extras in length-prefixed layout: SPS and PPS are copied behind a start code
                try {
                    // Length-prefixed layout: byte 5 holds the SPS count in its low 5 bits, and
                    // bytes 6-7 hold the first SPS length, big-endian and unsigned.
                    val sps_num = (extras[5].toInt() and 0x1F).toByte()
                    val sps_len: Int = ((extras[6].toInt() and 0xFF) shl 8) + (extras[7].toInt() and 0xFF)
                    // csdIdx is kept 6 bytes behind the PPS count byte. For example, sps_len 25
                    // gives csdIdx 27, so the count is at 33, the length at 34-35, and the PPS
                    // data starts at 36.
                    var csdIdx = sps_len + 2
                    // Each additional SPS moves csdIdx past its two length bytes and its data, so
                    // the PPS fields stay at csdIdx+6 onward.
                    for (i in 1 until sps_num) {
                        csdIdx += ((extras[csdIdx + 6].toInt() and 0xFF) shl 8) + (extras[csdIdx + 7].toInt() and 0xFF) + 2
                    }
                    val buf_0 = byteArrayOf(0x00, 0x00, 0x00, 0x01)
                    // Only the first PPS is taken; its count byte is used for logging only.
                    val pps_num = extras[csdIdx + 6]
                    val pps_len = ((extras[csdIdx + 7].toInt() and 0xFF) shl 8) + (extras[csdIdx + 8].toInt() and 0xFF)
                    pairByteBuffers[0] = ByteBuffer.allocate(sps_len + 4)
                    pairByteBuffers[1] = ByteBuffer.allocate(pps_len + 4)
                    System.arraycopy(buf_0, 0, pairByteBuffers[0]!!.array(), 0, buf_0.size)
                    // The SPS data starts at byte 8, right after the SPS count and length bytes,
                    // and follows a 4-byte start code in csd-0.
                    System.arraycopy(extras, 8, pairByteBuffers[0]!!.array(), buf_0.size, sps_len)
                    System.arraycopy(buf_0, 0, pairByteBuffers[1]!!.array(), 0, buf_0.size)
                    System.arraycopy(extras, csdIdx + 9, pairByteBuffers[1]!!.array(), buf_0.size, pps_len)
                    if (DEBUG) LOG.d(libraryName, "extras csd-0 [" + sps_num + "]: " + pairByteBuffers[0]!!.array().size + ", " + "csd-1 [" + pps_num + "]: " + pairByteBuffers[1]!!.array().size)
                } catch (e: Exception) {
                    if (DEBUG) LOG.printStackTrace(libraryName, e)
                    // Any out-of-range index leaves both entries null, which initHwCodec treats as
                    // missing parameter sets.
                    pairByteBuffers[0] = null
                    pairByteBuffers[1] = null
                }
            }
            return pairByteBuffers
        }
        // Only AVC is parsed; other MIME types give null.
        return null
    }

    // Looks for the first platform decoder (encoders are skipped) that lists mediaMime exactly,
    // and stores its info. Returns false for an empty MIME or when nothing matches.
    private fun prepareMediaCodec(codec: String): Boolean {
        if (mediaMime!!.isEmpty()) {
            if (DEBUG) LOG.i(libraryName, "[$mArrayId] MIME type for $codec is not listed.")
            return false
        }
        if (DEBUG) LOG.i(libraryName, "[$mArrayId] MIME type for $codec is $mediaMime.")
        var isHitMime = false
        val codecCount = MediaCodecList.getCodecCount()
        for (i in 0 until codecCount) {
            val codecInfo = MediaCodecList.getCodecInfoAt(i)
            if (codecInfo.isEncoder) continue
            val supportedTypes = codecInfo.supportedTypes
            for (j in supportedTypes.indices) {
                if (supportedTypes[j] == mediaMime) {
                    if (DEBUG) LOG.d(libraryName, "[$mArrayId] $codec support ($mediaMime) found.")
                    isHitMime = true
                    break
                }
            }
            if (isHitMime) {
                mediaCodecInfo = codecInfo
                break
            }
        }
        if (DEBUG && !isHitMime) LOG.d(libraryName, "[$mArrayId] $codec support ($mediaMime) not found")
        return isHitMime
    }

    // Entry point after probe or ready callbacks. In hardware mode without a codec, it asks native
    // for the codec before streaming, or runs the local request while streaming; otherwise it
    // clears a stale caching flag and checks readiness.
    private fun prepareRenderer() {
        if (!isHwReady && isHwAccel) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] prepare renderer " + (if (isStreamingOn) "during" else "before") + " streaming")
            if (!isStreamingOn) nativeRequestHwCodec()
            else onRequestHwAccel()
            return
        }
        // A capture left pending by a lost renderer would block getCachedFrame, so the flag is
        // cleared.
        if (mRenderer!!.caching) {
            LOG.e(libraryName, "[" + mArrayId + "] prepare renderer still caching, op aborted.")
            mRenderer!!.caching = false
        }
        checkRendererReady()
    }

    // Marks the video as sized and asks the renderer to refresh. Returns false without a view or
    // renderer.
    private fun refreshSurface(): Boolean {
        return if (view != null && mRenderer != null) {
            videoSizedTime = System.currentTimeMillis()
            mRenderer!!.forceRefresh()
        } else false
    }

    // Tears the player down once. It keeps forcing a native stop while an earlier stop is still
    // running, stops playback with force, stops the renderer, recycles cached bitmaps, destroys
    // the native player and drops the listener and queued events. It ends with released set, which
    // getInstance waits on.
    private fun release() {
        if (isReleasing) return
        isReleasing = true
        LOG.d(libraryName, "release [$mArrayId]")
        // Each 100 ms round repeats the forced stop, so a stop blocked in native code is pushed to
        // finish.
        while (isStopping) {
            nativeForceStop()
            LOG.d(libraryName, "[$mArrayId] waiting for stop done...")
            try {
                Thread.sleep(100)
            }
            catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
                break
            }
        }
        // A forced stop lets the render threads be interrupted instead of waited for.
        stop(true)
        if (mRenderer != null) {
            mRenderer!!.stop()
            if (mRenderer!!.cachedFrame != null) mRenderer!!.cachedFrame!!.recycle()
        }
        if (cachedFrame != null) cachedFrame!!.recycle()
        // Native destruction comes after all threads have stopped calling into it.
        nativeDestroyPlayer()
        m_pSenaoMediaPlayerEventListener = null
        mQueuedEvents.clear()
        released = true
        isReleasing = false
    }

    @SuppressLint("NewApi")
    private fun renderHwFrame(ptr: ByteArray, sizeReal: Int, yw: Int, yh: Int, uvw: Int, uvh: Int) {
        // Feeds one H.264 access unit to the codec and drains ready output buffers, all under the
        // player monitor that codec set-up and teardown also hold. It works only while the codec
        // is ready and no stop is in progress.
        synchronized(this) {
            if (isHwReady && !isStopping) {
                var offset = 0
                var flags = 0
                totalGot++
                val frameType = ptr[4].toInt() and 0x1f
                // The type is the low five bits of the byte after the leading 4-byte start code.
                if (frameType == CODEC_TYPE_FRAME_PARTIAL) {
                    // set flag
                    flags = MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                } else if (frameType == CODEC_TYPE_FRAME_DATA) {
                    // set flag
                    flags = MediaCodec.BUFFER_FLAG_KEY_FRAME
                    // log
                    if (DEBUG) LOG.d(libraryName, "[$mArrayId] render frame IDR")
                } else if (frameType == CODEC_TYPE_SPS || frameType == CODEC_TYPE_PPS) {
                    // log
                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] render frame SPS/PPS (${sizeReal})")
                    }
                    // get end offset of PPS
                    var tmp = 0
                    // A unit that starts with parameter sets is skipped past two start codes (four
                    // in the doubled layout). For example, SPS at 0, PPS at 18 and IDR at 26 give
                    // searches from 4 (finding 18) and from 22 (finding 26), so offset becomes 26.
                    val limit = if (doubleNalu) 4 else 2
                    for (i in 0 until limit) {
                        tmp = getNALUOffset(ptr, offset+4, sizeReal)
                        if (tmp > offset) {
                            // set new offset
                            offset = tmp
                        } else {
                            break
                        }
                    }
                    // Finding no further start code leaves offset 0, and the unit is dropped.
                    if (offset == 0) {
                        if (DEBUG) {
                            LOG.e(libraryName, "[$mArrayId] render frame parse SPS/PPS offset failed: $limit")
                            LOG.d(libraryName, getHexString(ptr,0, 16))
                        }
                        return
                    }
                    // new partial info
                    val _frameType = ptr[offset+4].toInt() and 0x1f
                    // The flag now follows the NAL found after the parameter sets, so an IDR
                    // behind SPS/PPS is still marked as a key frame.
                    flags = if (_frameType == CODEC_TYPE_FRAME_DATA) {
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    } else if (_frameType == CODEC_TYPE_FRAME_PARTIAL) {
                        MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                    } else {
                        0
                    }
                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] render offset=$offset flags=$flags after SPS/PPS (${sizeReal - offset})")
                    }
                } else {
                    if (VERBOSE) {
                        LOG.d(libraryName, "[$mArrayId] render frame sized $sizeReal")
                    }
                }
                // check key frame
                if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    // The first key frame keys the renderer and raises frame1stkey for
                    // onRendererDrawn.
                    if (DEBUG) LOG.d(libraryName, "[$mArrayId] get key frame.")
                    if (mRenderer!!.frameKeyed == false) {
                        mRenderer!!.frameKeyed = true
                        frame1stkey = true
                    }
                } else if (mRenderer!!.frameKeyed == false) {
                    // Before the first key frame, partial frames still pass; any other unit is
                    // dropped and counted in inFail.
                    if (flags == MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) {
                        if (DEBUG) LOG.i(libraryName, "[$mArrayId] no first key frame, continue anyway.")
                    } else {
                        if (DEBUG) LOG.i(libraryName, "[$mArrayId] not video frame ($flags), rendering aborted.")
                        inFail++
                        return
                    }
                }
                // get timeout
                val timeout = if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) hwdecKeyTimeout else hwdecTimeout
                // get input buffer
                var inIndex = try {
                    // A longer wait for key frames reduces the chance of losing the unit that
                    // decoding depends on. A failed dequeue drops the unit.
                    mediaCodec!!.dequeueInputBuffer(timeout)
                } catch (e: IllegalStateException) {
                    LOG.e(libraryName, "[$mArrayId] media codec dequeue input buffer failed!")
                    -1
                }
                // check valid
                if (inIndex < 0) {
                    if (VERBOSE) {
                        LOG.w(libraryName, "[$mArrayId] fail to get render input buffer${if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) " (key)" else ""}!")
                    }
                    inFail++
                    return
                }
                // fill data
                try {
                    var buf = mediaCodec!!.getInputBuffer(inIndex)
                    if (buf == null) {
                        if (VERBOSE) {
                            LOG.e(libraryName, "fails to get input buffer [$inIndex]!")
                        }
                        inFail++
                        return
                    } else {
                        // The buffer is cleared before each fill, and the parameter-set prefix is
                        // left out: sizeReal minus offset bytes from offset.
                        buf.clear()
                        buf.put(ptr, offset, sizeReal - offset)
                        mediaCodec!!.queueInputBuffer(inIndex, 0, sizeReal - offset, 0, flags)
                    }
                } catch (e: IllegalStateException) {
                    LOG.e(libraryName, "[$mArrayId] media codec queue input buffer failed!")
                    return
                }
                // set once an output buffer has been released during this call
                var released = false
                // decoding processing
                do {
                    // get output buffer
                    var outIndex = 0
                    try {
                        // Waits up to HW_DEC_OUTPUT_TIMEOUT microseconds. The loop keeps draining
                        // while indices are valid and ends on the first negative code.
                        outIndex = mediaCodec!!.dequeueOutputBuffer(mediaBufferInfo!!, HW_DEC_OUTPUT_TIMEOUT.toLong())
                    } catch (e: IllegalStateException) {
                        LOG.e(libraryName, "[$mArrayId] media codec dequeue output buffer failed!")
                        return
                    }
                    // check valid
                    if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // no need to do anything
                        if (DEBUG) LOG.d(
                            libraryName,
                            "[$mArrayId] INFO_OUTPUT_BUFFERS_CHANGED"
                        )
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // update render output format
                        yuvRate = yw.toFloat() / uvw.toFloat()
                        try {
                            outputFormat = mediaCodec!!.outputFormat
                        } catch (e: IllegalStateException) {
                            LOG.e(libraryName, "[$mArrayId] media codec get output format failed!")
                            return
                        }
                        // Chroma size follows the ratio passed by the caller; for example, yw 1920
                        // and uvw 960 give yuvRate 2.0, so a 1920x1088 output gets 960x544 chroma.
                        outYW = outputFormat!!.getInteger(MediaFormat.KEY_WIDTH)
                        outYH = outputFormat!!.getInteger(MediaFormat.KEY_HEIGHT)
                        outUVW = (outYW.toFloat() / yuvRate).toInt()
                        outUVH = (outYH.toFloat() / yuvRate).toInt()
                        // log format
                        if (DEBUG) LOG.d(
                            libraryName,
                            "[$mArrayId] INFO_OUTPUT_FORMAT_CHANGED (${outYW}x$outYH) format : $outputFormat"
                        )
                    } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // TRY_AGAIN_LATER counts as a failure only when no buffer was released in
                        // this call; it also ends the loop.
                        if (!released) {
                            if (VERBOSE) {
                                LOG.d(libraryName, "[$mArrayId] INFO_TRY_AGAIN_LATER: ${mediaBufferInfo!!.flags}")
                            }
                            outFail++
                        }
                    } else if (outIndex < 0) {
                        if (DEBUG) LOG.d(libraryName, "[$mArrayId] illegal output buffer index $outIndex: ${mediaBufferInfo!!.flags}")
                        outFail++
                        return
                    } else {
                        val flags = mediaBufferInfo!!.flags
                        try {
                            // Configuration output is released with render set to true, and its
                            // release still counts as a released buffer.
                            if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                if (DEBUG) {
                                    // log
                                    LOG.w(libraryName, "[$mArrayId] init for SPS/PPS!")
                                }
                                // no output for SPS/PPS
                                mediaCodec!!.releaseOutputBuffer(outIndex, true)
                            } else if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                if (DEBUG) LOG.w(
                                    libraryName,
                                    "[$mArrayId] meet end of stream, stop now..."
                                )
                                // meet end of stream, stop now
                                mediaCodec!!.releaseOutputBuffer(outIndex, true)
                                // End of stream schedules stop(false) 500 ms later on the view
                                // thread instead of stopping inside the monitor.
                                startRendererTimer("later stop", Runnable {
                                    stop(false)
                                }, 500)
                                return
                            } else {
                                if (VERBOSE) LOG.d(
                                    libraryName,
                                    "[$mArrayId] release buffer [$outIndex] ... (${if (isPreviewOn) "on" else "off"})"
                                )
                                try {
                                    // The render flag follows isPreviewOn, so with preview off the
                                    // frame is decoded but not drawn.
                                    mediaCodec!!.releaseOutputBuffer(outIndex, isPreviewOn)
                                } catch (e: IllegalStateException) {
                                    LOG.e(libraryName, "[$mArrayId] media codec release output buffer 3 failed!")
                                    return
                                }
                            }
                        } catch (e: IllegalStateException) {
                            LOG.e(libraryName, "[$mArrayId] media codec release output buffer failed!")
                            return
                        }
                        released = true
                    }
                } while (!isReleasing && outIndex >= 0)
            } else {
                LOG.w(libraryName, "[$mArrayId] hw codec stopped!")
            }
        }
    }
    private fun notifyWindowAndStop() {
        return // todo: meet end stream...
    }

    private fun renderYUVImage(
        yPlane: ByteArray?,
        uPlane: ByteArray?,
        vPlane: ByteArray?,
        width: Int,
        height: Int,
        strideY: Int,
        strideUV: Int
    ) {
        // Sizes the renderer buffers before uploading planes, so a size change between frames is
        // applied first.
        if (yPlane != null && !isStopping) {
            if (mRenderer != null) {
                mRenderer!!.updateBuffers(width, height, strideY, strideUV)
                mRenderer!!.updateImage(yPlane, uPlane, vPlane)
            }
        }
    }

    // Clearing the sized time makes checkStreaming wait for video and makes audio report stream
    // start again.
    private fun resetVideoWH() {
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] reset video WH")
        }
        videoSizedTime = 0L
    }

    // Compresses the bitmap to JPEG at quality 90 and writes it either through MediaStore
    // (withContext) or to a plain file. Returns the resulting Uri, or null on failure, and a
    // failed MediaStore write removes its row.
    private fun saveSnapshot(bitmap: Bitmap, filePath: String, withContext: Boolean): Uri? {
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] save snapshot...")
        }
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        val inputStream = ByteArrayInputStream(outputStream.toByteArray())
        var success = true
        var uri: Uri? = null
        try {
            if (withContext) {
                // "folder/name" is stored through MediaStore under Pictures/folder
                val parts = filePath.split("/")
                // For example, "Cam/shot" gives display name "shot" and relative path
                // Pictures/Cam. A path without a slash gives an empty folder.
                val displayName = parts[parts.size - 1]
                val folder = if (parts.size == 2) parts[0] else ""
                val now = System.currentTimeMillis()
                val values = ContentValues()
                values.put("_display_name", displayName)
                values.put("title", displayName)
                values.put("mime_type", "image/jpeg")
                values.put("date_added", now / 1000)
                values.put("datetaken", now)
                values.put("relative_path", Environment.DIRECTORY_PICTURES + "/" + folder)
                // The row is created before writing, so a failed copy leaves a row that is deleted
                // below.
                uri = mContext.contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values)
                val output = mContext.contentResolver.openOutputStream(uri!!)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    output!!.write(buffer, 0, read)
                }
                output!!.close()
            } else {
                // With an absolute path the file is written directly and returned as a file Uri.
                val file = File(filePath)
                val output = FileOutputStream(file)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                output.close()
                uri = Uri.fromFile(file)
            }
        } catch (e: Exception) {
            LOG.printStackTrace(libraryName, e)
            success = false
        }
        try {
            outputStream.close()
        } catch (e: IOException) {
            LOG.printStackTrace(libraryName, e)
        }
        try {
            inputStream.close()
        } catch (e: IOException) {
            LOG.printStackTrace(libraryName, e)
        }
        var result: Uri? = null
        // A failed write returns null; only MediaStore rows are removed, and a partial plain file
        // remains.
        if (!success) {
            // drop the half-written MediaStore entry
            if (withContext && uri != null) {
                mContext.contentResolver.delete(uri, null, null)
            }
        } else {
            result = uri
        }
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] save snapshot done.")
        }
        return result
    }

    private fun setFisheyeParams(
        ipcam: Boolean,
        autoSwitch: Boolean,
        up: Boolean,
        latLimit: Float,
        rx: Float,
        ry: Float,
        cx: Float,
        cy: Float
    ) {
        // Creates the fisheye parameters on first use and overwrites the radius, center,
        // orientation and latitude limit. The GL type switches to fisheye only for ipcam with
        // autoSwitch while GL parameters exist and have not been switched.
        if (this.fParams == null) {
            this.fParams = FisheyeParams()
        }
        if (DEBUG) {
            LOG.d(
                libraryName,
                "set fisheye params: " + (if (up) "up (" else "(") + rx.toString() + "," + ry.toString() + ") at (" + cx.toString() + "," + cy.toString() + ") LA=" + latLimit.toString()
            )
        }
        this.fParams!!.up = up
        this.fParams!!.rx = rx
        this.fParams!!.ry = ry
        this.fParams!!.cx = cx
        this.fParams!!.cy = cy
        this.fParams!!.latlimit = latLimit
        this.fParams!!.ipcam = ipcam xor true
        if (ipcam && autoSwitch && glParams != null) {
            if (!glParams!!.switched) {
                switchGLType(GLType.GLTYPE_FISHEYE, false)
            }
        }
    }

    // Starts an asynchronous renderer capture whose result arrives in onRendererCaptured. When no
    // capture can start, the listener gets null at once and the pending state is cleared.
    private fun snapshot2(outputFile: String?, targetFile: String) {
        if (m_targetSnapshot != null) {
            LOG.i(libraryName, "snapshot in progress, op aborted.")
            return
        }
        var target = targetFile
        if (outputFile == null) {
            // Without a folder, the target is an absolute path, which this code refuses above SDK
            // 29.
            if (Build.VERSION.SDK_INT > 29) {
                LOG.e(libraryName, "Cannot save snapshot with absolute path in SDK 29+.")
                return
            }
        } else {
            if (target.contains("/")) {
                LOG.e(libraryName, "Only file name is allowed.")
                return
            }
            // For example, folder "Cam" with "shot.jpg" gives "Cam/shot". Everything from the
            // first dot on is removed, so "a.b.jpg" gives "Cam/a".
            target = outputFile + "/" + target.split(".")[0]
        }
        m_targetSnapshot = target
        with_context = outputFile != null

        // A started capture keeps m_targetSnapshot set until the renderer calls back.
        if (mRenderer != null && mRenderer!!.snapshot()) {
            return
        }
        m_pSenaoMediaPlayerEventListener?.onPlayerSnapshotFinished(null)
        m_targetSnapshot = null
        with_context = false
    }

    // Tells native that the hardware codec is ready (or not) for accelerated feeding.
    private fun startAccelerator(enabled: Boolean) {
        nativeStartAccelerator(enabled)
    }

    // Starts the audio thread. It waits for start() to finish and for the read thread to start,
    // then calls nativePlayAudio repeatedly at maximum priority until playback ends or a stop
    // begins. m_bIsAudioStarted tracks its life for stop().
    private fun startAudioThread() {
        this.m_bIsAudioStarted = true
        val audioThread = object: Thread() {
            override fun run() {
                // Waiting out isStarting ensures the read thread field is assigned before the next
                // test reads it.
                while (this@SenaoMediaPlayer.isStarting) {
                    this@SenaoMediaPlayer.getSleep(100)
                }

                // Polls every 200 ms while the read thread is alive but has not started reading,
                // and gives up on release or stop.
                while(this@SenaoMediaPlayer.m_ReadFileThread != null && this@SenaoMediaPlayer.m_ReadFileThread!!.isAlive && !this@SenaoMediaPlayer.m_bIsReadStarted && this@SenaoMediaPlayer._isPlaying) {
                    this@SenaoMediaPlayer.getSleep(200)
                    if (this@SenaoMediaPlayer.isReleasing || this@SenaoMediaPlayer.isStopping()) {
                        break
                    }
                }

                if (!this@SenaoMediaPlayer.isReleasing && !this@SenaoMediaPlayer.isStopping()) {
                    if (DEBUG) {
                        LOG.d(libraryName, "[${this@SenaoMediaPlayer.mArrayId}] start audio...")
                    }

                    this@SenaoMediaPlayer.getSleep(200)
                    priority = MAX_PRIORITY
                    // nativePlayAudio is called again each time it returns; isStopping is what
                    // ends the loop during stop().
                    while (this@SenaoMediaPlayer._isPlaying) {
                        if (this@SenaoMediaPlayer.isStopping()) {
                            break
                        } else {
                            this@SenaoMediaPlayer.nativePlayAudio()
                        }
                    }
                    this@SenaoMediaPlayer.m_bIsAudioStarted = false

                    if (DEBUG) {
                        LOG.d(libraryName, "[${this@SenaoMediaPlayer.mArrayId}] audio stopped")
                    }
                } else {
                    this@SenaoMediaPlayer.m_bIsAudioStarted = false
                }
            }
        }
        audioThread.also {
            this.m_RenderAudioThread = it
        }.start()
    }

    // Starts native recording when external storage is mounted. Without an encoder folder, it
    // records to the given absolute path (refused above SDK 29); with one, it records into a
    // temporary app file and stores "temp+folder+name" for stopRecording to move into MediaStore.
    private fun startRecording2(outputEncoder: String?, outputFile: String): Boolean {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            var fp = outputFile
            if (outputEncoder == null) {
                if (Build.VERSION.SDK_INT > 29) {
                    LOG.e(libraryName, "Cannot save snapshot with absolute path in SDK 29+.")
                    return false
                }
                this.m_strVideoPath = outputFile
            } else {
                if (outputFile.contains("/")) {
                    LOG.e(libraryName, "Only file name is allowed.")
                    return false
                }
                // temporary record file, encoder and target name joined by "+"
                val mFile = File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), TEMP_RECORD_FILE)

                // A leftover temporary file is deleted so the new recording starts empty.
                if (mFile.exists()) mFile.delete()
                // For example, folder "Cam" and "clip.avi" give "<temp path>+Cam+clip". This works
                // only when none of the three parts contains '+'.
                this.m_strVideoPath = mFile.absolutePath + "+" + outputEncoder + "+" + outputFile.split(".")[0]
            }

            this.with_videoContext = outputEncoder != null
            if (this.with_videoContext) {
                // Native always records to the temporary file, the part before the first '+'.
                fp = this.m_strVideoPath!!.split("+")[0]
            }
            if (DEBUG) {
                LOG.d(libraryName, "record to $fp")
            }

            // Recording is marked before the native call, and recordedTime counts from here.
            isRecording = true
            m_lBeginRecTime = getCurrentTimeInSeconds()
            // With fisheye parameters set, the fisheye variant receives them together with the
            // path.
            fParams?.run {
                return this@SenaoMediaPlayer.nativeStartFisheyeRecording(fp, up, rx, ry, cx, cy, latlimit)
            }
            return this.nativeStartRecording(fp)
        } else {
            LOG.e(libraryName, "Error found in external storage state")
            return false
        }
    }

    // Schedules one task on the view's thread after the delay, replacing any earlier pending task.
    // Nothing is scheduled, and false is returned, without a view or while not playing; the same
    // test runs again when the timer fires.
    private fun startRendererTimer(taskName: String, task: Runnable, delay: Long): Boolean {
        stopRendererTimer()

        val valid = (view != null) && isPlaying
        if (valid) {
            if (DEBUG) {
                LOG.d(libraryName, "renderer timer: $taskName")
            }
            taskName.also { rendererTaskName = it }
            Timer().also {
                rendererTimer = it
            }.schedule(
                object: TimerTask() {
                    override fun run() {
                        if (this@SenaoMediaPlayer.view != null && this@SenaoMediaPlayer.isPlaying) {
                            // View.post runs the task on the view's thread, so renderer calls
                            // happen off the timer thread.
                            this@SenaoMediaPlayer.view!!.view.post(task)
                        }
                        rendererTimer = null
                    }
                },
                delay
            )
        } else if (DEBUG) {
            LOG.i(libraryName, "renderer timer: fail to $taskName")
        }
        return valid
    }

    // Restarts the connection checker: first run after CHECK_TIMEOUT_STARTTIME (3000 ms), then
    // every CHECK_TIMEOUT_INTERVAL (1000 ms), on a daemon timer. startTimeout is its base time
    // while no frames have been seen.
    private fun startTimeoutCheck() {
        stopTimeoutCheck()
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] start timeout checker...")
        }
        startTimeout = System.currentTimeMillis()
        connectTimer = Timer(true)
        val checker = MyTimerTask()
        connectChecker = checker
        try {
            // A timer that cannot schedule is torn down at once, leaving no checker.
            connectTimer!!.scheduleAtFixedRate(checker, CHECK_TIMEOUT_STARTTIME.toLong(), CHECK_TIMEOUT_INTERVAL.toLong())
        } catch (e: IllegalStateException) {
            LOG.printStackTrace(libraryName, e)
            stopTimeoutCheck()
        }
    }

    // Events raised before a listener is attached are queued
    private fun trigger(event: Int, data: String?) {
        // Events are dropped during release. Without a listener only the code is queued, and the
        // data text is lost.
        if (isReleasing) return
        if (m_pSenaoMediaPlayerEventListener == null) {
            synchronized(mQueuedEvents) { mQueuedEvents.add(event) }
        } else m_pSenaoMediaPlayerEventListener!!.onPlayerEventReceived(event, data, this)
    }

    // Starts the video thread. It waits like the audio thread, then calls nativePlayVideo
    // repeatedly until playback ends or a stop begins. m_bIsVideoStarted lets stop() know whether
    // to keep waiting.
    private fun startVideoThread() {
        m_bIsVideoStarted = true
        val thread = object : Thread() {
            override fun run() {
                while (isStarting) getSleep(100)
                while (m_ReadFileThread != null && m_ReadFileThread!!.isAlive && !m_bIsReadStarted && _isPlaying) {
                    getSleep(200)
                    if (isReleasing || isStopping) break
                    if (DEBUG) LOG.d(
                        libraryName,
                        "[$mArrayId] waiting for read file starting..."
                    )
                }

                if (isReleasing || isStopping) {
                    m_bIsVideoStarted = false
                    return
                }

                if (DEBUG) LOG.d(libraryName, "[$mArrayId] start video...")
                getSleep(200)
                while (_isPlaying && !isStopping) nativePlayVideo()
                m_bIsVideoStarted = false
                if (DEBUG) LOG.d(libraryName, "[$mArrayId] video stopped")
            }
        }
        m_RenderVideoThread = thread
        thread.start()
    }

    // Stops playback. It keeps a cached frame, shuts down live output, timers and recording,
    // disables preview and decoding, stops native playback, then waits for or interrupts the read,
    // video and audio threads and closes audio. Calls while already stopping, or while neither
    // playing nor starting, return at once.
    private fun stop(bForceStop: Boolean) {
        if (isStopping || (!_isPlaying && !isStarting)) return

        isStopping = true
        // Caches the last frame before the renderer is cleared, when frame caching is enabled.
        getCachedFrame(true)
        if (DEBUG) LOG.d(
            libraryName,
            "[$mArrayId] stopping..." + if (isHwReady) " H/W total=$totalGot, fail in/out=$inFail/$outFail"
            else ""
        )
        disableLiveShow()
        stopRendererTimer()
        if (isRecording) stopRecording()

        // A stop arriving during start() waits until all threads exist, so none of them is missed.
        while (isStarting) getSleep(200)

        // Disabling preview and decoding first means no new frames are drawn or decoded while
        // threads wind down.
        enablePreview(false)
        enableDecode(false)

        if (mRenderer != null) mRenderer!!.clear()
        LOG.e(libraryName, "[$mArrayId] [stop] timer...")
        stopTimeoutCheck()
        LOG.e(libraryName, "[$mArrayId] [stop] nativeStop...")
        // a successful forced stop lets the render threads be interrupted instead of awaited
        val bSkipWaiting = if (bForceStop) nativeForceStop() else nativeStop()
        // A short pause lets native act on the stop before thread states are checked.
        getSleep(100)
        LOG.e(libraryName, "[$mArrayId] [stop] m_ReadFileThread...")
        var nCount = 0
        // Waits about 1 s (10 rounds of 100 ms) for the read thread while still playing, then
        // interrupts it if it is alive.
        while (m_ReadFileThread != null && m_ReadFileThread!!.isAlive) {
            if (DEBUG) LOG.d(
                libraryName,
                "[$mArrayId] waiting for m_ReadFileThread dead..."
            )
            getSleep(100)
            if (_isPlaying && ++nCount <= 10) continue
            break
        }
        if (m_ReadFileThread != null && m_ReadFileThread!!.isAlive) {
            LOG.e(libraryName, "force kill read file thread...")
            try {
                m_ReadFileThread!!.interrupt()
            } catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
            }
        }
        if (localDownloader != null) {
            LOG.e(
                libraryName,
                "[$mArrayId] [stop] cancel local downloader..."
            )
            localDownloader!!.cancel(true)
            localDownloader = null
        }
        LOG.e(libraryName, "[$mArrayId] [stop] m_RenderVideoThread...")
        // The render threads are waited for only while their started flags stay true; after a
        // successful forced stop they are interrupted instead.
        if (!bSkipWaiting) {
            while (m_RenderVideoThread != null && m_RenderVideoThread!!
                    .isAlive
            ) {
                if (DEBUG) LOG.d(
                    libraryName,
                    "[$mArrayId] waiting for m_RenderVideoThread dead..."
                )
                getSleep(100)
                if (m_bIsVideoStarted) continue
                break
            }
        } else if (m_RenderVideoThread != null && m_RenderVideoThread!!.isAlive) {
            LOG.e(libraryName, "force kill video thread...")
            try {
                m_RenderVideoThread!!.interrupt()
            } catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
            }
        }
        LOG.e(libraryName, "[$mArrayId] [stop] m_RenderAudioThread...")
        if (!bSkipWaiting) {
            while (m_RenderAudioThread != null && m_RenderAudioThread!!
                    .isAlive
            ) {
                if (DEBUG) LOG.d(
                    libraryName,
                    "[$mArrayId] waiting for m_RenderAudioThread dead..."
                )
                getSleep(100)
                if (m_bIsAudioStarted) continue
                break
            }
        } else if (m_RenderAudioThread != null && m_RenderAudioThread!!.isAlive) {
            LOG.e(libraryName, "force kill audio thread...")
            try {
                m_RenderAudioThread!!.interrupt()
            } catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
            }
        }
        // Audio is closed last, after the audio thread can no longer write to the track.
        closeAudioDevice()
        m_ReadFileThread = null
        m_RenderVideoThread = null
        m_RenderAudioThread = null
        m_bNotifyStarted = false
        // The screen is masked again, so the next start shows no stale picture until enough frames
        // arrive.
        if (m_pSenaoMediaPlayerEventListener != null) m_pSenaoMediaPlayerEventListener!!.onPlayerScreenMask(
            true
        )
        m_targetSnapshot = null
        with_context = false
        isStopping = false
        LOG.d(libraryName, "[$mArrayId] [stop] done...")
    }

    // Cancels the pending renderer task, if there is one.
    private fun stopRendererTimer() {
        if (rendererTimer == null) return
        if (rendererTaskName != null && DEBUG) LOG.i(
            libraryName,
            "renderer timer: stop $rendererTaskName"
        )
        rendererTimer!!.cancel()
        rendererTimer = null
        rendererTaskName = null
    }

    // Also resets the timeout index, so a restarted checker begins at the first wait limit.
    private fun stopTimeoutCheck() {
        if (connectTimer != null) {
            connectTimer!!.cancel()
            connectChecker!!.cancel()
            connectChecker = null
            connectTimer = null
        }
        m_nCheckConnectIndex = 0
    }

    // Checks whether the running codec's capabilities for mediaMime list the color format.
    // Requires a codec.
    private fun supportColorFormat(colorFormat: Int): Boolean {
        val codecInfo = mediaCodec!!.codecInfo
        val caps = codecInfo.getCapabilitiesForType(mediaMime)
        var colorDesp = ""
        var bSupport = false
        for (i in caps.colorFormats) {
            if (i == colorFormat) bSupport = true
            colorDesp += "$i, "
        }
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] supported color format: $colorDesp")
        return bSupport
    }

    // Applies a new video size. GL parameters record the video and preview sizes and the fisheye
    // parameters, and MSG_VIDEO_CHANGE reports the preview size for non-plain types and the video
    // size otherwise; for example, 1920x1080 under fisheye with the default preview reports
    // "800x600".
    private fun updateScreenParams(w: Int, h: Int, pixelAspectRatioX: Int, pixelAspectRatioY: Int) {
        if (glParams != null) {
            val type = glType
            val subtyped = isSubtyped
            if (DEBUG) LOG.d(
                libraryName,
                "update video change: $w" + "x" + h + "...[" + mArrayId + "] " + getGLTypeString(
                    type
                ) + if (subtyped) " subtyped" else ""
            )
            glParams!!.setVideoSize(w, h)
            glParams!!.setPreviewSize(previewWidth, previewHeight)
            glParams!!.params = fParams
            if (glParams!!.type != GLType.GLTYPE_PLAIN)
                trigger(MSG_VIDEO_CHANGE, previewWidth.toString() + "x" + previewHeight)
            else
                trigger(MSG_VIDEO_CHANGE, "$w" + "x" + h)
        } else {
            if (DEBUG) LOG.d(libraryName, "update video change: $w" + "x" + h + "...[" + mArrayId + "]")
            trigger(MSG_VIDEO_CHANGE, "$w" + "x" + h)
        }
        // Marks the video as sized, which checkStreaming, audio start reporting and the renderer
        // checks rely on.
        videoSizedTime = System.currentTimeMillis()
    }

    // Copies an ARGB_8888 bitmap into a byte array and hands it to the renderer as an overlay,
    // returning the renderer's id. Returns -1 unless started with a ready hardware codec and a
    // renderer.
    fun addOverlay(pic: Bitmap, posX: Int, posY: Int, layer: Int, enabled: Boolean): Long {
        if (!isStarted || !isHwReady) return -1
        if (mRenderer == null) return -1
        if (pic.config != Bitmap.Config.ARGB_8888) return -1
        val w = pic.width
        val h = pic.height
        // Four bytes per pixel; for example, 100x50 needs 20000 bytes.
        val buf = ByteArray(w * h * 4)
        pic.copyPixelsToBuffer(ByteBuffer.wrap(buf))
        return mRenderer!!.addOverlay(enabled, buf, layer, posX, posY, w, h)
    }

    // Resumes native streaming when there is no video or the video size is known.
    fun checkStreaming() {
        if (!withVideo || videoSizedTime > 0L) nativePlayStream(true)
    }

    fun clearOverlays() {
        if (mRenderer != null) mRenderer!!.clearOverlays()
    }

    fun clearScreen() {
        if (mRenderer != null) mRenderer!!.clearScreen()
    }

    // Drops the live handler and turns both live outputs off.
    fun disableLiveShow() {
        if (liveHandler != null) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] shutdown live show...")
            liveHandler = null
            onAudioLive = false
            onVideoLive = false
        }
    }

    // Records and forwards the decode switch. stop and setView turn it off, and prepare resets the
    // field to on.
    fun enableDecode(isDecoderOn: Boolean) {
        if (DEBUG) LOG.d(
            libraryName,
            "[" + mArrayId + "] enable decode " + if (isDecoderOn) "on" else "off"
        )
        this.isDecoderOn = isDecoderOn
        nativeEnableDecode(isDecoderOn)
    }

    // Switches between the equirectangular model and plain, clearing fisheye parameters. Requires
    // a renderer.
    fun enableEquirectangularModel(enabled: Boolean) {
        glParams = if (enabled) GLParams(GLModel.GLMODEL_EQUIRECT)
        else null

        fParams = null

        mRenderer!!.setGLModel(
            if (glParams == null) GLModel.GLMODEL_PLANAR
            else glParams!!.model
        )
    }

    // Plain and panorama count as planar projections; equirect and fisheye count as spherical.
    val isProjectionPlanar: Boolean
        get() {
            val type = glType
            return type == GLType.GLTYPE_PLAIN || type == GLType.GLTYPE_PANORAMA
        }
    val isProjectionSpherical: Boolean
        get() {
            val type = glType
            return type == GLType.GLTYPE_EQUIRECT || type == GLType.GLTYPE_FISHEYE
        }

    ///////////////////////////////////////////////////////////////////////////
    // Video filter related
    override val glType: GLType
        get() = if (glParams == null) GLType.GLTYPE_PLAIN else glParams!!.type
    // Defaults to planar when no GL parameters exist.
    val glModel: GLModel
        get() = if (glParams == null) GLModel.GLMODEL_PLANAR else glParams!!.model
    val isGLSubtyped: Boolean
        get() = if (glParams == null) false else glParams!!.subtype

    // Returns false when the state does not change, so callers can tell whether they switched it.
    fun enablePreview(isEnabled: Boolean): Boolean {
        if (isPreviewOn == isEnabled) return false // duplicated => error
        if (DEBUG) LOG.d(
            libraryName,
            "[" + mArrayId + "] enable preview " + if (isEnabled) "on" else "off"
        )
        isPreviewOn = isEnabled
        return true
    }

    ///////////////////////////////////////////////////////////////////////////
    // Video live related
    val isLiveShowOn: Boolean
        get() = onVideoLive && isPlaying
    // Muted means audio forwarding is off, whether or not live show is configured.
    val isLiveShowMuted: Boolean
        get() = !onAudioLive

    // Configures live output for a handler: the requested size must fit the rendered frame, and
    // fps and bps must be positive. It centers the live area and sends video and audio config to
    // the handler after 50 ms on the view thread. Both outputs stay off until startLiveShow.
    fun enableLiveShow(
        handler: SenaoMediaPlayerLiveStreamHandler?,
        width: Int,
        height: Int,
        fps: Int,
        bps: Int
    ): Boolean {
        if (handler == null) {
            LOG.e(libraryName, "config live fail: null callback!")
            return false
        }
        if (liveHandler != null) {
            LOG.e(libraryName, "config live fail: live show already starts...")
            return false
        }
        if (mRenderer == null) {
            LOG.e(libraryName, "config live fail: illegal player!")
            return false
        }
        // For example, a 1920x1080 renderer with a 1280x720 request places the live area at
        // (320,180).
        if (width <= 0 || height <= 0 || mRenderer!!.w < width || mRenderer!!.h < height) {
            LOG.e(libraryName, "config live fail: video dimension!")
            return false
        }
        if (fps <= 0 || bps <= 0) {
            LOG.e(libraryName, "config live fail: video frame rate!")
            return false
        }
        onAudioLive = false
        onVideoLive = false
        liveHandler = handler
        liveFps = fps
        liveBps = bps
        // center the live area inside the rendered frame
        mRenderer!!.liveX = (mRenderer!!.w - width) / 2
        mRenderer!!.liveY = (mRenderer!!.h - height) / 2
        mRenderer!!.liveW = width
        mRenderer!!.liveH = height
        if (DEBUG) LOG.d(
            libraryName,
            "[" + mArrayId + "] config live show video...(" + width + "x" + height + ") at (" +
                    mRenderer!!.liveX + "," + mRenderer!!.liveY + ")"
        )
        // The config is posted only while playing with a view, and audio config is sent only if a
        // track exists.
        startRendererTimer("config live done", Runnable {
            liveHandler!!.onLiveVideoConfig(getLiveImageFormat(mRenderer!!))
            if (m_AudioTrack != null) {
                liveHandler!!.onLiveAudioConfig(
                    getLiveSoundFormat(m_AudioTrack!!),
                    m_AudioTrack!!.sampleRate,
                    m_AudioTrack!!.channelCount,
                    audioUnitSize
                )
            }
        }, 50L)
        return true
    }

    // Turning fisheye on creates fisheye GL parameters with the built-in calibration constants;
    // turning it off returns to plain. Requires a renderer.
    fun enableFisheyeModel(isFisheye: Boolean) {
        if (fParams != null) fParams = null
        if (isFisheye) {
            glParams = GLParams(GLModel.GLMODEL_FISHEYE)
            setFisheyeParams(
                true, false, FISHEYE1225_FACEUP,
                FISHEYE1225_UPDOWN_LIMIT,
                FISHEYE1225_RADIUS_X.toFloat(), FISHEYE1225_RADIUS_Y.toFloat(),
                FISHEYE1225_CENTER_X.toFloat(), FISHEYE1225_CENTER_Y.toFloat()
            )
        } else glParams = null
        mRenderer!!.setGLModel(glModel)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Custom setting
    val playbackProgress: Long
        get() = playbackTime
    // Both values come straight from native.
    val playbackDuration: Long
        get() = nativeGetPlaybackDuration()

    // Scale and scroll queries return neutral values (1 for scale, 0 for scroll) without a
    // renderer.
    fun getScaleX(f: Float, f2: Float): Float {
        return if (null == mRenderer) 1f else mRenderer!!.getScaleX(f, f2)
    }

    fun getScaleY(f: Float, f2: Float): Float {
        return if (null == mRenderer) 1f else mRenderer!!.getScaleY(f, f2)
    }

    fun getScrollX(f: Float, f2: Float): Float {
        return if (null == mRenderer) 0f else mRenderer!!.getScrollX(f, f2)
    }

    fun getScrollY(f: Float, f2: Float): Float {
        return if (null == mRenderer) 0f else mRenderer!!.getScrollY(f, f2)
    }

    // True from the start of start() until a stop begins.
    fun isStarted(): Boolean {
        return (_isPlaying || isStarting) && !isStopping
    }

    // Playing excludes the stopping phase, so timers and retries stop scheduling as soon as stop
    // begins.
    val isPlaying: Boolean
        get() = _isPlaying && !isStopping
    // Returns -1 except while playing, so stale tags are never reported.
    val streamTag: Long
        get() = if (_isPlaying && !isStopping) mStreamTag else -1L
    // Returns -1 when not playing.
    val timeoutIndex: Int
        get() = if (!isPlaying) -1 else m_nCheckConnectIndex

    fun hasVideo(): Boolean {
        return withVideo
    }

    // True only when a software pixel format with known bytes per pixel was recorded.
    override val isPixelFramed: Boolean
        get() = pixelFactor > 0
    // Hardware acceleration state and video size are read from native on each access.
    override val isHwAccel: Boolean
        get() = nativeGetHwAccel()
    override val videoWidth: Int
        get() = nativeGetVideoWidth()
    override val videoHeight: Int
        get() = nativeGetVideoHeight()
    // Returns -1 during release, with caching off, or without a renderer.
    fun getCachedFrameNumber(): Long =
        if (isReleasing || !isCacheFrameRequired || mRenderer == null) (-1).toLong() else mRenderer!!.cachedFrameNumber

    // Disabling frame caching recycles and forgets the renderer's cached bitmap.
    fun enableFrameCache(isEnabled: Boolean) {
        if (DEBUG) Log.d(libraryName, if (isEnabled) "enable frame cache." else "disable frame cache.")
        isCacheFrameRequired = isEnabled
        if (!isCacheFrameRequired) if (mRenderer != null) {
            mRenderer!!.cachedFrameNumber = 0
            val cacheFrame = mRenderer!!.cachedFrame
            mRenderer!!.cachedFrame = null
            cacheFrame?.recycle()
        }
    }

    // Optionally asks the renderer for a fresh capture and waits, polling every 30 ms for at most
    // 100 rounds (about 3 s). A zero-sized bitmap is discarded. Returns whatever bitmap the
    // renderer then holds.
    fun getCachedFrame(isNeedCachedFrame: Boolean): Bitmap? {
        if (isReleasing || !isCacheFrameRequired) return null
        if (null == mRenderer) return null
        var w = 0
        var h = 0
        // When cacheFrame returns false, no wait happens and the previous cached bitmap is
        // returned.
        if (isNeedCachedFrame) if (mRenderer!!.cacheFrame()) {
            var count = 0
            while (mRenderer!!.caching) {
                if (DEBUG) LOG.d(libraryName, "frame cache (" + mRenderer!!.cachedFrameNumber + ") in progress...")
                try {
                    Thread.sleep(30)
                    if (++count > 100) {
                        if (DEBUG) LOG.w(
                            libraryName,
                            "frame cache (" + mRenderer!!.cachedFrameNumber + ") too long, force leaving now..."
                        )
                        break
                    }
                } catch (e: InterruptedException) {
                    LOG.printStackTrace(libraryName, e)
                    break
                }
            }
        }
        // A bitmap with no width or height is recycled, so null is returned.
        val bitmap = mRenderer!!.cachedFrame
        if (bitmap != null) {
            w = bitmap.width
            h = bitmap.height
            if (w <= 0 || h <= 0) {
                mRenderer!!.cachedFrame = null
                bitmap.recycle()
            }
        }
        if (DEBUG) LOG.d(
            libraryName,
            "get cached frame " + w + "x" + h + " (" + mRenderer!!.cachedFrameNumber + ")"
        )
        return mRenderer!!.cachedFrame
    }

    val resultCode: Int
        get() = nativeGetResultCode()
    val playbackTime: Long
        get() = nativeGetPlaybackTime()
    // Seconds since recording started, or 0 when not recording; the begin time is set by
    // startRecording2 and cleared by stopRecording.
    val recordedTime: Long
        get() {
            val now = getCurrentTimeInSeconds()
            return if (m_lBeginRecTime != 0L) now - m_lBeginRecTime else 0
        }


    // True only after a start has completed and nothing is playing, starting or stopping.
    val isStopped: Boolean
        get() = !_isPlaying && !isStarting && !isStopping && isStarted

    fun isStopping(): Boolean {
        return isStopping
    }

    override val isSubtyped: Boolean get() {
        val glParams = glParams
        return if (null != glParams) glParams.subtype else false
    }

    fun isSurfaceAvailable(): Boolean {
        return isSurfaceAvailable
    }

    val isVRType: Boolean
        get() = isVRType(glType)
    val isVideoSized: Boolean
        get() = videoSizedTime > 0
    // True when less than 10 MB is free; for example, 2000 blocks of 4096 bytes give 8192000
    // bytes, which is 7 MB.
    val isStorageEmpty: Boolean
        get() {
            val sd = Environment.getExternalStorageDirectory()
            val path = sd.path
            val stat = StatFs(path)
            // free size in MB
            return stat.blockSize.toLong() * stat.availableBlocks / 1048576 < 10
        }
    // Streaming state is hidden while not playing.
    val isStreaming: Boolean
        get() {
            return if (!isPlaying) false else isStreamingOn
        }

    // Receives a renderer capture. With a snapshot pending, it saves the bitmap, reports the Uri,
    // recycles the bitmap and clears the request; otherwise it stores the bitmap as the renderer's
    // cached frame and ends the caching wait in getCachedFrame.
    override fun onRendererCaptured(bmp: Bitmap?) {
        val target = m_targetSnapshot

        if (null != target) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer captured")
            var uri: Uri? = null

            if (null != bmp) {
                uri = saveSnapshot(bmp, target, with_context)
            }

            m_pSenaoMediaPlayerEventListener?.onPlayerSnapshotFinished(uri)
            bmp?.recycle()

            m_targetSnapshot = null
            with_context = false
        } else {
            // cache frame on caching
            val renderer = mRenderer!!

            // illegal op
            if (!renderer.caching) {
                // A capture with no snapshot and no caching request is dropped.
                LOG.e(libraryName, "[$mArrayId] illegal caching op found!")
                return
            }

            if (null != renderer.cachedFrame) {
                // An older cached bitmap is recycled before being replaced.
                LOG.e(libraryName, "[$mArrayId] dirty cached frame found!")
                renderer.cachedFrame!!.recycle()
            }

            if (DEBUG) LOG.d(libraryName, "[$mArrayId] cache frame ${renderer.cachedFrameNumber}...")

            renderer.cachedFrame = bmp

            if (DEBUG) LOG.d(libraryName, "[$mArrayId] cache frame done.")

            // Clearing caching ends the polling loop in getCachedFrame.
            renderer.caching = false
        }
    }

    // After each draw it unmasks the screen once ten frames were received or the first key frame
    // was drawn, and sends MSG_FRAME_KEY1ST once. During live video it reads back the live area
    // and passes it to the handler.
    override fun onRendererDrawn(drawSuccess: Boolean) {
        if (!drawSuccess && DEBUG) Log.e(libraryName, "renderer drawing frame failed.")
        // ENOUGH_FRAME_FEED is 10, so the mask lifts after the tenth received frame even if no key
        // frame has been marked.
        if (!unmasked && getFrameNumber() >= ENOUGH_FRAME_FEED) {
            unmasked = true
            m_pSenaoMediaPlayerEventListener?.onPlayerScreenMask(false)
        }
        if (frame1stkey) {
            frame1stkey = false
            trigger(MSG_FRAME_KEY1ST, "")
            if (!unmasked) {
                unmasked = true
                m_pSenaoMediaPlayerEventListener?.onPlayerScreenMask(false)
            }
        }
        // A capture is made only when the handler reports an empty queue, so at most one pending
        // frame waits there.
        if (null != liveHandler && liveHandler!!.isLiveQueueEmpty(true) && onVideoLive) {

            mRenderer?.let { renderer ->
                val byteCount = renderer.liveW * renderer.liveH * 4
                // RGBA at 4 bytes per pixel; for example, a 1280x720 live area needs 3686400
                // bytes.
                val capturedPixels = ByteArray(byteCount)
                val capturedBB = ByteBuffer.wrap(capturedPixels)
                capturedBB.order(ByteOrder.LITTLE_ENDIAN)
                (capturedBB as Buffer).rewind()

                if (!renderer.getScreenPixels(
                        capturedBB,
                        renderer.liveX,
                        renderer.liveY,
                        renderer.liveW,
                        renderer.liveH
                    )
                ) {
                    return
                }

                liveHandler!!.onLiveVideoUpdate(capturedPixels, byteCount)
            }
        }
    }

    // For a non-hardware failure, it pauses native streaming and tears down the codec. In every
    // case it retries a surface resize 500 ms later using the view's current size.
    override fun onRendererFailed(bHwReq: Boolean) {
        if (!bHwReq) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer failed")
            surfaceReady = false
            nativePlayStream(false)
            deinitHwCodec()
        }

        // The resize runs on the view thread, where the view's width and height are current.
        startRendererTimer("later surface resize", object : Runnable {
            override fun run() {
                // screen resize
                screenWidth = view!!.view.width
                screenHeight = view!!.view.height
                resizeSurface(screenWidth, screenHeight)
            }
        }, 500)
    }

    // The probe result feeds the same set-up path as readiness.
    override fun onRendererProbed() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer probed ${screenWidth}x$screenHeight")
        prepareRenderer()
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer probe done: ${screenWidth}x$screenHeight")
    }

    // Reads the view size before preparing, because checkRendererReady needs positive dimensions.
    override fun onRendererReady() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer ready ${screenWidth}x$screenHeight")

        // screen reset
        screenWidth = view!!.view.width
        screenHeight = view!!.view.height
        prepareRenderer()

        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer ready done: ${screenWidth}x$screenHeight")
    }

    // Pauses streaming, tears down the codec and zeroes the size, so nothing is drawn until the
    // renderer is ready again.
    override fun onRendererReleased() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer release")
        surfaceReady = false
        nativePlayStream(false)
        deinitHwCodec()

        // reset screen size
        screenWidth = 0
        screenHeight = 0
    }

    // After a reload, a pending hardware request that has no codec yet starts over; otherwise a
    // renderer that is ready repaints the cached frame.
    override fun onRendererReloaded() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer reloaded ${screenWidth}x$screenHeight")
        // screen got reset
        screenWidth = view!!.view.width
        screenHeight = view!!.view.height
        if (isHwRequesting && !isHwReady) {
            deinitHwCodec()
            prepareRenderer()
        } else if (checkRendererReady()) {
            paintCache()
        }
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer reload done: ${screenWidth}x$screenHeight")
    }

    // A repeated call with the same size is ignored, so MSG_SURFACE_READY is sent once per
    // distinct surface.
    override fun onSurfaceAvailable() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] surface available")
        if (isSurfaceAvailable && screenWidth == view!!.view.width && screenHeight == view!!.view.height) {
            // eliminates 2nds re-trigger upon creation
        } else {
            isSurfaceAvailable = true
            screenWidth = view!!.view.width
            screenHeight = view!!.view.height
            trigger(
                MSG_SURFACE_READY,
                "surface ready $screenWidth" + "x" + screenHeight
            )
        }
    }

    // The gone event lets the client react; the checker then watches for the surface coming back.
    override fun onSurfaceDestroyed() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] surface destroyed")
        isSurfaceAvailable = false

        // send gone msg
        trigger(MSG_SURFACE_GONE, "surface gone")
    }

    // The attach time is the base for the checker's missing-texture and lost-renderer timing.
    override fun onWindowAttached() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] window attached")
        windowAttachedTime = System.currentTimeMillis()
    }

    override fun onWindowDetached() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] window detached")
        windowAttachedTime = 0
    }

    // Asks the renderer to redraw its last content.
    fun paintCache() {
        mRenderer?.repaint()
    }

    // control
    fun pause(pause: Boolean): Boolean {
        // The flag is set before the native call, so callbacks and the checker go quiet even if
        // the native pause fails.
        if (isReleasing) return false
        this.isPaused = pause

        // renderer pause
        mRenderer?.pause(pause)

        // native
        return nativePause(pause)
    }

    // Moving or removing overlays returns false without a renderer.
    fun placeOverlay(id: Long, xOffset: Int, yOffset: Int, layer: Int): Boolean {
        return mRenderer?.placeOverlay(id, xOffset, yOffset, layer) ?: false
    }

    // Resets the player for a new stream and asks native to prepare it, with or without hardware
    // decoding. It flushes queued events, clears the renderer and waits for its pending tasks,
    // tears down a ready codec, and restores defaults such as timeouts, preview size and counters.
    // Returns true when native returns 0.
    fun prepare(bHwReq: Boolean): Boolean {
        stopTimeoutCheck()
        cleanQueuedEvents()

        // Polls every 30 ms until the renderer has no tasks left, so old work cannot draw over the
        // new stream.
        mRenderer?.let {
            it.clear()
            it.clearScreen()
            do {
                getSleep(30)
            } while (it.hasTasks())
        }
        resetVideoWH()
        liveHandler = null
        // A codec from the previous stream must not receive the new stream's data.
        if (isHwReady) {
            deinitHwCodec()
        }
        // Textures built for the other decoding mode are cleared when the mode changes.
        if (isHwRequesting != bHwReq) {
            // hwreq change
            mRenderer?.clearTextures()
            isHwRequesting = bHwReq
        }

        // Software pixel factor and chroma layout are cleared until native reports them again.
        pixelFactor = 0
        isU1stUV = false
        isUVMixed = isU1stUV
        isPaused = false
        isStreamingOn = false
        glParams = null
        fParams = null
        previewWidth = DEFAULT_SCREEN_WIDTH
        previewHeight = DEFAULT_SCREEN_HEIGHT
        hwdecTimeout = 50000
        hwdecKeyTimeout = 100000
        isPreviewOn = false
        doubleNalu = false
        localCacheSize = 0
        withVideo = true
        isDecoderOn = true
        unmasked = false
        interBytes = 0
        interFrames = 0
        totalBytes = 0
        frameNumber = 0
        startTime = 0

        // The prepare result decides the return value; the state above is reset either way.
        return 0 == nativePrepare(bHwReq)
    }

    fun removeOverlay(id: Long): Boolean {
        return mRenderer?.removeOverlay(id) ?: false
    }


    // Forces the renderer to resize on the view's surface texture or surface holder and marks the
    // video as sized. Returns false without a view, a surface or a renderer.
    fun resizeSurface(width: Int, height: Int): Boolean {


        if (view != null) {
            if (view!! is SenaoTextureView) {
                val surface = (view as SenaoTextureView).surfaceTexture

                if (surface != null && mRenderer != null) {
                    videoSizedTime = System.currentTimeMillis()
                    mRenderer!!.forceResize(surface, width, height)
                    return true
                }
            } else if (view!! is SenaoSurfaceView) {
                val holder = (view as SenaoSurfaceView).holder

                if (holder != null && mRenderer != null) {
                    videoSizedTime = System.currentTimeMillis()
                    mRenderer!!.forceResize(holder, width, height)
                    return true
                }

            } else {
                // Any other view kind throws, because the renderer needs one of the two surface
                // sources.
                throw RuntimeException("Casting with illegal SenaoView (" +
                        view!!.javaClass.name + ")!")
            }

            LOG.e(libraryName, "[$mArrayId] failed to get SurfaceTexture!")
        }

        LOG.e(libraryName, "[$mArrayId] resize without surface!")
        return false
    }

    // Restarts natively only when a completed start is playing and not starting or stopping.
    fun restart() = if (isStopping || !_isPlaying || isStarting || !isStarted) {
        if (DEBUG)
            LOG.d(libraryName, "restart oborted.")
        false
    } else {
        nativeRestart()
    }

    // Reattaches a live handler using an earlier profile. The video must be requested and fit the
    // renderer, and the audio unit size must match the current track, so the handler keeps
    // receiving chunks of the size it was configured for.
    fun resumeLiveShow(listener: SenaoMediaPlayerLiveStreamHandler?, dw: Int, dh: Int,
                       fps: Int, bps: Int, auSize: Int, video: Boolean, audio: Boolean): Boolean {

        if (listener == null) {
            LOG.e(libraryName, "resume live fail: null callback!")
            return false
        }

        if (mRenderer == null || mRenderer!!.w < dw || mRenderer!!.h < dh) {
            LOG.e(libraryName, "resume live fail: illegal renderer!")
            return false
        }

        if (dw <= 0 || dh <= 0 || fps <= 0 || bps <= 0 || !video) {
            LOG.e(libraryName, "resume live fail: illegal video profile!")
            return false
        }

        // Fails when no track exists or the track's recorded unit differs from auSize.
        if (m_AudioTrack == null || audioUnitSize != auSize) {
            LOG.e(libraryName, "resume live fail: illegal audio track!")
            return false
        }

        liveHandler = listener
        liveFps = fps
        liveBps = bps

        // center the live picture inside the renderer
        mRenderer!!.liveX = (mRenderer!!.w - dw) / 2
        mRenderer!!.liveY = (mRenderer!!.h - dh) / 2
        mRenderer!!.liveW = dw
        mRenderer!!.liveH = dh
        onVideoLive = video
        onAudioLive = audio
        return true
    }

    // The scroll and scope calls are ignored while releasing or without a renderer.
    fun scroll(offsetX: Float, offsetY: Float, scaleX: Float, scaleY: Float) {

        if (isReleasing || mRenderer == null)
            return
        mRenderer!!.scroll(offsetX, offsetY, scaleX, scaleY)
    }

    // Seeking is delegated straight to native.
    fun seekTo(position: Long): Boolean {
        return nativeSeekTo(position)
    }


    // Keeps the level at 3 or more; for example, 1 becomes 3.
    fun setConnectTimeoutLevel(level: Int) {

        if (level < 3) {
            connectTimeoutLevel = 3
        } else {
            connectTimeoutLevel = level
        }
    }

    // Sets the native source and stamps a new stream tag, which it returns. When local caching is
    // compiled in and a cache size is set, a remote source also gets a fresh cache file passed to
    // native as a temporary source.
    fun setDataSource(path: String, w: Int, h: Int): Long {

        if (DEBUG)
            LOG.d(libraryName, "[$mArrayId] set data source: $path ($w" + "x" + "$h)")

        m_DataSourcePath = path
        // Each call gets a new millisecond tag, so two sources set in turn are told apart.
        mStreamTag = System.currentTimeMillis()
        nativeSetDataSource(m_DataSourcePath!!, w, h)


        if (WITH_LOCAL_CACHE) {

            if (localCacheSize > 0) {
                localCachePath = null
                if (isLocalUrl(path)) {
                    if (DEBUG)
                        LOG.w(libraryName, "[$mArrayId] cannot local cache for $path")

                    return mStreamTag
                }

                if (localDownloader != null) {
                    localDownloader!!.cancel(true)
                    localDownloader = null
                }

                try {
                    val output = File(mContext.filesDir, CACHE_FILE)
                    localCachePath = output.absolutePath
                    if (output.exists())
                        output.delete()

                } catch (e: Exception) {
                    LOG.printStackTrace(libraryName, e)

                    return mStreamTag
                }

                if (DEBUG)
                    LOG.d(libraryName, "[" + mArrayId + "] set local cache: " +
                            localCachePath + " (" + localCacheSize + ")")

                nativeSetTempSource(localCachePath!!)
            }
        }

        return mStreamTag

    }


    // Disabling audio also closes the device; the flag gates onAudioUpdate.
    fun setEnableAudio(bIsEnable: Boolean) {

        if (DEBUG)
            LOG.d(libraryName, "[" + mArrayId + "] enable audio: " + if (bIsEnable) "on" else "off")

        nativeEnableAudio(bIsEnable)
        if (!bIsEnable)
            closeAudioDevice()

        m_bIsEnableAudioDecode = bIsEnable
    }

    fun setEnableLive555(enable: Boolean) {
        nativeEnableLive555(enable)
    }

    fun setEnableOpenSLES(enable: Boolean) {
        nativeEnableOpenSLES(enable)
    }

    // Sets the cache size to DEFAULT_CACHE_SIZE (102400 bytes) and passes it to native.
    fun setEnablePlayback() {
        localCacheSize = DEFAULT_CACHE_SIZE.toLong()
        nativeEnablePlayback(localCacheSize)
    }


    // A non-positive up-down limit falls back to the built-in default of 75.
    fun setFisheyeParams(fisheye1: Boolean, updown: Float, leftright: Float, zoomMin: Float,
                         zoomMax: Float, zoomDefault: Float) {

        val updownLimit: Float

        if (updown <= 0) {
            updownLimit = FISHEYE1225_UPDOWN_LIMIT
        } else {
            updownLimit = updown
        }

        setFisheyeParams(false, false, fisheye1, updownLimit, leftright, zoomMin,
                zoomMax, zoomDefault)
    }


    // Applies both limits only when both are positive, clamping each to 5000..1000000
    // microseconds. For example, key 2000000 becomes 1000000 and frame 1000 becomes 5000.
    fun setHwdecTimeouts(key: Long, frame: Long) {

        if (key > 0 && frame > 0) {

            if (key > 1000 * 1000) {
                hwdecKeyTimeout = (1000 * 1000).toLong()
            } else if (key < 5 * 1000) {
                hwdecKeyTimeout = (5 * 1000).toLong()
            } else {
                hwdecKeyTimeout = key
            }

            if (frame > 1000 * 1000) {
                hwdecTimeout = (1000 * 1000).toLong()
            } else if (frame < 5 * 1000) {
                hwdecTimeout = (5 * 1000).toLong()
            } else {
                hwdecTimeout = frame
            }

            LOG.d(libraryName, "[" + mArrayId + "] set H/W decode timeout: " +
                    hwdecKeyTimeout + ", " + hwdecTimeout)
        }
    }

    // Takes effect in the next MSG_VIDEO_CHANGE for non-plain GL types.
    fun setPreviewScreen(w: Int, h: Int) {

        previewWidth = w
        previewHeight = h
    }

    // Attaching a listener delivers the events queued while none was attached.
    fun setSenaoMediaPlayEventListener(listener: SenaoMediaPlayerEventListener?) {
        m_pSenaoMediaPlayerEventListener = listener
        if (listener != null)
            cleanQueuedEvents()
    }

    // Swaps the display. For an old view it disables preview and decoding, cancels the renderer
    // timer, saves the renderer's scope and cached frame, and detaches. For a new view it wires
    // the renderer, initialises the controller with the current model and type, restores pause
    // state and the cached frame, and replays the mask state.
    fun setView(context: Context?, view1: SenaoView?) {

        if (view != null) {
            LOG.i(libraryName, "[$mArrayId] remove stale surface...")
            enablePreview(false)
            enableDecode(false)
            stopRendererTimer()
            if (mRenderer != null) {
                // The saved scope is applied by checkRendererReady once the new renderer is ready.
                oldScope = mRenderer!!.getScope()
                if (DEBUG)
                    LOG.d(libraryName, "[" + mArrayId + "] get old scope: " + oldScope!!.classString)
                mRenderer!!.stop()
                // The cached frame moves into the player, so stopping the old renderer does not
                // lose it.
                cachedFrame = mRenderer!!.cachedFrame
                cachedFrameNumber = mRenderer!!.cachedFrameNumber
                mRenderer!!.cachedFrame = null

                mRenderer!!.setPlayerConfigListener(null)
            }
            view = null
            mRenderer = null
            screenWidth = 0
            screenHeight = 0
            yuvRate = 2f
            isSurfaceAvailable = false
        }
        // Stale surface and renderer events from the old view are removed even when no view is
        // attached.
        clearViewEvents()

        if (view1 == null)
            return

        if (DEBUG)
            LOG.d(libraryName, "[$mArrayId] setup surface view")

        view = view1
        // The renderer comes from the view's controller, and the player registers itself as its
        // config listener.
        mRenderer = view!!.controller.renderer
        mRenderer!!.setPlayerConfigListener(this)
        isSurfaceAvailable = mRenderer!!.isSurfaceAvailable

        val glType = this.glType
        val glModel = this.glModel
        view!!.controller.init(mArrayId, glModel, glType, this)

        // recover pause status
        if (isPaused) {
            mRenderer!!.pause(true)
        } else {
            mRenderer!!.pause(false)
        }

        //restore cached frame
        if (cachedFrameNumber != 0L) {
            // A frame number of 0 means nothing was cached, so nothing is restored.
            mRenderer!!.cachedFrame = cachedFrame
            mRenderer!!.cachedFrameNumber = cachedFrameNumber
        }
        cachedFrame = null
        cachedFrameNumber = 0

        screenWidth = view!!.view.width
        screenHeight = view!!.view.height
        yuvRate = 2f
        if (DEBUG)
            LOG.d(libraryName, "[$mArrayId] default surface view is " + screenWidth +
                    "x" + screenHeight)

        // The mask is shown until the player has unmasked once.
        if (m_pSenaoMediaPlayerEventListener != null) {
            m_pSenaoMediaPlayerEventListener!!.onPlayerScreenMask(!unmasked)
        }

    }

    fun setupScope(startx: Float, starty: Float, width: Float, height: Float) {

        if (isReleasing || mRenderer == null)
            return
        mRenderer!!.setupScope(startx, starty, width, height)
    }

    // Snapshot with a folder saves through MediaStore; snapshot with a single path writes that
    // absolute path.
    fun snapshot(cachePath: String, path: String) {
        snapshot2(cachePath, path)
    }

    fun snapshot(path: String) {
        snapshot2(null, path)
    }



    // Starts playback. It fails with MSG_OPENGL_ERROR when GLES 2.0 is missing, requires a data
    // source, waits for a running stop, stops an active playback, refuses released players, then
    // launches the read, video and audio threads and the timeout checker.
    fun start() {

        if (m_bOpenGLFailed) {
            LOG.e(libraryName, "[${mArrayId}] OpenGL version failed!")
            m_pSenaoMediaPlayerEventListener?.onPlayerEventReceived(
                MSG_OPENGL_ERROR,
                "GLES version $m_nGlesVersion < 0x20000!",
                this
            )
            return
        }
        // setDataSource must have been called, because the path is dereferenced here.
        if (m_DataSourcePath!!.isEmpty()) {
            LOG.e(libraryName, "[${mArrayId}] no data source!")
            return
        }
        // Polls every 200 ms until an earlier stop finishes.
        while (isStopping && !isReleasing) {
            LOG.d(libraryName, "[${mArrayId}] waiting for stopping done...")
            getSleep(200)
        }
        // A start during playback first stops it without force.
        if (_isPlaying) {
            if (DEBUG) LOG.d(libraryName, "[${mArrayId}] force stop before start...")
            stop(false)
        }
		// A player released or marked for release cannot be restarted; getInstance creates a new
		// one for its id.
		if (isReleasing || is2Release || released) {
            LOG.e(libraryName, "[${mArrayId}] already released!")
            return
        }
        if (isStarting) {
            LOG.e(libraryName, "[${mArrayId}] already started...")
            return
        }
        // isStarting holds the render threads and stop() back until every thread exists.
        isStarting = true
        isFailed = false
        if (DEBUG) LOG.d(libraryName, "[${mArrayId}] starting now...")
        _isPlaying = true
        isStreamingOn = false
        mRenderer?.let {
            LOG.e(libraryName, "[${mArrayId}] clear screen...")
            it.clearScreen()
        }
        m_bNotifyStarted = false
        m_bIsReadStarted = false
        // The read thread receives this player; the render threads wait for it to start reading.
        m_ReadFileThread = ReadFileThread(this)
        m_ReadFileThread?.start()

        startVideoThread()
        startAudioThread()
        // The checker starts after the threads, so its base time covers the whole connection
        // attempt.
        startTimeoutCheck()
        isStarted = true
        isStarting = false
        if (DEBUG) LOG.d(libraryName, "[${mArrayId}] starting done")
    }

    // switches live video/audio output on or off; needs a live stream handler
    fun startLiveShow(onVideoLive: Boolean, onAudioLive: Boolean): Boolean {
        // Requires a configured handler. Turning video on needs positive fps and bps, and turning
        // audio on needs a track; an audio refusal is only logged and the call still returns true.
        if (liveHandler == null) return false
        if (this.onVideoLive != onVideoLive) {
            if (DEBUG) LOG.i(libraryName, "start live: video ${if(onVideoLive) "on" else "off"}")
            if (onVideoLive && (liveFps <= 0 || liveBps <= 0)) {
                LOG.e(libraryName, "start live: illegal video config!")
                return false
            }
            this.onVideoLive = onVideoLive
        }
        if (this.onAudioLive != onAudioLive) {
            if (DEBUG) LOG.i(libraryName, "start live: audio ${if(onAudioLive) "on" else "off"}")
            if (onAudioLive && m_AudioTrack == null) {
                LOG.e(libraryName, "start live: illegal audio config!")
            } else
                this.onAudioLive = onAudioLive
        }
        return true
    }

    // A single argument is an absolute path; two arguments give a MediaStore folder and a file
    // name.
    fun startRecording(strFilePath: String): Boolean {
        return startRecording2(null, strFilePath)
    }

    fun startRecording(strFolder: String, strFilePath: String): Boolean {
        return startRecording2(strFolder, strFilePath)
    }

    fun stop() {
        stop(false)
    }

    // Marks the player for release before stopping, so getInstance and start stop reusing it, then
    // releases it.
    fun stop2Release() {
        is2Release = true
        stop(false)
        release()
    }

    // Stops native recording and reports the result. A MediaStore recording is copied from its
    // temporary file into a new video row under Pictures/<folder> and the temporary file is
    // deleted; any failure removes the row and reports null. A plain recording is reported as a
    // file Uri if the file exists.
    fun stopRecording() {
        if (!isRecording) return
        isRecording = false
        nativeStopRecording()
        var uri: Uri? = null
        if (m_strVideoPath != null) {
            if (with_videoContext) {
                var success = true
                val values = ContentValues()
                // The stored path splits into temporary file, folder and name, in that order.
                val params = (m_strVideoPath!!).split("+")
                val now = System.currentTimeMillis()
                if (DEBUG)
                    LOG.d(libraryName, "record MIME $mediaMime")
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, params[2])
                values.put(MediaStore.MediaColumns.TITLE, params[2])
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/avi")
                values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000)
                // The begin time is in seconds, while DATE_TAKEN takes milliseconds.
                values.put(MediaStore.MediaColumns.DATE_TAKEN, m_lBeginRecTime * 1000)

                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + params[1])
                val external = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                try {
                    uri = mContext.contentResolver.insert(external, values)

                    // Copied in 1024-byte chunks. The temporary file is deleted only after a
                    // complete copy.
                    mContext.contentResolver.openOutputStream(uri!!).let {
                        try {
                            val srcFile = File(params[0])
                            val fis = FileInputStream(srcFile)
                            val buf = ByteArray(1024)
                            var len: Int
                            while (true){
                                len = fis.read(buf)
                                if (len > 0){
                                    it!!.write(buf, 0, len)
                                } else break
                            }
                            fis.close()
                            srcFile.delete()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            success = false
                        }
                        // a failed close does not discard the copied video
                        try {
                            it!!.close()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    success = false
                }
                // A failed copy or insert removes the row, so no empty video entry remains.
                if (!success && uri != null){
                    mContext.contentResolver.delete(uri, null, null)
                    uri = null
                }
            } else {
                // A missing output file is reported as null.
                val outFile = File(m_strVideoPath!!)
                uri = if (outFile.exists()) Uri.fromFile(outFile) else null
            }
            m_pSenaoMediaPlayerEventListener?.onPlayerRecordingFinished(uri)
            m_strVideoPath = null
            with_videoContext = false
            m_lBeginRecTime = 0L
        }
    }


    // Switches the GL projection if the current model allows it: equirect needs the equirect
    // model, while fisheye and panorama need the fisheye model and fisheye parameters. Returns
    // false without GL parameters, for a type the model does not allow, or without a renderer.
    fun switchGLType(type: GLType, subtyped: Boolean): Boolean {
        val glParams = glParams ?: return false
        val cur_type = glParams.type
        val cur_subtyped = glParams.subtype
        when (type) {
            GLType.GLTYPE_PLAIN -> {}
            GLType.GLTYPE_EQUIRECT -> {
                if (glParams.model != GLModel.GLMODEL_EQUIRECT)
                    return false
            }
            GLType.GLTYPE_FISHEYE,
            GLType.GLTYPE_PANORAMA -> {
                if (glParams.model != GLModel.GLMODEL_FISHEYE || fParams == null)
                    return false
            }
            else -> return false
        }
        // Marks the parameters as switched even when the type is unchanged, which stops later
        // automatic fisheye switching.
        if (!glParams.switched) glParams.switched = true
        // An unchanged type and subtype return true without touching the renderer.
        if (type == cur_type && cur_subtyped == subtyped) return true
        glParams.type = type
        glParams.subtype = subtyped
        if (DEBUG)
            LOG.d(libraryName, "set new GL type: ${getGLTypeString(type)} ${if (subtyped) "subtyped" else ""}")
        mRenderer ?: return false
        mRenderer?.switchGLType(type, subtyped)
        // Switching to plain reports the video size when it is known; for example, 1920x1080 sends
        // "1920x1080".
        if (type == GLType.GLTYPE_PLAIN){
            glParams.vw.let {
                if (it > 0) {
                    trigger(MSG_VIDEO_CHANGE, "${it}x${glParams.vh}")
                    return true
                }
            }
        }
        // Leaving plain reports the preview size, matching updateScreenParams for non-plain types.
        if (cur_type == GLType.GLTYPE_PLAIN && previewWidth > 0){
            trigger(MSG_VIDEO_CHANGE, "${previewWidth}x${previewHeight}")
        }
        return true
    }

    // Ignored during release or without a renderer.
    fun updateScope(left: Float, top: Float, right: Float, bottom: Float) {
        if (isReleasing) return
        mRenderer ?: return
        mRenderer?.updateScope(left, top, right, bottom)
    }

    // Sample format reported to live handlers; only 16-bit PCM is recognised.
    enum class LiveSoundFormat {
        LIVE_PCM_16BIT,
        LIVE_PCM_UNKNOWN
    }


    // Pixel format of live video frames; RGBA 32-bit is the only known value.
    enum class LiveImageFormat {
        LIVE_RGBA32,
        LIVE_RGB_UNKNOWN
    }

    enum class GLType {
        GLTYPE_PLAIN,     // plain perspective projection
        GLTYPE_FISHEYE,   // semi-spherical (dome) projection
        GLTYPE_EQUIRECT,  // full-spherical equirectangular projection
        GLTYPE_PANORAMA,  // fisheyes into sphere projection
        GLTYPE_UNKNOWN,
    }
    // Geometry the renderer is built with; the GL type selects a projection within it.
    enum class GLModel {
        GLMODEL_FISHEYE,
        GLMODEL_EQUIRECT,
        GLMODEL_PLANAR,
    }

    // Fisheye calibration (center, radii, orientation) and the latitude limit, which defaults to
    // 90.
    class FisheyeParams {
        var cx = 0f
        var cy = 0f
        var rx = 0f
        var ry = 0f
        var up = false
        var ipcam = false
        var latlimit = 90f
    }

    // GL state for one stream: w and h hold the preview size, vw and vh the video size, and
    // switched records that a type switch has been applied.
    class GLParams constructor(model: GLModel) {
        var w: Int = 0
        var h: Int = 0
        var vw: Int = 0
        var vh: Int = 0
        var model: GLModel = model
        var type: GLType = GLType.GLTYPE_PLAIN
        var subtype = false
        var switched = false
        var params: FisheyeParams? = FisheyeParams()
        fun setFisheyeParams(params: FisheyeParams){
            this.params = params
        }
        fun setPreviewSize(w: Int, h: Int){
            this.w = w
            this.h = h
        }
        fun setVideoSize(vw: Int, vh: Int){
            this.vw = vw
            this.vh = vh
        }
    }

    // Immutable holder of an index count and the index, vertex and vector buffers passed in.
    class GLBuffers
        (indexnumber: Int, indices: ShortBuffer?, vertices: FloatBuffer?, vectors: FloatBuffer?){
        val indexnumber :Int = indexnumber
        val indices : ShortBuffer? = indices
        val vertices : FloatBuffer? = vertices
        val vectors : FloatBuffer? = vectors
    }

    // setView reaches the renderer through this and calls init with the player id, model, type and
    // this player as event callback.
    interface SenaoViewControl {
        val renderer: SenaoRenderer
        fun init(arrayId: Int, model: GLModel, type: GLType, callback: EglHelper.RendererEventCallback)
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class MessageType

    // Connection watchdog run by connectTimer. It escalates timeout steps while no data arrives,
    // reports missing surface or renderer while video flows, and sends per-tick frame statistics.
    // It does nothing while stopping, not playing or paused.
    private inner class MyTimerTask : TimerTask() {
        override fun run() {
            if (isStopping || _isPlaying.not() || isPaused) return

            // A negative native value is treated as no frames yet, and the wait becomes the time
            // since the checker started.
            var checkConnectTimeout = nativeGetLatestTimeout()
            val curr = System.currentTimeMillis()
            var hasFrames = checkConnectTimeout >= 0
            if (hasFrames.not())
                checkConnectTimeout = curr - startTimeout
            // limit in seconds from the table; past its end every further level adds 60 s
            val timeout = ((if (m_nCheckConnectIndex < m_nCheckConnectTimeout.size) {
                    // For example, index 2 gives a 12 s limit, index 8 gives 60 + 60 = 120 s, and
                    // index 9 gives 180 s.
                    m_nCheckConnectTimeout[m_nCheckConnectIndex]
                } else {
                    m_nCheckConnectTimeout[m_nCheckConnectTimeout.size - 1] + (m_nCheckConnectIndex - m_nCheckConnectTimeout.size + 1) * 60
                }).toLong()) * 1000
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] connect check timeout index=$m_nCheckConnectIndex wait: $checkConnectTimeout, limit: $timeout")

            // The surface and renderer checks run only while frames arrive for a stream with
            // video.
            if (hasFrames && withVideo) {
                when {
                    isSurfaceAvailable.not() -> {
                        // With no surface, a sized video and a window attached for at least 3000
                        // ms, MSG_SURFACE_MISSING is sent on every tick.
                        if (videoSizedTime > 0L && windowAttachedTime > 0L) {
                            val diffs = curr - windowAttachedTime
                            if (diffs >= TEX_MISSING_MAXTIME) {
                                if (DEBUG) LOG.e(libraryName, "[$mArrayId] tex missing $diffs, notify now...")
                                trigger(MSG_SURFACE_MISSING, "$diffs")
                            }
                        }
                    }
                    // With a surface but no ready renderer, the clock starts from the later of
                    // window attach and video sizing. After 2000 ms it retries readiness and sends
                    // MSG_RENDERER_LOST if the retry fails.
                    surfaceReady.not() && videoSizedTime > 0 -> {
                        if (videoSizedTime < windowAttachedTime) {
                            val diffs = curr - windowAttachedTime
                            if (diffs >= RENDER_MISSING_MAXTIME) {
                                if (checkRendererReady().not()) {
                                    if (DEBUG) LOG.e(libraryName, "[$mArrayId] render missing $diffs, notify now...")
                                    trigger(MSG_RENDERER_LOST, "$diffs")
                                }
                            }
                        } else {
                            val diffs = curr - videoSizedTime
                            if (diffs >= RENDER_MISSING_MAXTIME) {
                                if (checkRendererReady().not()) {
                                    if (DEBUG) LOG.e(libraryName, "[$mArrayId] render error $diffs, notify now...")
                                    trigger(MSG_RENDERER_LOST, "$diffs")
                                }
                            }
                        }
                    }
                }
            }

            // Statistics are sent as "frames:totalBytes:tickFrames:tickBytes" once a start was
            // seen; with a 1000 ms tick, the tick values are per second.
            if (startTime > 0) {
                trigger(MSG_FRAME_STAT, "$frameNumber:$totalBytes:$interFrames:$interBytes")
                interBytes = 0
                interFrames = interBytes
            }

            // Each elapsed limit raises the step, so the next limit is longer. With level 5, the
            // first four steps send MSG_CONNECT_TIMEOUT and the fifth and later send
            // MSG_CONNECT_FAIL, until a frame resets the index.
            if (checkConnectTimeout >= timeout) {
                isStreamingOn = false

                m_nCheckConnectIndex++
                m_nLastCheckConnectTime = curr

                interBytes = 0
                interFrames = interBytes
                
                if (m_nCheckConnectIndex >= connectTimeoutLevel) {
                    trigger(MSG_CONNECT_FAIL, "$m_nCheckConnectIndex")
                }
                else {
                    trigger(MSG_CONNECT_TIMEOUT, "$m_nCheckConnectIndex")
                }
            }
            else if (isDecoderOn.not() && checkConnectTimeout < CHECK_TIMEOUT_INTERVAL) {
                // With decoding off, frame callbacks do not report, so recent native activity
                // (under one tick) is reported as start or continue here.
                if (m_bNotifyStarted.not()) {
                    m_bNotifyStarted = true
                    isStreamingOn = true
                    if (startTime == 0L) {
                        startTime = curr
                        totalBytes = 0
                        frameNumber = totalBytes
                    }
                    trigger(MSG_PLAY_START, "Start receive frames $startTime")
                } else if (m_nCheckConnectIndex > 0) {
                    isStreamingOn = true
                    trigger(MSG_PLAY_CONTINUE, "Continue receive frames")
                }
                m_nCheckConnectIndex = 0
            }
        }
    }

    // Thin wrapper over android.util.Log. Verbose output is switched off by a private constant,
    // and printStackTrace ignores the tag and prints to standard error.
    object LOG {
        private val verbose = false

        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }

        fun w(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        @Suppress("SameParameterValue", "unused")
        fun v(tag: String, msg: String) {
            if (verbose.not()) return
            Log.v(tag, msg)
        }

        fun w(tag: String, err: Exception) {
            printStackTrace(tag, err)
        }

        fun w(tag: String, msg: String, err: Exception) {
            w(tag, msg)
            printStackTrace(tag, err)
        }

        @Suppress("SameParameterValue")
        fun printError(tag: String, err: String) {
            Log.e(tag, err)
        }

        fun printStackTrace(tag: String, err: Exception) {
            err.printStackTrace()
        }
    }

    // Background HTTP download of src into des that stops after at least cachesize bytes. It
    // reports true through the callback on a full or capped fetch, and false on a non-200 reply,
    // an error or cancellation.
    class DownloadTask(
        private val src: String?,
        private val des: String?,
        private val cachesize: Long,
        private val callback: DownloadCallback
    ) :
        AsyncTask<Void?, Int?, Boolean>() {

        private var fileLength = 0
        private var downloadSize = 0L

        /**
         * Reads in 4096-byte chunks; for example, with cachesize 102400 and full reads, the 25th
         * read reaches the cap.
         */
        override fun doInBackground(vararg params: Void?): Boolean? {
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null
            downloadSize = 0L

            var cancelled = false
            try {
                val url = URL(src)
                LOG.d(libraryName, "download task: connect to $src ...")
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    LOG.d(libraryName, "download task: Server returned HTTP " + connection.responseCode + " " + connection.responseMessage)
                    return false
                }

                // might be -1: server did not report the length
                fileLength = connection.contentLength
                if (DEBUG) LOG.d(libraryName, "download task: total length $fileLength bytes.")

                // download the file
                input = connection.inputStream
                // The destination is opened only after a 200 reply, so error pages are never
                // saved.
                output = FileOutputStream(des)
                val data = ByteArray(4096)
                var count: Int
                while (input!!.read(data).also { count = it } != -1) {
                    // allow canceling
                    if (isCancelled) {
                        cancelled = true
                        LOG.d(libraryName, "download task: cancelled by user ($downloadSize)")
                        break
                    }
                    downloadSize += count.toLong()
                    // publishing the progress....
                    publishProgress(count)
                    output.write(data, 0, count)

                    // stop once cachesize bytes have been fetched
                    if (downloadSize >= cachesize) {
                        LOG.d(libraryName, "download task: fetch done ($downloadSize).")
                        break
                    }
                }
            } catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
                return false
            } finally {
                try {
                    LOG.d(libraryName, "download task: close connection ($src)")
                    output?.close()
                    input?.close()
                } catch (ignored: IOException) {
                }
                connection?.disconnect()
            }
            // Cancellation returns false; AsyncTask then calls onCancelled, which is empty, so the
            // callback is not invoked.
            return if (cancelled) false else true
        }

        fun getDownloadSize(): Long {
            return downloadSize
        }

        override fun onCancelled(b: Boolean?) {
        }

        /**
         * The result is passed to the callback on the main thread.
         */
        override fun onPostExecute(b: Boolean?) {
            callback.onDownloaded(b)
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onProgressUpdate(vararg sizeInBytes: Int?) {
            super.onProgressUpdate(*sizeInBytes)
            if (DEBUG) LOG.d(libraryName, "download task: fetch " + sizeInBytes[0] + " bytes (" + downloadSize + ").")
        }

        interface DownloadCallback {
            fun onDownloaded(result: Boolean?)
        }

    }

    // Shared state for all players: the native library load, GL capability detection, the
    // id-to-player map, debug switches and message codes.
    companion object {
        internal var libraryName = "SenaoMediaPlayer"
        private var versionName = "1.14.201211"

        /**
         * Cache size in bytes used by setEnablePlayback, 100 KiB.
         */
        private var DEFAULT_CACHE_SIZE = 100 * 1024
        /**
         * Expect number of frames to be fed for information completion
         */
        private var ENOUGH_FRAME_FEED = 10
        private var TEMP_RECORD_FILE = "temp_record_file"

        /**
         * Checker timing in ms: first run after 3000, then every 1000.
         */
        private var CHECK_TIMEOUT_INTERVAL = 1000
        private var CHECK_TIMEOUT_STARTTIME = 3000
        /**
         * GL timeout (ms) for either texture-missing or no-feed
         */
        private var TEX_MISSING_MAXTIME = 3000
        /**
         * Time in ms that a sized video may wait for a ready renderer before a retry and
         * MSG_RENDERER_LOST.
         */
        private var RENDER_MISSING_MAXTIME = 2000
        /**
         * Default width/height for view displaying
         */
        private var DEFAULT_SCREEN_WIDTH = 800
        private var DEFAULT_SCREEN_HEIGHT = 600
        /**
         * Fisheye calibration radius and center
         */
        private var FISHEYE1225_RADIUS_X = 510
        private var FISHEYE1225_RADIUS_Y = 510
        private var FISHEYE1225_CENTER_X = 680
        private var FISHEYE1225_CENTER_Y = 524
        private var FISHEYE1225_UPDOWN_LIMIT = 75.0f
        private const val FISHEYE1225_FACEUP = false
        /**
         * Play failure code for fetch-info errors
         */
        internal var PLAY_FAIL_FETCHINFO_ERROR = 1100
        /*
         * Message codes sent to the client
         */
        @JvmField var MSG_UPDATE_VIDEO_INFO = 1
        @JvmField var MSG_UPDATE_AUDIO_INFO = 2
        const val MSG_CAN_NOT_OPEN_URL = 3
        const val MSG_CAN_NOT_FIND_STREAM = 4
        /**
         * MSG_PLAY_FAIL also sets isFailed through onStatusChangeNotify.
         */
        @JvmField var MSG_PLAY_FAIL = 5
        const val MSG_PLAY_END = 6
        @JvmField var MSG_PLAY_START = 7
        @JvmField var MSG_VIDEO_CHANGE = 8
        @JvmField var MSG_CONNECT_FAIL = 9
        @JvmField var MSG_CONNECT_TIMEOUT = 10
        const val MSG_RECORD_STOP_STORAGE_FULL = 11
        @JvmField var MSG_PLAY_CONTINUE = 13
        @JvmField var MSG_OPENGL_ERROR = 14
        @JvmField var MSG_SURFACE_GONE = 16
        @JvmField var MSG_SURFACE_READY = 17
        @JvmField var MSG_SURFACE_MISSING = 18
        @JvmField var MSG_RENDERER_LOST = 19
        @JvmField var MSG_RENDERER_READY = 20
        @JvmField var MSG_FRAME_STAT = 21
        @JvmField var MSG_FRAME_KEY1ST = 22
        private const val requiredPixelFormat = 1
        /**
         * Output timeout for the hardware decoder
         */
        private var HW_DEC_OUTPUT_TIMEOUT = 10000
        /**
         * Access unit types: H.264 coding semantics is used here
         */
        private var CODEC_TYPE_SPS = 7
        /**
         * NAL unit type values compared with the low five bits of the NAL header in renderHwFrame.
         */
        private var CODEC_TYPE_PPS = 8
        private var CODEC_TYPE_FRAME_DATA = 5
        private var CODEC_TYPE_FRAME_PARTIAL = 1

        /**
         * Load the native player library
         */
        init {
            // A failed load is only logged; later native calls then fail when first used.
            try {
                System.loadLibrary("SenaoMediaPlayer3")
            } catch (e: UnsatisfiedLinkError) {
                LOG.printError(libraryName, e.toString())
            }
        }

        /**
         * Identifier of SenaoMediaPlayer
         */
        const val PLAYER_ID_MULTIVIEW1 = 0
        const val PLAYER_ID_MULTIVIEW2 = 1
        const val PLAYER_ID_MULTIVIEW3 = 2
        const val PLAYER_ID_MULTIVIEW4 = 3
        const val PLAYER_ID_SINGLEVIEW = 4
        const val PLAYER_ID_VIDEOPLAYER = 5
        /**
         * Statics of OpenGL ES verion
         */
        private var m_nGlesVersion: Int = 0
        /**
         * Set at first construction when GLES 2.0 is missing, and checked by every start().
         */
        private var m_bOpenGLFailed = false
        /**
         * File name inside the app files directory used for the local cache.
         */
        private var CACHE_FILE = "local.000"
        /**
         * Player switch/debug controls
         */
        internal const val WITH_LOCAL_CACHE = false
        /**
         * Switches for extra logging; setDebug also pushes matching levels to the native loggers.
         */
        internal var VERBOSE = false
        internal var DEBUG = false

        /**
         * Player instances by id
         */
        private val mPlayerSparseArray = SparseArray<SenaoMediaPlayer>()
        /*
         * 2d graphics color models
         */
        private var PIX_FMT_RGB565 = "RGB565"    // 2 bytes per pixel, 5+6+5
        private var PIX_FMT_BGR565 = "BGR565"    // 2 bytes per pixel, 5+6+5
        private var PIX_FMT_RGB24 = "RGB24"     // 3 bytes per pixel, 8+8+8
        private var PIX_FMT_BGR24 = "BGR24"     // 3 bytes per pixel, 8+8+8
        private var PIX_FMT_ARGB = "ARGB"      // 4 bytes per pixel, 8+8+8+8
        private var PIX_FMT_RGBA = "RGBA"      // 4 bytes per pixel, 8+8+8+8
        private var PIX_FMT_ABGR = "ABGR"      // 4 bytes per pixel, 8+8+8+8
        private var PIX_FMT_BGRA = "BGRA"      // 4 bytes per pixel, 8+8+8+8

        /**
         * Guards the one-time library set-up in the instance init block.
         */
        private var inited = false

        /**
         * Returns the player for an id, creating one when none exists or the existing one is
         * releasing, marked for release or released. With bCreate false it returns null in that
         * case. The view is attached if it differs.
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance(cxt: Context, view: SenaoView, arrayId: Int, bCreate: Boolean = true): SenaoMediaPlayer? {
            var oldPlayer: SenaoMediaPlayer? = null
            var player: SenaoMediaPlayer?

            synchronized(mPlayerSparseArray) { // to make thread safe

                if (DEBUG) {
                    LOG.d(libraryName, "get instance ($arrayId) now...")
                }

                // get existing
                player = mPlayerSparseArray.get(arrayId)
                // The lookup, the creation and the wait for an older instance all run under the
                // map lock, so two callers cannot create players for the same id.
                if (player == null
                        || player!!.isReleasing
                        || player!!.is2Release
                        || player!!.released) {
                    if (!bCreate) {
                        return null
                    }
                    if (DEBUG) {
                        LOG.d(libraryName, "get instance : create new for $arrayId")
                    }
                    // create new
                    oldPlayer = player
                    player = SenaoMediaPlayer(cxt, view, arrayId)
                    mPlayerSparseArray.put(arrayId, player)
                }

                if (DEBUG) {
                    LOG.d(libraryName, "get instance ($arrayId) done.")
                }

                // The new player is returned only after the old one finishes release, polling
                // every 100 ms; an interrupted wait returns null.
                if (oldPlayer != null) {
                    do {
                        if (oldPlayer!!.released) {
                            break
                        }

                        if (DEBUG) {
                            LOG.d(libraryName, "wait for old instance ($arrayId) done...")
                        }

                        try {
                            Thread.sleep(100)
                        } catch (e: Exception) {
                            LOG.printStackTrace(libraryName, e)
                            return null
                        }

                    } while (true)
                }
            }

            // check surface render changed or not
            if (view != player!!.view) {
                // Reattaching runs outside the lock; the same view is left as it is.
                player!!.setView(cxt, view)
            }

            return player
        }

        /**
         * Releases the player and removes its map entry only if the entry still points to this
         * player, so a newer instance for the id stays registered.
         */
        @JvmStatic
        fun releaseInstance(player: SenaoMediaPlayer) {

            synchronized(mPlayerSparseArray) {

                if (DEBUG) {
                    LOG.d(libraryName, "release instance (" + player.mArrayId + ") now...")
                }

                player.release()

                if (mPlayerSparseArray.get(player.mArrayId) === player) {
                    mPlayerSparseArray.remove(player.mArrayId)
                }

                if (DEBUG) {
                    LOG.d(libraryName, "release instance (" + player.mArrayId + ") done.")
                }
            }
        }

        /**
         * Releases every registered player not already releasing, logging each as an error, then
         * empties the map.
         */
        @JvmStatic
        fun releaseAll() {
            synchronized(mPlayerSparseArray) {

                if (DEBUG) {
                    LOG.d(libraryName, "release all instances.")
                }

                var i = 0
                val size = mPlayerSparseArray.size()
                while (i < size) {
                    val key = mPlayerSparseArray.keyAt(i)
                    val player = mPlayerSparseArray.get(key)
                    if (player != null && !player.isReleasing) {
                        LOG.e(libraryName, "ERROR media player release leak [" + player.mArrayId + "] found!")
                        player.release()
                    }
                    i++
                }

                mPlayerSparseArray.clear()
            }
        }

        @JvmStatic
        private external fun nativeEnableFFmpegHWaccel(enable: Boolean)

        @JvmStatic
        private external fun nativeSetDebugLevel(level: Int)

        /**
         * Pushes log levels chosen from DEBUG and VERBOSE to the native player and stream loggers.
         */
        private fun refreshDebugLevel() {
            nativeSetDebugLevel(if (DEBUG) if (VERBOSE) 6 else 4 else 2)
            nativeSetLive555DebugLevel(if (DEBUG) if (VERBOSE) 5 else 3 else 2)
        }

        @JvmStatic
        private external fun nativeSetLive555DebugLevel(level: Int)


        /**
         * Reads the device's required GLES version once; a non-zero cached value skips detection.
         */
        @SuppressLint("NewApi")
        private fun detectGLESVersion(context: Context?) {
            if (m_nGlesVersion != 0x00000000) {
                return
            }

            val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = am.getDeviceConfigurationInfo()

            m_nGlesVersion = configurationInfo.reqGlEsVersion

            if (DEBUG) {
                LOG.d(libraryName, "GLES version: $m_nGlesVersion")
            }
        }

        /**
         * @brief Detect GLES 2.0 support or not
         */
        internal fun hasGLES20Support(): Boolean {

            // check ActivityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x00020000

            return m_nGlesVersion >= 0x00020000
        }


        // currently fix to AVC
        private fun getMimeType(codecName: String?): String {
            // Only the "h264_mediacodec" decoder name maps to a MIME type; anything else gives an
            // empty string.
            return if (codecName == "h264_mediacodec") "video/avc"
            else ""
        }


        private fun getLiveImageFormat(render: SenaoRenderer): LiveImageFormat {
            return render.getScreenshotFormat()
        }

        private fun getLiveSoundFormat(audioTrack: AudioTrack): LiveSoundFormat {
            var format: LiveSoundFormat
            when (audioTrack.audioFormat) {
                AudioFormat.ENCODING_PCM_16BIT -> format = LiveSoundFormat.LIVE_PCM_16BIT
                else -> format = LiveSoundFormat.LIVE_PCM_UNKNOWN
            }
            return format
        }

        /**
         * Returns the AudioFormat encoding for a live sound format, or -1 for unknown.
         */
        fun getSoundFormat(format: LiveSoundFormat): Int {
            val format2: Int

            when (format) {
                LiveSoundFormat.LIVE_PCM_16BIT -> format2 = AudioFormat.ENCODING_PCM_16BIT
                else -> format2 = -1 // UNKNOWN
            }
            return format2
        }

        fun getLiveImageFormatString(format: LiveImageFormat): String {
            var str: String

            when (format) {
                LiveImageFormat.LIVE_RGBA32 -> str = "RGBA 32bit"
                else -> str = "(unknown)"
            }

            return str
        }

        fun getLiveSoundFormatString(format: LiveSoundFormat): String {
            var str: String

            when (format) {
                LiveSoundFormat.LIVE_PCM_16BIT -> str = "PCM 16bit"
                else -> str = "(unknown)"
            }

            return str
        }

        /**
         * Accepts YV12, YUV_420_888 and NV21 image formats.
         */
        private fun isImageFormatSupported(format: Int): Boolean {

            when (format) {
                ImageFormat.YV12, ImageFormat.YUV_420_888, ImageFormat.NV21 -> return true
                else -> return false
            }
        }

        /**
         * Bytes per pixel for a pixel format name: 2 for the 565 formats, 3 for 24-bit, 4 for the
         * 32-bit orders, and 0 for null or unknown names.
         */
        private fun getPixelBytes(format: String?): Int {
            if (format == null) {
                return 0
            }
            if (format == PIX_FMT_RGB565 || format == PIX_FMT_BGR565) {
                return 2
            }
            if (format == PIX_FMT_RGB24 || format == PIX_FMT_BGR24) {
                return 3
            }
            return if (format == PIX_FMT_ARGB || format == PIX_FMT_RGBA || format == PIX_FMT_ABGR || format == PIX_FMT_BGRA) {
                4
            } else 0
        }


        /**
         * Labels used in log messages.
         */
        fun getGLTypeString(type: GLType?): String {
            if (type == null) {
                return "(null)"
            }

            when (type) {
                GLType.GLTYPE_PLAIN -> return "GL type 2D"
                GLType.GLTYPE_EQUIRECT -> return "GL type equirect"
                GLType.GLTYPE_PANORAMA -> return "GL type panorama"
                GLType.GLTYPE_FISHEYE -> return "GL type fisheye"
                else -> return "GL type unknown"
            }
        }

        fun getGLModelString(model: GLModel): String {
            return when (model) {
                GLModel.GLMODEL_PLANAR -> "GL model planar"
                GLModel.GLMODEL_EQUIRECT -> "GL model equirect"
                GLModel.GLMODEL_FISHEYE -> "GL model fisheye"
            }
        }

        /**
         * Every projection except plain counts as VR.
         */
        fun isVRType(type: GLType): Boolean {
            return type == GLType.GLTYPE_PANORAMA
                    || type == GLType.GLTYPE_EQUIRECT
                    || type == GLType.GLTYPE_FISHEYE
        }

        /**
         * Sets DEBUG, allows VERBOSE only together with DEBUG, and refreshes the native log
         * levels.
         */
        @JvmStatic
        fun setDebug(debug: Boolean, verbose: Boolean) {
            DEBUG = debug
            VERBOSE = if (debug) verbose else false
            refreshDebugLevel()
        }

        fun enableFFmpegHWaccel(enable: Boolean) {
            nativeEnableFFmpegHWaccel(enable)
        }

        private fun isLocalUrl(url: String): Boolean {
            val url2 = url.lowercase(Locale.ENGLISH)
            return if (url2.startsWith("file://")) {
                true
            } else !url2.contains("://")
        }

        /**
         * Returns the index of the first 00 00 00 01 start code at or after offset, or -1. An
         * offset with fewer than four bytes remaining returns -1 at once.
         */
        private fun getNALUOffset(header: ByteArray, offset: Int, size: Int): Int {

            var i = 0

            if (offset + 4 > size) {
                return -1
            }

            i = offset
            while (i < size) {
                if (isNALUHeader(header, i, size)) {
                    return i
                }
                ++i
            }

            return -1
        }

        /**
         * True when the four bytes at offset are 00 00 00 01; an offset with fewer than four bytes
         * remaining is false.
         */
        private fun isNALUHeader(header: ByteArray, offset: Int, size: Int): Boolean {
            if (offset + 4 > size) {
                return false
            }

            return if (header[offset] == 0x00.toByte() && header[offset + 1] == 0x00.toByte() && header[offset + 2] == 0x00.toByte() && header[offset + 3] == 0x01.toByte()) {
                true
            } else false

        }

        /**
         * Builds two-digit lowercase hex for logging, with a newline after every 16th byte counted
         * from index 0 and spaces otherwise. len is used as an end index, not a count.
         */
        private fun getHexString(bufData: ByteArray, offset: Int, len: Int): String {

            var i = 0
            val hexString = StringBuilder()

            i = offset
            while (i < bufData.size && i < len) {
                val t = Integer.toHexString(bufData[i].toInt() and 0xFF)
                if (t.length == 1) {
                    hexString.append('0')
                }
                hexString.append(t)
                // 16 bytes per line
                if (++i % 16 == 0) {
                    hexString.append("\n")
                } else {
                    hexString.append(" ")
                }
            }
            return hexString.toString()
        }
        /**
         * Unlike setDebug, these setters change only the flags and leave the native log levels as
         * they are.
         */
        fun setDebugMode(b: Boolean) {
            DEBUG = b
        }

        fun isDebugMode(): Boolean {
            return DEBUG
        }

        fun setVerboseMode(b: Boolean) {
            VERBOSE = b
        }

        fun isVerboseMode(): Boolean {
            return VERBOSE
        }

        /**
         * True when the platform has a regular AVC decoder for 1280x720.
         */
        @SuppressLint("NewApi")
        fun isHwdecSupported(): Boolean {
            return MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)) != null
        }

    }
}
