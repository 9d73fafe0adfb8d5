package com.lorsara.util.mediaplayer3

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaPlayer
import android.util.SparseArray
import android.view.Surface
import android.view.View
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock

/**
 * An SenaoMediaPlayer can be used to control playback of an audio/video
 * resource.
 */
class SenaoMediaPlayer
/**
 * The constructor is private, so instances can only be created by code inside this class.
 */
private constructor(private val mContext: Context, view: SenaoView?, internal val mArrayId: Int) : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {

    /**
     * Keep player status or error statuses
     */
    internal var _isPlaying: Boolean = false
    private var isPreviewOn: Boolean = false
    private var isDecoderOn: Boolean = false
    private var isReleasing = false
    private var isStarting = false
    private var unmasked: Boolean = false

    /**
     * Keep track of player characteristics
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private var previewWidth: Int = DEFAULT_SCREEN_WIDTH
    private var previewHeight: Int = DEFAULT_SCREEN_HEIGHT

    private var interBytes: Long = 0
    private var interFrames: Long = 0
    private var totalBytes: Long = 0
    private var totalGot: Long = 0
    private var frameNumber: Long = 0
    private var startTime: Long = 0
    private var inFail: Long = 0
    private var outFail: Long = 0

    interface SenaoView {
        fun getController(): SenaoViewControl

        val view: View

        fun hasSoftDecoders(): Boolean

        fun release()
    }

    private var audioBuffSize = 0
    private var audioUnitSize = 0
    private var cachedFrame: Bitmap? = null
    private var cachedFrameNumber: Long = 0

    private var connectChecker: MyTimerTask? = null
    private var connectTimer: Timer? = null
    private var connectTimeoutLevel = 5
    private var deinitDecoderTask: Thread? = null
    private var deinitDecoderTimer: Timer? = null
    // There are eight ascending entries, so any index into this array must stay within 0 to 7.
    private val m_nCheckConnectTimeout = intArrayOf(6, 9, 12, 15, 24, 30, 45, 60)
    // Because the lock is reentrant, a thread that holds it can lock again without blocking, but
    // it must unlock once for every lock.
    private val m_lockAudioDevice = ReentrantLock()
    private var doubleNalu: Boolean = false
    private var fParams: FisheyeParams? = null
    private var frame1stkey: Boolean = false

    private var glParams: GLParams? = null
    // The key-frame timeout is twice the ordinary decode timeout.
    private var hwdecKeyTimeout = 100000L
    private var hwdecTimeout = 50000L
    private var is2Release: Boolean = false
    private var isCacheFrameRequired: Boolean = false
    private var isFailed: Boolean = false
    private var isHwReady: Boolean = false
    private var isHwRequesting: Boolean = false
    private var isPaused: Boolean = false
    private var isRecording: Boolean = false
    private var isStarted: Boolean = false
    private var isStopping: Boolean = false
    internal var isStreamingOn = false
    private var isSurfaceAvailable: Boolean = false
    private var isU1stUV = false
    private var isUVMixed = false
    private var liveBps = 0
    private var liveFps = 0
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    internal var localCachePath:String? = null
    internal var localCacheSize: Long = 0
    internal var localDownloaded = false
    internal var localDownloader: DownloadTask? = null

    internal var m_DataSourcePath: String? = null
    private var m_ReadFileThread: Thread? = null
    private var m_RedrawThread: Thread? = null
    private var m_RenderAudioThread: Thread? = null
    private var m_RenderVideoThread: Thread? = null

    private var m_AudioTrack: AudioTrack? = null
    private var m_BuildInPlayer: MediaPlayer? = null
    private var m_bEnableRedraw = false
    private var m_bIsAudioStarted = false
    private var m_bIsEnableAudioDecode = false
    internal var m_bIsReadStarted = false
    private var m_bIsVideoStarted = false

    private var m_bNotifyStarted = false
    private var m_lBeginRecTime: Long = 0
    internal var m_nCheckConnectIndex = 0
    private var m_nLastCheckConnectTime: Long = 0

    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null

    private var m_strVideoPath: String? = null
    private var m_targetSnapshot: String? = null

    private var mNativeContext: Long = 0
    private var mStreamTag: Long = -1
    private val g_bTest: Boolean = true
    private var yuvRate = 2.0f
    private val mQueuedEvents = ArrayList<Int>()

    private var mRenderer: SenaoRenderer? = null

    private var mediaBufferInfo: MediaCodec.BufferInfo? = null

    private var mediaCodec: MediaCodec? = null

    private var mediaCodecInfo: MediaCodecInfo? = null

    private var mediaFormat: MediaFormat? = null

    private var mediaMime: String? = null

    private var oldScope: SenaoGLProgram.Scope? = null

    private var onAudioLive = false
    private var onVideoLive = false

    private var outYH: Int = 0
    private var outYW: Int = 0
    private var outUVH: Int = 0
    private var outUVW: Int = 0

    private var outputFormat: MediaFormat? = null

    private var pixelFactor: Int = 0

    private var released = false

    private var rendererTaskName:String? = null
    private var rendererTimer: Timer? = null
    private var requestHwAccel: Thread? = null
    private var windowAttachedTime: Long = 0
    private var startTimeout: Long = 0
    private var surface: Surface? = null
    private var view: SenaoView? = null
    private var surfaceReady: Boolean = false
    private var texMissing: Boolean = false
    private var videoSizedTime: Long = 0
    private var with_context: Boolean = false
    private var with_videoContext: Boolean = false
    private var withVideo: Boolean = false

    init {
        // One-time library setup shared by all player instances
        if (!inited) {
            refreshDebugLevel()
            LOG.i(libraryName, "Initializing $libraryName, library version $versionName")
            detectGLESVersion(mContext)
            if (!hasGLES20Support()) {
                LOG.e(libraryName, "ERROR OpenGL library is not qualified ($m_nGlesVersion)!")
                // This flag is static and is never cleared in this class, so every later instance
                // sees the same result.
                m_bOpenGLFailed = true
            }
            inited = true
        }
        if (DEBUG) LOG.d(libraryName, "create instance of $mArrayId")
        // The view is attached before createPlayer, so the player is created with any view already
        // in place.
        setView(mContext, view)
        _isPlaying = false
        isPreviewOn = false
        // Every reset below repeats the field's default except isDecoderOn, which starts true
        // instead of false.
        isDecoderOn = true
        unmasked = false
        interBytes = 0
        interFrames = 0
        totalBytes = 0
        frameNumber = 0
        startTime = 0
        createPlayer(mArrayId)
    }

    companion object {
        internal var libraryName = "SenaoMediaPlayer"
        private var versionName = "1.14.201211"

        /**
         * 100 * 1024 = 102400.
         */
        private var DEFAULT_CACHE_SIZE = 100 * 1024
        /**
         * Expect number of frames to be fed for information completion
         */
        private var ENOUGH_FRAME_FEED = 10
        private var TEMP_RECORD_FILE = "temp_record_file"

        private var CHECK_TIMEOUT_INTERVAL = 1000
        private var CHECK_TIMEOUT_STARTTIME = 3000
        /**
         * GL timeout (ms) for either texture-missing or no-feed
         */
        private var TEX_MISSING_MAXTIME = 3000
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
        private var CODEC_TYPE_PPS = 8
        private var CODEC_TYPE_FRAME_DATA = 5
        private var CODEC_TYPE_FRAME_PARTIAL = 1

        /**
         * Load the native player library
         */
        init {
            try {
                // A missing native library is only logged here, so the class still loads and
                // instances can still be constructed.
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
        private var m_bOpenGLFailed = false
        private var CACHE_FILE = "local.000"
        /**
         * Player switch/debug controls
         */
        internal const val WITH_LOCAL_CACHE = false
        private var VERBOSE = false
        private var DEBUG = false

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

        private var inited = false
    }
}
