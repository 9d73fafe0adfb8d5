package com.lorsara.util.mediaplayer3

import android.graphics.Bitmap
import android.media.MediaCodec
import java.nio.ByteBuffer
import java.util.Timer

class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {
    companion object {
        internal var DEBUG = false

        internal lateinit var libraryName: String

        @JvmField
        var MSG_VIDEO_CHANGE: Int = 0
    }

    private var m_ReadFileThread: Thread? = null
    private var m_RenderVideoThread: Thread? = null
    private var m_RenderAudioThread: Thread? = null

    private var m_bIsVideoStarted = false
    private var m_bIsAudioStarted = false
    private var m_bIsReadStarted = false
    private var m_bNotifyStarted = false
    private var m_targetSnapshot: String? = null

    private var isStarted = false

    private var isRecording = false

    private val mArrayId: Int
    private var videoSizedTime: Long = 0
    private var previewWidth = 0
    private var previewHeight = 0
    private var mRenderer: SenaoRenderer? = null
    private var glParams: GLParams? = null
    private var fParams: FisheyeParams? = null
    private val mQueuedEvents = ArrayList<Int>()

    private var connectTimer: Timer? = null
    private var connectChecker: MyTimerTask? = null
    private var m_nCheckConnectIndex = 0
    private var isStarting = false
    private var isStopping = false
    private var isReleasing = false

    private var _isPlaying = false
    private var with_context = false
    private var mediaMime: String? = null
    private var withVideo = false
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null
    private var localDownloader: DownloadTask? = null
    private var isDecoderOn = false

    // Events raised before a listener is attached are queued
    private fun trigger(event: Int, data: String?) {
        // Events raised during release are dropped. Queued events keep only the id; their data
        // string is discarded.
        if (isReleasing) return
        if (m_pSenaoMediaPlayerEventListener == null) {
            synchronized(mQueuedEvents) { mQueuedEvents.add(event) }
        } else m_pSenaoMediaPlayerEventListener!!.onPlayerEventReceived(event, data, this)
    }

    private var mediaCodec: MediaCodec? = null
    private var isHwReady = false
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    private var onVideoLive = false
    private var onAudioLive = false
    private var inFail: Long = 0
    private var outFail: Long = 0
    private var totalGot: Long = 0
    private var rendererTimer: Timer? = null
    private var rendererTaskName: String? = null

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

    private fun startVideoThread() {
        m_bIsVideoStarted = true
        val thread = object : Thread() {
            override fun run() {
                // Waits until start-up finishes, then polls every 200 ms until the reader reports
                // it has started. It also leaves the loop if the reader dies or playback ends.
                while (isStarting) getSleep(100)
                while (m_ReadFileThread != null && m_ReadFileThread!!.isAlive && !m_bIsReadStarted && _isPlaying) {
                    getSleep(200)
                    if (isReleasing || isStopping) break
                    if (DEBUG) LOG.d(
                        libraryName,
                        "[$mArrayId] waiting for read file starting..."
                    )
                }

                // The flag must be cleared on this early exit too, or stop() would keep waiting on
                // it.
                if (isReleasing || isStopping) {
                    m_bIsVideoStarted = false
                    return
                }

                if (DEBUG) LOG.d(libraryName, "[$mArrayId] start video...")
                getSleep(200)
                // nativePlayVideo is called repeatedly. The thread ends only when playback ends or
                // a stop begins.
                while (_isPlaying && !isStopping) nativePlayVideo()
                m_bIsVideoStarted = false
                if (DEBUG) LOG.d(libraryName, "[$mArrayId] video stopped")
            }
        }
        m_RenderVideoThread = thread
        thread.start()
    }

