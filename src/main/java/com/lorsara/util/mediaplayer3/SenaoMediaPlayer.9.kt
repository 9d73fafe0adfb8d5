package com.lorsara.util.mediaplayer3

import android.graphics.Bitmap
import android.media.AudioTrack
import android.util.Log
import android.view.View

// Excerpt: part 9 of 14 of SenaoMediaPlayer. This part holds the public API for
// fisheye and live-show configuration, frame caching, preview state, playback
// progress, view scaling and scrolling, and player status queries.
// Used here, declared in other parts:
//   private fun getCurrentTimeInSeconds(): Long
//   private external fun nativeGetHwAccel(): Boolean
//   private external fun nativeGetPlaybackDuration(): Long
//   private external fun nativeGetPlaybackTime(): Long
//   private external fun nativeGetResultCode(): Int
//   private external fun nativeGetVideoHeight(): Int
//   private external fun nativeGetVideoWidth(): Int
//   private fun setFisheyeParams(Boolean, Boolean, Boolean, Float, Float, Float, Float, Float)
//   private fun startRendererTimer(rendererTaskName: String, task: Runnable, delay: Long): Boolean
//   class FisheyeParams
//   interface SenaoViewControl
//   class GLParams
//   object LOG
//   companion members getLiveImageFormat(SenaoRenderer) and getLiveSoundFormat(AudioTrack)
class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {
    var isFailed = false
        private set
    interface SenaoView {
        fun hasSoftDecoders(): Boolean
        fun release()

        val view: View
        val controller: SenaoViewControl?
    }

    enum class GLModel {
        GLMODEL_FISHEYE, GLMODEL_EQUIRECT, GLMODEL_PLANAR
    }

    enum class GLType {
        GLTYPE_PLAIN, GLTYPE_FISHEYE, GLTYPE_EQUIRECT, GLTYPE_PANORAMA, GLTYPE_UNKNOWN
    }

    private var audioUnitSize = 0
    private var cachedFrame: Bitmap? = null
    override var isCacheFrameRequired = false
        private set
    var isPaused = false
        private set
    var isRecording = false
        private set
    internal var isReleasing = false
    private var isStarted = false
    internal var isStarting = false
    private var isStopping = false
    private var liveBps = 0
    private var liveFps = 0
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    private var mRenderer: SenaoRenderer? = null
    private var m_AudioTrack: AudioTrack? = null
    private var m_lBeginRecTime = 0L
    internal var m_nCheckConnectIndex = 0
    private var onAudioLive = false
    private var onVideoLive = false
    private var pixelFactor = 0
    private var withVideo = false
    private var mStreamTag = 0L
    internal var _isPlaying = false
    var isDecoderOn = false
        private set

    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    var view: SenaoView? = null
        private set

    /* package */
    internal val mArrayId: Int
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set
    var isPreviewOn = false
        private set

    val isProjectionPlanar: Boolean
        get() {
            val type = glType
            // Plain and panorama frames are drawn flat; equirect and fisheye are mapped onto a
            // sphere.
            return type == GLType.GLTYPE_PLAIN || type == GLType.GLTYPE_PANORAMA
        }
    val isProjectionSpherical: Boolean
        get() {
            val type = glType
            return type == GLType.GLTYPE_EQUIRECT || type == GLType.GLTYPE_FISHEYE
        }

    ///////////////////////////////////////////////////////////////////////////
    // Video filter related
    override var glParams: GLParams? = null
        private set
    private var fParams: FisheyeParams? = null
    override val glType: GLType
        get() = if (glParams == null) GLType.GLTYPE_PLAIN else glParams!!.type
    val glModel: GLModel
        get() = if (glParams == null) GLModel.GLMODEL_PLANAR else glParams!!.model
    val isGLSubtyped: Boolean
        get() = if (glParams == null) false else glParams!!.subtype

