package com.lorsara.util.mediaplayer3

import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.view.View
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SenaoMediaPlayer :
    EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {
    private var cachedFrame: Bitmap? = null
    private var doubleNalu = false
    private var fParams: FisheyeParams? = null
    private var frame1stkey = false
    private var glParams: GLParams? = null
    private var isHwReady = false
    private var isHwRequesting = false
    private var isPaused = false
    internal var isReleasing = false
    private var isStarted = false
    internal var isStarting = false
    private var isStopping = false
    internal var isStreamingOn = false
    private var isSurfaceAvailable = false
    private var isU1stUV = false
    private var isUVMixed = false
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    internal var localCacheSize: Long = 0
    private var mRenderer: SenaoRenderer? = null
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null
    private var m_targetSnapshot: String? = null
    private var onVideoLive = false
    private var pixelFactor = 0
    private var screenHeight = 0
    private var screenWidth = 0
    private var surfaceReady = false
    private var videoSizedTime: Long = 0
    private var view: SenaoView? = null
    private var windowAttachedTime: Long = 0
    private var withVideo = false
    private var with_context = false
    internal val mArrayId: Int
    private var previewWidth = 0
    private var previewHeight = 0
    private var hwdecTimeout: Long = 0
    private var hwdecKeyTimeout: Long = 0
    internal var _isPlaying = false
    private var isPreviewOn = false
    private var isDecoderOn = false
    private var unmasked = false
    private var interBytes: Long = 0
    private var interFrames: Long = 0
    private var totalBytes: Long = 0
    private var frameNumber: Long = 0
    private var startTime: Long = 0

    interface SenaoView {
        val controller: SenaoViewControl
        val view: View
        fun hasSoftDecoders(): Boolean
        fun release()
    }

    /**
     * This is true only after a start, once playback has ended and no start or stop is in
     * progress.
     */
    val isStopped: Boolean
        get() = !_isPlaying && !isStarting && !isStopping && isStarted

    fun isStopping(): Boolean {
        return isStopping
    }

    override fun isSubtyped(): Boolean {
        val glParams = getGlParams()
        return if (null != glParams) glParams.subtype else false
    }

    fun isSurfaceAvailable(): Boolean {
        return isSurfaceAvailable
    }

    override fun isU1stUV(): Boolean {
        return isU1stUV
    }

    override fun isUVMixed(): Boolean {
        return isUVMixed
    }

    val isVRType: Boolean
        get() = isVRType(getGlType())
    val isVideoSized: Boolean
        get() = videoSizedTime > 0
    val isStorageEmpty: Boolean
        get() {
            val sd = Environment.getExternalStorageDirectory()
            val path = sd.path
            val stat = StatFs(path)
            // size in MB
            return stat.blockSize.toLong() * stat.blockCount / 1048576 < 10
        }
    val isStreaming: Boolean
        get() {
            // Streaming is reported only while playing.
            return if (!isPlaying()) false else isStreamingOn
        }

    override fun onRendererCaptured(bmp: Bitmap?) {
        val target = m_targetSnapshot

        // A pending snapshot takes priority over frame caching. Clearing the target afterwards
        // sends later captures to the caching path.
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
            if (!renderer.getCaching()) {
                LOG.e(libraryName, "[$mArrayId] illegal caching op found!")
                return
            }

            // Any leftover cached bitmap is recycled before it is replaced, so its pixel memory is
            // not held.
            if (null != renderer.getCachedFrame()) {
                LOG.e(libraryName, "[$mArrayId] dirty cached frame found!")
                renderer.getCachedFrame()!!.recycle()
            }

            if (DEBUG) LOG.d(libraryName, "[$mArrayId] cache frame ${renderer.getCachedFrameNumber()}...")

            renderer.setCachedFrame(bmp)

            if (DEBUG) LOG.d(libraryName, "[$mArrayId] cache frame done.")

            // The caching flag is cleared only after the new frame is stored.
            renderer.setCaching(false)
        }
    }

    override fun onRendererDrawn(drawSuccess: Boolean) {
        if (!drawSuccess && DEBUG) Log.e(libraryName, "renderer drawing frame failed.")
        // The mask is lifted once per prepare: either after ENOUGH_FRAME_FEED frames or on the
        // first key frame, whichever comes first.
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
        // A new live frame is read back only when the handler's queue is empty, so frames never
        // pile up behind a slow consumer.
        if (null != liveHandler && liveHandler!!.isLiveQueueEmpty(true) && onVideoLive) {

            mRenderer?.let { renderer ->
                val byteCount = renderer.getLiveW() * renderer.getLiveH() * 4
                val capturedPixels = ByteArray(byteCount)
                val capturedBB = ByteBuffer.wrap(capturedPixels)
                capturedBB.order(ByteOrder.LITTLE_ENDIAN)
                (capturedBB as Buffer).rewind()

                if (!renderer.getScreenPixels(
                        capturedBB,
                        renderer.getLiveX(),
                        renderer.getLiveY(),
                        renderer.getLiveW(),
                        renderer.getLiveH()
                    )
                ) {
                    // If the pixel read fails, this draw sends no live update.
                    return
                }

                liveHandler!!.onLiveVideoUpdate(capturedPixels, byteCount)
            }
        }
    }

    override fun onRendererFailed(bHwReq: Boolean) {
        // When hardware was requested, the stream and codec are left running and only a resize is
        // retried. Otherwise playback stops and the codec is torn down first.
        if (!bHwReq) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer failed")
            surfaceReady = false
            nativePlayStream(false)
            deinitHwCodec()
        }

        // In both cases the surface is resized 500 ms later to the view's size at that moment.
        startRendererTimer("later surface resize", object : Runnable {
            override fun run() {
                // screen resize
                screenWidth = getView()!!.view.width
                screenHeight = getView()!!.view.height
                resizeSurface(getScreenWidth(), getScreenHeight())
            }
        }, 500)
    }

    override fun onRendererProbed() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer probed ${screenWidth}x$screenHeight")
        prepareRenderer()
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer probe done: ${screenWidth}x$screenHeight")
    }

    override fun onRendererReady() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer ready ${screenWidth}x$screenHeight")

        // screen reset
        screenWidth = view!!.view.width
        screenHeight = view!!.view.height
        prepareRenderer()

        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer ready done: ${screenWidth}x$screenHeight")
    }

    override fun onRendererReleased() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer release")
        surfaceReady = false
        nativePlayStream(false)
        deinitHwCodec()

        // reset screen size
        screenWidth = 0
        screenHeight = 0
    }

    override fun onRendererReloaded() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer reloaded ${screenWidth}x$screenHeight")
        // screen got reset
        screenWidth = view!!.view.width
        screenHeight = view!!.view.height
        // If hardware was requested but never became ready, the codec is dropped and the renderer
        // prepared again. Otherwise the last frame is repainted if the renderer is ready.
        if (isHwRequesting && !isHwReady) {
            deinitHwCodec()
            prepareRenderer()
        } else if (checkRendererReady()) {
            paintCache()
        }
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] renderer reload done: ${screenWidth}x$screenHeight")
    }

    override fun onSurfaceAvailable() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] surface available")
        // A repeated call with an unchanged size is ignored, so MSG_SURFACE_READY fires once per
        // surface size.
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

    override fun onSurfaceDestroyed() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] surface destroyed")
        isSurfaceAvailable = false

        // send gone msg
        trigger(MSG_SURFACE_GONE, "surface gone")
    }

    override fun onWindowAttached() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] window attached")
        windowAttachedTime = System.currentTimeMillis()
    }

    override fun onWindowDetached() {
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] window detached")
        windowAttachedTime = 0
    }

    fun paintCache() {
        mRenderer?.repaint()
    }

    // control
    fun pause(pause: Boolean): Boolean {
        // Pause is refused while the player is releasing. The renderer is paused before the native
        // side.
        if (isReleasing) return false
        this.isPaused = pause

        // renderer pause
        mRenderer?.pause(pause)

        // native
        return nativePause(pause)
    }

    fun placeOverlay(id: Long, xOffset: Int, yOffset: Int, layer: Int): Boolean {
        return mRenderer?.placeOverlay(id, xOffset, yOffset, layer) ?: false
    }

    fun prepare(bHwReq: Boolean): Boolean {
        stopTimeoutCheck()
        cleanQueuedEvents()

        mRenderer?.let {
            it.clear()
            it.clearScreen()
            // This blocks the caller, sleeping at least once in 30 ms steps until the renderer has
            // no queued tasks. Only then is player state reset.
            do {
                getSleep(30)
            } while (it.hasTasks())
        }
        resetVideoWH()
        liveHandler = null
        // A hardware codec left from the previous session is released before the new prepare.
        if (isHwReady) {
            deinitHwCodec()
        }
        // Textures are cleared only when the hardware mode actually changes.
        if (isHwRequesting != bHwReq) {
            // hwreq change
            mRenderer?.clearTextures()
            isHwRequesting = bHwReq
        }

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

        // nativePrepare reports success with 0.
        return 0 == nativePrepare(bHwReq)
    }

    fun removeOverlay(id: Long): Boolean {
        return mRenderer?.removeOverlay(id) ?: false
    }

    companion object {
        private var DEBUG = false
        internal lateinit var libraryName: String
        private var ENOUGH_FRAME_FEED = 0
        private var DEFAULT_SCREEN_WIDTH = 0
        private var DEFAULT_SCREEN_HEIGHT = 0
        @JvmField
        var MSG_SURFACE_GONE = 0
        @JvmField
        var MSG_SURFACE_READY = 0
        @JvmField
        var MSG_FRAME_KEY1ST = 0
    }
}
