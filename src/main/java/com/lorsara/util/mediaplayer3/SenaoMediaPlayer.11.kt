package com.lorsara.util.mediaplayer3

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioTrack
import android.view.View
import java.io.File

class SenaoMediaPlayer(private val mContext: Context, @JvmField internal val mArrayId: Int) :
        SenaoRenderer.SenaoPlayerGLHandler, EglHelper.RendererEventCallback {

    companion object {
        private var DEBUG = false
        internal val WITH_LOCAL_CACHE = false
        internal lateinit var libraryName: String
        private var DEFAULT_CACHE_SIZE: Int = 0
        private var FISHEYE1225_UPDOWN_LIMIT: Float = 0f
        private lateinit var CACHE_FILE: String
    }

    private var view: SenaoView? = null
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null

    private var oldScope: SenaoGLProgram.Scope? = null
    private var mRenderer: SenaoRenderer? = null
    private var connectTimeoutLevel: Int = 0
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private var hwdecKeyTimeout: Long = 0
    private var hwdecTimeout: Long = 0
    internal var isStarting: Boolean = false
    private var isSurfaceAvailable: Boolean = false
    private var isStarted: Boolean = false
    private var isPaused: Boolean = false
    private var mStreamTag: Long = 0
    private var yuvRate: Float = 0.toFloat()
    private var videoSizedTime: Long = 0
    internal var isReleasing: Boolean = false
    private var isStopping: Boolean = false
    internal lateinit var m_DataSourcePath: String
    internal var localDownloader: DownloadTask? = null
    internal var localCachePath: String? = null
    internal var localCacheSize: Long = 0

    internal var _isPlaying = false
    private var unmasked = false

    private var cachedFrame: Bitmap? = null
    private var cachedFrameNumber: Long = 0

    private var onVideoLive: Boolean = false
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    private var liveFps: Int = 0
    private var liveBps: Int = 0
    private var onAudioLive: Boolean = false


    private var m_bIsEnableAudioDecode: Boolean = false

    private var m_AudioTrack: AudioTrack? = null

    private var audioUnitSize: Int = 0

    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    enum class GLModel {
        GLMODEL_FISHEYE,
        GLMODEL_EQUIRECT,
        GLMODEL_PLANAR
    }

    enum class GLType {
        GLTYPE_PLAIN,
        GLTYPE_FISHEYE,
        GLTYPE_EQUIRECT,
        GLTYPE_PANORAMA,
        GLTYPE_UNKNOWN
    }

    interface SenaoView {
        val view: View
        val controller: SenaoViewControl
        fun release()
        fun hasSoftDecoders(): Boolean
    }

    /**
     * Returns true only when a view, its surface or holder, and a renderer all exist. An unknown
     * SenaoView subtype throws instead of returning false.
     */
    fun resizeSurface(width: Int, height: Int): Boolean {


        if (view != null) {
            if (view!! is SenaoTextureView) {
                val surface = (view as SenaoTextureView).surfaceTexture

                if (surface != null && mRenderer != null) {
                    // The resize time is recorded before the renderer is told to resize.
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
                throw RuntimeException("Casting with illegal SenaoView (" +
                        view!!.javaClass.name + ")!")
            }

            LOG.e(libraryName, "[$mArrayId] failed to get SurfaceTexture!")
        }

        LOG.e(libraryName, "[$mArrayId] resize without surface!")
        return false
    }

    /**
     * nativeRestart runs only while playing and fully started, with no start or stop in progress.
     * Otherwise this returns false without touching the native side.
     */
    fun restart() = if (isStopping || !_isPlaying || isStarting || !isStarted) {
        if (DEBUG)
            LOG.d(libraryName, "restart oborted.")
        false
    } else {
        nativeRestart()
    }

    fun resumeLiveShow(listener: SenaoMediaPlayerLiveStreamHandler?, dw: Int, dh: Int,
                       fps: Int, bps: Int, auSize: Int, video: Boolean, audio: Boolean): Boolean {

        // Checks run in this order and the first failure returns false, so nothing below is
        // assigned on a rejected call.
        if (listener == null) {
            LOG.e(libraryName, "resume live fail: null callback!")
            return false
        }

        // The renderer must be at least as large as the live picture, because the picture is
        // centred inside it.
        if (mRenderer == null || mRenderer!!.w < dw || mRenderer!!.h < dh) {
            LOG.e(libraryName, "resume live fail: illegal renderer!")
            return false
        }

        // Video must be on. A call with audio only is rejected.
        if (dw <= 0 || dh <= 0 || fps <= 0 || bps <= 0 || !video) {
            LOG.e(libraryName, "resume live fail: illegal video profile!")
            return false
        }

        // An audio track must already be open with the same unit size, even when audio is false.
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

    fun scroll(offsetX: Float, offsetY: Float, scaleX: Float, scaleY: Float) {

        // Ignored while releasing or before a view has supplied a renderer.
        if (isReleasing || mRenderer == null)
            return
        mRenderer!!.scroll(offsetX, offsetY, scaleX, scaleY)
    }

    fun seekTo(position: Long): Boolean {
        return nativeSeekTo(position)
    }


    fun setConnectTimeoutLevel(level: Int) {

        // Levels below 3 are raised to 3, so the stored level is never under 3.
        if (level < 3) {
            connectTimeoutLevel = 3
        } else {
            connectTimeoutLevel = level
        }
    }

    fun setDataSource(path: String, w: Int, h: Int): Long {

        if (DEBUG)
            LOG.d(libraryName, "[$mArrayId] set data source: $path ($w" + "x" + "$h)")

        m_DataSourcePath = path
        // The tag is the call time and is returned from every path, so callers can tell one data
        // source from the next.
        mStreamTag = System.currentTimeMillis()
        nativeSetDataSource(m_DataSourcePath, w, h)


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


    fun setEnableAudio(bIsEnable: Boolean) {

        if (DEBUG)
            LOG.d(libraryName, "[" + mArrayId + "] enable audio: " + if (bIsEnable) "on" else "off")

        nativeEnableAudio(bIsEnable)
        // The audio device is closed only on disable. Enabling does not open it here.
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

    fun setEnablePlayback() {
        localCacheSize = DEFAULT_CACHE_SIZE.toLong()
        nativeEnablePlayback(localCacheSize)
    }


    fun setFisheyeParams(fisheye1: Boolean, updown: Float, leftright: Float, zoomMin: Float,
                         zoomMax: Float, zoomDefault: Float) {

        val updownLimit: Float

        // Zero or a negative value selects FISHEYE1225_UPDOWN_LIMIT.
        if (updown <= 0) {
            updownLimit = FISHEYE1225_UPDOWN_LIMIT
        } else {
            updownLimit = updown
        }

        setFisheyeParams(false, false, fisheye1, updownLimit, leftright, zoomMin,
                zoomMax, zoomDefault)
    }


    fun setHwdecTimeouts(key: Long, frame: Long) {

        // Both values must be positive or the call changes nothing. Each is clamped to
        // 5000..1000000, so key = 2000 becomes 5000.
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

    fun setPreviewScreen(w: Int, h: Int) {

        previewWidth = w
        previewHeight = h
    }

    fun setSenaoMediaPlayEventListener(listener: SenaoMediaPlayerEventListener?) {
        m_pSenaoMediaPlayerEventListener = listener
        // Queued events are cleaned only when a listener is set. Passing null leaves them queued.
        if (listener != null)
            cleanQueuedEvents()
    }

    fun setView(context: Context?, view1: SenaoView?) {

        // Preview and decode are turned off and the timer stopped before the renderer stops. The
        // scope and cached frame are copied out so they can outlive the old renderer.
        if (view != null) {
            LOG.i(libraryName, "[$mArrayId] remove stale surface...")
            enablePreview(false)
            enableDecode(false)
            stopRendererTimer()
            if (mRenderer != null) {
                oldScope = mRenderer!!.scope
                if (DEBUG)
                    LOG.d(libraryName, "[" + mArrayId + "] get old scope: " + oldScope!!.classString)
                mRenderer!!.stop()
                cachedFrame = mRenderer!!.cachedFrame
                cachedFrameNumber = mRenderer!!.cachedFrameNumber
                // The renderer drops its reference so the frame is held only by this player until
                // the next view takes it.
                mRenderer!!.cachedFrame = null

                mRenderer!!.playerConfigListener = null
            }
            view = null
            mRenderer = null
            screenWidth = 0
            screenHeight = 0
            yuvRate = 2f
            isSurfaceAvailable = false
        }
        // This runs even when there was no old view. A null view1 therefore only detaches.
        clearViewEvents()

        if (view1 == null)
            return

        if (DEBUG)
            LOG.d(libraryName, "[$mArrayId] setup surface view")

        view = view1
        mRenderer = view!!.controller.renderer
        mRenderer!!.playerConfigListener = this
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
            mRenderer!!.cachedFrame = cachedFrame
            mRenderer!!.cachedFrameNumber = cachedFrameNumber
        }
        cachedFrame = null
        cachedFrameNumber = 0

        // A view that has not been laid out yet reports 0 for both sizes.
        screenWidth = view!!.view.width
        screenHeight = view!!.view.height
        yuvRate = 2f
        if (DEBUG)
            LOG.d(libraryName, "[$mArrayId] default surface view is " + screenWidth +
                    "x" + screenHeight)

        if (m_pSenaoMediaPlayerEventListener != null) {
            // Each new view makes the listener re-send the mask state: masked unless unmasked is
            // set.
            m_pSenaoMediaPlayerEventListener!!.onPlayerScreenMask(!unmasked)
        }

    }

    fun setupScope(startx: Float, starty: Float, width: Float, height: Float) {

        if (isReleasing || mRenderer == null)
            return
        mRenderer!!.setupScope(startx, starty, width, height)
    }

    fun snapshot(cachePath: String, path: String) {
        snapshot2(cachePath, path)
    }

    /**
     * Without a cache path, snapshot2 gets null.
     */
    fun snapshot(path: String) {
        snapshot2(null, path)
    }


}