    fun enablePreview(isEnabled: Boolean): Boolean {
        // Returns false when the state is already the requested one, so callers can detect a
        // redundant call.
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
    val isLiveShowMuted: Boolean
        get() = !onAudioLive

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
        // Only one live handler at a time, so a second call fails until the current one is
        // cleared.
        if (liveHandler != null) {
            LOG.e(libraryName, "config live fail: live show already starts...")
            return false
        }
        if (mRenderer == null) {
            LOG.e(libraryName, "config live fail: illegal player!")
            return false
        }
        // The live area must fit inside the rendered frame, so no offset below can be negative.
        if (width <= 0 || height <= 0 || mRenderer!!.w < width || mRenderer!!.h < height) {
            LOG.e(libraryName, "config live fail: video dimension!")
            return false
        }
        if (fps <= 0 || bps <= 0) {
            LOG.e(libraryName, "config live fail: video frame rate!")
            return false
        }
        // Both live flags start off for every new live session.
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
        // The format callbacks run on the renderer timer 50 ms later, not within this call. Audio
        // is configured only if an AudioTrack exists at that moment.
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

    fun enableFisheyeModel(isFisheye: Boolean) {
        // Any earlier fisheye parameters are dropped before the model changes.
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
        // Must follow the glParams assignment, because glModel is derived from it.
        mRenderer!!.setGLModel(glModel)
    }

    /**
     * Live audio sound format supported
     */
    enum class LiveSoundFormat {
        LIVE_PCM_16BIT, LIVE_PCM_UNKNOWN
    }

    ///////////////////////////////////////////////////////////////////////////
    // Custom setting
    val playbackProgress: Long
        get() = playbackTime
    val playbackDuration: Long
        get() = nativeGetPlaybackDuration()

    fun getScaleX(f: Float, f2: Float): Float {
        // Without a renderer there is no zoom, so the identity scale is 1.
        return if (null == mRenderer) 1f else mRenderer!!.getScaleX(f, f2)
    }

    fun getScaleY(f: Float, f2: Float): Float {
        return if (null == mRenderer) 1f else mRenderer!!.getScaleY(f, f2)
    }

    fun getScrollX(f: Float, f2: Float): Float {
        // Without a renderer the scroll offset is 0.
        return if (null == mRenderer) 0f else mRenderer!!.getScrollX(f, f2)
    }

    fun getScrollY(f: Float, f2: Float): Float {
        return if (null == mRenderer) 0f else mRenderer!!.getScrollY(f, f2)
    }

    fun isStarted(): Boolean {
        // True from the start request onward, and false as soon as stopping begins.
        return (_isPlaying || isStarting) && !isStopping
    }

    val isPlaying: Boolean
        get() = _isPlaying && !isStopping
    val streamTag: Long
        get() = if (_isPlaying && !isStopping) mStreamTag else -1L
    val timeoutIndex: Int
        get() = if (!isPlaying) -1 else m_nCheckConnectIndex

    fun hasVideo(): Boolean {
        return withVideo
    }

    override val isPixelFramed: Boolean
        get() = pixelFactor > 0
    override val isHwAccel: Boolean
        get() = nativeGetHwAccel()
    override val videoWidth: Int
        get() = nativeGetVideoWidth()
    override val videoHeight: Int
        get() = nativeGetVideoHeight()
    val cachedFrameNumber: Long
        get() = if (isReleasing || !isCacheFrameRequired || mRenderer == null) (-1).toLong() else mRenderer!!.cachedFrameNumber
    override var frameNumber = 0L
        private set

    fun enableFrameCache(isEnabled: Boolean) {
        if (DEBUG) Log.d(libraryName, if (isEnabled) "enable frame cache." else "disable frame cache.")
        isCacheFrameRequired = isEnabled
        // Turning the cache off resets the frame number and frees the held bitmap. The bitmap is
        // detached before recycling so the renderer never holds a recycled one.
        if (!isCacheFrameRequired) if (mRenderer != null) {
            mRenderer!!.cachedFrameNumber = 0
            val cacheFrame = mRenderer!!.cachedFrame
            mRenderer!!.cachedFrame = null
            cacheFrame?.recycle()
        }
    }

    /**
     * Returns null while releasing or when frame caching is off. With isNeedCachedFrame set, it
     * asks the renderer for a fresh frame and waits for it; otherwise it returns whatever frame is
     * already held.
     */
    fun getCachedFrame(isNeedCachedFrame: Boolean): Bitmap? {
        if (isReleasing || !isCacheFrameRequired) return null
        if (null == mRenderer) return null
        var w = 0
        var h = 0
        if (isNeedCachedFrame) if (mRenderer!!.cacheFrame()) {
            var count = 0
            // Polls every 30 ms and gives up after 100 tries, about 3 s. After that, or on
            // interrupt, it returns the current frame, which may be stale or null.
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
        val bitmap = mRenderer!!.cachedFrame
        if (bitmap != null) {
            w = bitmap.width
            h = bitmap.height
            // A bitmap with no area is useless to callers. It is detached from the renderer before
            // being recycled, so the renderer never keeps a recycled bitmap.
            if (w <= 0 || h <= 0) {
                mRenderer!!.cachedFrame = null
                bitmap.recycle()
            }
        }
        if (DEBUG) LOG.d(
            libraryName,
            "get cached frame " + w + "x" + h + " (" + mRenderer!!.cachedFrameNumber + ")"
        )
        // Read again from the renderer so a dropped empty frame comes back as null.
        return mRenderer!!.cachedFrame
    }

    val resultCode: Int
        get() = nativeGetResultCode()
    val playbackTime: Long
        get() = nativeGetPlaybackTime()
    val recordedTime: Long
        get() {
            val now = getCurrentTimeInSeconds()
            // Seconds since recording began, or 0 if no start time is set.
            return if (m_lBeginRecTime != 0L) now - m_lBeginRecTime else 0
        }

    companion object {
        private var DEBUG = false
        internal var libraryName = ""
        private val FISHEYE1225_FACEUP = false
        private var FISHEYE1225_RADIUS_X = 0
        private var FISHEYE1225_RADIUS_Y = 0
        private var FISHEYE1225_CENTER_X = 0
        private var FISHEYE1225_CENTER_Y = 0
        private var FISHEYE1225_UPDOWN_LIMIT = 0f
    }
}
