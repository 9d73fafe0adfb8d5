package com.lorsara.util.mediaplayer3

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.view.View
import java.util.concurrent.locks.ReentrantLock

class SenaoMediaPlayer : EglHelper.RendererEventCallback,
    SenaoRenderer.SenaoPlayerGLHandler {
    interface SenaoView {
        val controller: SenaoViewControl
        fun hasSoftDecoders(): Boolean
        fun release()
        val view: View
    }

    internal val mArrayId: Int
    internal var _isPlaying = false
    private var withVideo = false
    private var surfaceReady: Boolean = false
    private var isStopping = false
    internal var isReleasing = false
    private var isPreviewOn = false

    private var m_bNotifyStarted = false
    private var isFailed = false

    private var isPaused = false
    private var onAudioLive = false

    private var audioBuffSize = 0
    private var videoSizedTime: Long = 0
    private var audioUnitSize = 0

    private var view: SenaoView? = null
    private var mRenderer: SenaoRenderer? = null
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null

    internal var isStreamingOn = false

    private var startTime: Long = 0
    private var totalBytes: Long = 0
    private var interBytes: Long = 0
    private var interFrames: Long = 0
    private var pixelFactor = 0
    private var frameNumber: Long = 0
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    private var m_AudioTrack: AudioTrack? = null

    private val m_lockAudioDevice = ReentrantLock()
    internal var m_nCheckConnectIndex = 0
    private var m_bIsEnableAudioDecode = false
    private var isHwReady = false
    private var isHwRequesting = false
    private var requestHwAccel: Thread? = null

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
    private external fun nativePrepare(method: Boolean): Int

    // Ready once the renderer is prepared and, with H/W acceleration, the H/W codec too
    private fun isReady(): Boolean {
        if (mRenderer != null) {
            if (mRenderer!!.prepared && (!isHwAccel() || isHwReady)) {
                return true
            }
        }
        return false
    }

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
        // Audio is dropped while releasing, and also before playback starts, during stop or when
        // audio decoding is off.
        if (isReleasing) {
            return
        }

        if (!_isPlaying || this.isStopping || !m_bIsEnableAudioDecode) {
            return
        }

        // Audio raises the start and continue notices only while videoSizedTime is zero; otherwise
        // the frame callbacks raise them.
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
            // Any arriving audio clears the stall counter, whether or not a notice was sent.
            m_nCheckConnectIndex = 0
        }

        if (this.m_AudioTrack != null) {
            // The lock is retried every 100 ms while playback stays active. If it ends, this chunk
            // is dropped rather than blocking the decoder thread.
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
                // The write is capped at the track buffer size. For example, with size 8192 and
                // audioBuffSize 3840, only 3840 bytes are written and the rest of the chunk is
                // lost.
                if (sendSize > audioBuffSize) sendSize = audioBuffSize
                m_AudioTrack!!.let {
                    it.write(bs, 0, sendSize)
                    // audioUnitSize records the size of the first write after a format change.
                    if (audioUnitSize == 0) audioUnitSize = sendSize

                    // The live handler gets the same clamped bytes that went to the AudioTrack.
                    if (liveHandler != null && onAudioLive) {
                        liveHandler!!.onLiveAudioUpdate(bs, sendSize)
                    }
                }
            } finally {
                m_lockAudioDevice.unlock()
            }
        }
    }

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
        var audioFormat = 0
        when (bits) {
            8 -> audioFormat = AudioFormat.ENCODING_PCM_8BIT
            16 -> audioFormat = AudioFormat.ENCODING_PCM_16BIT
        }
        // Bit depths other than 8 and 16 fall back to 16-bit PCM.
        if (audioFormat == 0) {
            LOG.e(libraryName, "invalid audio format, force 16 bit.")
            audioFormat = AudioFormat.ENCODING_PCM_16BIT
        }
        // Two or more channels map to stereo; zero or one channel maps to mono.
        val channelType =
            if (channel >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        audioBuffSize = AudioTrack.getMinBufferSize(sampleRate, channelType, audioFormat)
        // Cleared here so the next write in onAudioUpdate sets it again for the new format.
        audioUnitSize = 0
        // If playback stops or release begins while waiting for the lock, no new track is created.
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
            // The buffer is the platform minimum for this rate, channel layout and encoding, which
            // keeps output latency low.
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
        if (isPaused || isReleasing || this.isStopping || !_isPlaying) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] frame update canceled...")
            return
        }

        // A null buffer carries only new geometry. Screen parameters are updated and nothing is
        // counted.
        if (data == null) {
            updateScreenParams(width1, height1, pitch, pixel)
            return
        }

        // Frames and bytes are counted before the H/W readiness check, so statistics include
        // frames that are never shown.
        frameNumber = getFrameNumber() + 1
        totalBytes += size.toLong()
        interFrames++
        interBytes += size.toLong()

        // Until the H/W codec is ready, this path only feeds statistics; onImageUpdate handles
        // display instead.
        if (!isHwReady) {
            return
        }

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

        // H/W frames are discarded unless preview is on and the stream has video, but they still
        // count as received.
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
        if (isPaused || isReleasing || this.isStopping || !_isPlaying) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] image update canceled...")
            return
        }

        if (y == null) {
            updateScreenParams(width1, height1, pitch, pixel)
            return
        }

        // The size is the sum of the planes that are present. For 640x480 I420 this is 307200 +
        // 76800 + 76800 = 460800 bytes.
        var frameSize = y.size
        if (u != null) frameSize += u.size
        if (v != null) frameSize += v.size
        frameNumber = getFrameNumber() + 1
        totalBytes += frameSize.toLong()
        interFrames++
        interBytes += frameSize.toLong()

        // Once H/W decoding is ready, software images are counted but not shown, so the two render
        // paths never both draw.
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

        // Unlike the H/W path, withVideo is not checked here; only the preview flag gates
        // rendering.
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
        // Progress is not reported while paused or releasing.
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

    private fun onRequestHwAccel() {
        // Only one H/W request thread runs at a time. The field is cleared when the thread
        // finishes, which allows a later request.
        if (requestHwAccel != null) {
            if (DEBUG) LOG.w(libraryName, "H/W accel request on the go, duplication aborted.")
            return
        }
        val task = Thread(object : Runnable {
            override fun run() {
                initHwCodec(getScreenWidth(), getScreenHeight())
                // The readiness check runs after codec setup, because isReady also depends on
                // isHwReady.
                checkRendererReady()
                requestHwAccel = null
            }
        })
        requestHwAccel = task
        task.start()
    }

    private fun onSetupHwAccel(codec: String, pixelFormat: String): Boolean {
        // Returns true when the decoder check accepts this codec and pixel format; every other
        // path returns false.
        if (checkMediaDecoder(codec, pixelFormat)) return true
        val instance = view!!
        // Without software decoders, a rejected H/W codec means video is dropped and only audio
        // continues.
        if (!instance.hasSoftDecoders()) withVideo = false
        // The switch to software decoding happens only when a H/W request was pending, and the
        // flag is cleared so it happens once.
        if (isHwRequesting) {
            isHwRequesting = false
            pixelFactor = getPixelBytes(pixelFormat)
            if (withVideo) {
                // The switch is deferred 100 ms on the renderer timer. It refreshes the surface if
                // it exists; H/W being ready without a surface is treated as fatal.
                startRendererTimer(
                    "switch SW decoding",
                    object : Runnable {
                        override fun run() {
                            if (DEBUG) LOG.d(
                                libraryName,
                                "[$mArrayId] switch to SW decoder...(" + pixelFactor + ")"
                            )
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

    enum class GLType {
        GLTYPE_PLAIN, GLTYPE_FISHEYE, GLTYPE_EQUIRECT, GLTYPE_PANORAMA, GLTYPE_UNKNOWN
    }

    companion object {
        internal var DEBUG = false
        internal lateinit var libraryName: String

        @JvmField
        var MSG_UPDATE_VIDEO_INFO = 0
        @JvmField
        var MSG_UPDATE_AUDIO_INFO = 0
        @JvmField
        var MSG_PLAY_FAIL = 0
        @JvmField
        var MSG_PLAY_START = 0
        @JvmField
        var MSG_PLAY_CONTINUE = 0

        @JvmStatic
        private external fun nativeEnableFFmpegHWaccel(enabled: Boolean): Unit

        @JvmStatic
        private external fun nativeSetDebugLevel(level: Int)

        @JvmStatic
        private external fun nativeSetLive555DebugLevel(level: Int): Unit

        @JvmStatic
        fun isVRType(type: GLType): Boolean {
            // Every type except GLTYPE_PLAIN counts as VR, including GLTYPE_UNKNOWN.
            return type != GLType.GLTYPE_PLAIN
        }

    }
}
