package com.lorsara.util.mediaplayer3

import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import android.view.View
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock

class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {

    enum class GLModel { GLMODEL_FISHEYE, GLMODEL_EQUIRECT, GLMODEL_PLANAR }

    interface SenaoView {
        fun release()
        fun getView(): View
        fun getController(): SenaoViewControl

        fun hasSoftDecoders(): Boolean
    }

    var isStarting = false
    private var isStopping = false

    /** native part data **/
    private var mNativeContext: Long = 0

    /** hardware media codec part data **/
    private var isHwRequesting = false
    private var isHwReady = false
    private var mediaCodec: MediaCodec? = null
    private var mediaFormat: MediaFormat? = null
    private var mediaMime: String? = null
    private var outputFormat: MediaFormat? = null
    private var deinitDecoderTimer: Timer? = null
    private var deinitDecoderTask: Thread? = null
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null
    private var m_AudioTrack: AudioTrack? = null
    private val m_lockAudioDevice = ReentrantLock()
    /** renderer part data **/
    private var mRenderer: SenaoRenderer? = null
    private var view: SenaoView? = null
    private var surface: Surface? = null
    private var screenWidth = 0
    private var screenHeight = 0
    private var isUVMixed = false
    private var isU1stUV = false
    private var withVideo = false
    private var outYW = 0
    private var outYH = 0
    private var outUVW = 0
    private var outUVH = 0

    /** application part data **/
    internal val mArrayId: Int
    private var windowAttachedTime = 0L

    /**
     * Integer division truncates, so 1,999 ms gives 1.
     */
    private fun getCurrentTimeInSeconds() = Date().time / 1000

    // Bytes per pixel for the given pixel format code, 0 if unsupported
    private fun getBytesPerPixelByFormat(format: Int) = when(format) {
        3 -> 3
        4 -> 2
        1 -> 4
        else -> 0
    }

    private fun checkMediaDecoder(decoderName: String, videoOutputFormat: String?): Boolean {

        //use software decode mode?
        if (!isHwRequesting) return false

        if (DEBUG) Log.d(libraryName, "check media decoder: $decoderName, $videoOutputFormat")

        // These three layouts set the chroma flags and return false, so the codec is not prepared:
        // "y(uv)" and "y(vu)" are interleaved UV with U or V first, "y(u)(v)" is separate planes.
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

        // An empty name or "(unknown)" means no codec to prepare, so it falls back the same way.
        if (decoderName.isEmpty() || decoderName == "(unknown)") {
            if (DEBUG) LOG.i(libraryName, "[$mArrayId] no codec listed :$decoderName.")
            return false
        }
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] check H/W decoder for $decoderName")
        mediaMime = getMimeType(decoderName)
        return prepareMediaCodec(decoderName)
    }

    private fun checkRendererReady(): Boolean {
        val msg = StringBuilder()
        // Both dimensions must be positive; a zero size never marks the surface ready.
        return if (screenWidth <= 0 || screenHeight <= 0) {
            msg.append("[").append(mArrayId).append("] ").append(getGLTypeString(glType)).append(" ERROR resized without dimension!")
            LOG.e(libraryName, msg.toString())
            false
        } else {
            surfaceReady = true
            if (isReady()) {
                if (DEBUG) LOG.d(libraryName, "[$mArrayId] prepare renderer done")
                // A scope saved earlier is applied once to the renderer and then dropped, so a
                // later ready event does not reapply it.
                if (oldScope != null) {
                    mRenderer?.apply {
                        if (DEBUG) LOG.d(libraryName, "[$mArrayId] set old scope: ${oldScope!!.getClassString()}")
                        setupScope(oldScope!!)
                    }
                    oldScope = null
                } //set remained old scope here if.
                // The stream starts only after the renderer is ready, and listeners hear of it
                // after that.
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

    private val mQueuedEvents: ArrayList<Int> = arrayListOf()
    private var oldScope: SenaoGLProgram.Scope? = null
    private var isSurfaceAvailable = false
    private var surfaceReady = false
    private var videoSizedTime = 0L
    private fun cleanQueuedEvents() {
        if (mQueuedEvents.isEmpty()) return
        synchronized(mQueuedEvents) {
            for (i in 0 until mQueuedEvents.size) {
                val event = mQueuedEvents[i]
                if (DEBUG) LOG.d(libraryName, "[$mArrayId] clean event $event...")
                // Queued events go out in the order queued; with no listener set they are dropped
                // by the clear below.
                m_pSenaoMediaPlayerEventListener?.onPlayerEventReceived(event,"Queued event", this@SenaoMediaPlayer)
            }
            mQueuedEvents.clear()
        }
    }

    private fun clearViewEvents() {
        synchronized(mQueuedEvents) {
            // View events are gathered first and removed afterwards, since removing while
            // iterating the list would throw.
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

    private fun closeAudioDevice() {
        m_AudioTrack?.let {
            // Retries every 100 ms while another thread holds the audio lock, and gives up without
            // closing if that holder has already cleared the track.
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

    private fun createPlayer(playerId: Int) {
        m_AudioTrack = null
        if (DEBUG) LOG.d(libraryName, "[$mArrayId] create player...")
        nativeCreatePlayer(playerId)
        // A zero native context after the native call marks creation as failed.
        LOG.d(libraryName, "[$mArrayId] ${if (mNativeContext == 0L) "nativeCreatePlayer Fail" else "nativeCreatePlayer Success"}")
    }

    private fun deinitHwCodec() {
        // With no codec, or with a release thread already running, only the ready flag is cleared
        // and the call joins the wait below instead of starting a second release.
        if (mediaCodec == null || deinitDecoderTask != null) {
            if (!isHwReady) return
            synchronized(this@SenaoMediaPlayer) { isHwReady = false }
            LOG.d(libraryName, "[$mArrayId] deinit media codec waiting...")
        } else {
            LOG.d(libraryName, "[$mArrayId] deinit media codec now...")
            deinitDecoderTask = Thread(object : Runnable {
                override fun run() {
                    // Holds the player's monitor so the ready flag and the codec reference change
                    // together with other synchronized users of them.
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
            deinitDecoderTimer = Timer()
            try {
                // Watchdog: if the release thread is still alive after 2500 ms, it is stopped and
                // the timer is cleared, which also ends the wait loop.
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
        // Polls every 100 ms until the worker has released the codec or the 2500 ms watchdog has
        // fired and cleared the timer; an interrupt ends the wait early.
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
        // Still set only when the worker did not finish in time or never ran; the codec is then
        // released here on the caller's thread so no handle outlives this call.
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
        // The next hardware session must wait again for a key frame.
        mRenderer?.setFrameKeyed(false)

        deinitHwData()
    } //private fun deinitHwCodec()

    private fun deinitHwData() {
        outputFormat = null
        mediaFormat = null
        outYW = 0
        outYH = 0
        outUVW = 0
        outUVH = 0
        // Only the reference is dropped; the surface itself is not released here.
        surface?.let {
            surface = null
            LOG.i(libraryName, "[$mArrayId] NOT remove media codec surface")
        }
    }

}