    private fun stop(bForceStop: Boolean) {
        // Re-entry guard: a second call while a stop is running, or a call when neither playing
        // nor starting, does nothing.
        if (isStopping || (!_isPlaying && !isStarting)) return

        isStopping = true
        getCachedFrame(true)
        if (DEBUG) LOG.d(
            libraryName,
            "[$mArrayId] stopping..." + if (isHwReady) " H/W total=$totalGot, fail in/out=$inFail/$outFail"
            else ""
        )
        disableLiveShow()
        stopRendererTimer()
        if (isRecording) stopRecording()

        // Preview and decode are only switched off after any start in progress has finished, so a
        // half-done start cannot switch them back on.
        while (isStarting) getSleep(200)

        enablePreview(false)
        enableDecode(false)

        if (mRenderer != null) mRenderer!!.clear()
        LOG.e(libraryName, "[$mArrayId] [stop] timer...")
        stopTimeoutCheck()
        LOG.e(libraryName, "[$mArrayId] [stop] nativeStop...")
        // a successful forced stop lets the render threads be interrupted instead of awaited
        val bSkipWaiting = if (bForceStop) nativeForceStop() else nativeStop()
        getSleep(100)
        LOG.e(libraryName, "[$mArrayId] [stop] m_ReadFileThread...")
        var nCount = 0
        // While still playing, waits up to 10 polls of 100 ms (about 1 s) for the reader to exit;
        // when not playing, it gives up after the first poll. A reader still alive after that is
        // interrupted.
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
        if (!bSkipWaiting) {
            // The video thread clears m_bIsVideoStarted when it exits, so this wait ends once that
            // flag drops, even if the thread object still reports alive.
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
        closeAudioDevice()
        m_ReadFileThread = null
        m_RenderVideoThread = null
        m_RenderAudioThread = null
        m_bNotifyStarted = false
        if (m_pSenaoMediaPlayerEventListener != null) m_pSenaoMediaPlayerEventListener!!.onPlayerScreenMask(
            true
        )
        m_targetSnapshot = null
        with_context = false
        // Cleared last, so the stop guards in start-up loops and the re-entry check hold until all
        // threads and state are reset.
        isStopping = false
        LOG.d(libraryName, "[$mArrayId] [stop] done...")
    }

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

    private fun stopTimeoutCheck() {
        if (connectTimer != null) {
            connectTimer!!.cancel()
            // connectChecker is assumed non-null whenever connectTimer is set.
            connectChecker!!.cancel()
            connectChecker = null
            connectTimer = null
        }
        // The index is reset even when no timer was running.
        m_nCheckConnectIndex = 0
    }

    private fun supportColorFormat(colorFormat: Int): Boolean {
        val codecInfo = mediaCodec!!.codecInfo
        val caps = codecInfo.getCapabilitiesForType(mediaMime)
        var colorDesp = ""
        var bSupport = false
        // No early exit: every format is visited so the full list can be logged.
        for (i in caps.colorFormats) {
            if (i == colorFormat) bSupport = true
            colorDesp += "$i, "
        }
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] supported color format: $colorDesp")
        return bSupport
    }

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
            glParams!!.setParams(fParams)
            // Non-plain GL types report the preview size, because the rendered view differs from
            // the source frame. Plain reports the video size, e.g. "1920x1080".
            if (glParams!!.type != GLType.GLTYPE_PLAIN)
                trigger(MSG_VIDEO_CHANGE, previewWidth.toString() + "x" + previewHeight)
            else
                trigger(MSG_VIDEO_CHANGE, "$w" + "x" + h)
        } else {
            if (DEBUG) LOG.d(libraryName, "update video change: $w" + "x" + h + "...[" + mArrayId + "]")
            trigger(MSG_VIDEO_CHANGE, "$w" + "x" + h)
        }
        // A nonzero time marks that a video size has been reported; checkStreaming relies on it.
        videoSizedTime = System.currentTimeMillis()
    }

    fun addOverlay(pic: Bitmap, posX: Int, posY: Int, layer: Int, enabled: Boolean): Long {
        // -1 signals the overlay was not added: not started, no hardware decoder, no renderer, or
        // an unsupported bitmap config.
        if (!isStarted || !isHwReady) return -1
        if (mRenderer == null) return -1
        if (pic.config != Bitmap.Config.ARGB_8888) return -1
        val w = pic.width
        val h = pic.height
        // ARGB_8888 is 4 bytes per pixel, so a 100x50 bitmap needs 20000 bytes.
        val buf = ByteArray(w * h * 4)
        pic.copyPixelsToBuffer(ByteBuffer.wrap(buf))
        return mRenderer!!.addOverlay(enabled, buf, posX, posY, layer, w, h)
    }

    fun checkStreaming() {
        // Streaming starts only for audio-only media or once a video size is known.
        if (!withVideo || videoSizedTime > 0L) nativePlayStream(true)
    }

    fun clearOverlays() {
        if (mRenderer != null) mRenderer!!.clearOverlays()
    }

    fun clearScreen() {
        if (mRenderer != null) mRenderer!!.clearScreen()
    }

    fun disableLiveShow() {
        if (liveHandler != null) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] shutdown live show...")
            liveHandler = null
            onAudioLive = false
            onVideoLive = false
        }
    }

    fun enableDecode(isDecoderOn: Boolean) {
        if (DEBUG) LOG.d(
            libraryName,
            "[" + mArrayId + "] enable decode " + if (isDecoderOn) "on" else "off"
        )
        // The flag is stored before the native call, so it reflects the request even if the native
        // side fails.
        this.isDecoderOn = isDecoderOn
        nativeEnableDecode(isDecoderOn)
    }

    fun enableEquirectangularModel(enabled: Boolean) {
        // Disabling drops both GL and fisheye params and falls back to the planar model. mRenderer
        // must already exist.
        glParams = if (enabled) GLParams(GLModel.GLMODEL_EQUIRECT)
        else null

        fParams = null

        mRenderer!!.setGLModel(
            if (glParams == null) GLModel.GLMODEL_PLANAR
            else glParams!!.model
        )
    }
}
