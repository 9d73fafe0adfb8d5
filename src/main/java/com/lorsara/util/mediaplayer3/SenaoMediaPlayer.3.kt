package com.lorsara.util.mediaplayer3

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import android.view.View
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Media player that decodes video with a hardware [MediaCodec] into the video texture of a
 * [SenaoRenderer].
 */
class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {
    /**
     * Each instance takes the next value of the shared counter; it prefixes this player's log
     * lines.
     */
    internal val mArrayId: Int = mCounterArrayId++

    private var mRenderer: SenaoRenderer? = null
    private var view: SenaoView? = null

    /**
     * Main MediaPlayer core
     */
    private var mediaCodec: MediaCodec? = null                  // create
    private var mediaFormat: MediaFormat? = null                // create
    private var surface: Surface? = null
    private var mediaBufferInfo: MediaCodec.BufferInfo? = null  // deqeue
    private var outputFormat: MediaFormat? = null
    private var isHwReady = false
    private var isSurfaceAvailable = false


    private var outYW = 0 // Y Plan width
    private var outYH = 0 // Y Plane height

    // UV Plane.
    // YUV_420_888 decides this value.
    private var outUVW = 0
    private var outUVH = 0

    @Suppress("PrivatePropertyName")
    private var yuvRate = 2.0f  // YUV_420_888 constrain: Y w/h : UV w/h = 2.
    private var mediaMime: String? = null

    /**
     * An interrupt is logged and swallowed, and the thread's interrupted status is cleared by the
     * throw.
     */
    internal fun getSleep(time: Long) {
        try {
            Thread.sleep(time)
        } catch (e: InterruptedException) {
            LOG.printStackTrace(libraryName, e)
        }

    }

    /**
     * This interface is suitable for SenaoRenderer to draw OpenGL UI.
     */
    interface SenaoView {

        val controller: SenaoViewControl
        fun hasSoftDecoders(): Boolean
        fun getView(): View
        fun release()
    }

    /**
     * Creates and starts the hardware decoder once the source size, the video texture and the
     * codec-specific data are available; otherwise retries later through the renderer timer.
     */
    @SuppressLint("InlinedApi")
    private fun initHwCodec(videoWidth: Int, videoHeight: Int) {
        val width = getVideoWidth()
        val height = getVideoHeight()
        var waitForSize = false
        var waitForTexture = false
        var waitForCSD = false

        if (width == 0 || height == 0) {
            waitForSize = true
            LOG.d(libraryName, "[$mArrayId] init HW codec: no source dimension, wait for a while...")
        }

        val renderer = mRenderer
        // Parsed as !isSurfaceAvailable || (renderer != null && renderer.isGLBusy()), so a null
        // renderer only delays setup when the surface is also unavailable.
        if (!isSurfaceAvailable || renderer != null && renderer.isGLBusy()) {
            waitForTexture = true
            LOG.d(libraryName, "[$mArrayId] init HW codec: texture not ready, wait for a while...")
        }

        if (mediaMime == null) {
            LOG.e(libraryName, "[$mArrayId] init HW codec: MIME type is null!")
            // A missing MIME type reuses the size wait, so the CSD lookup below is skipped and the
            // retry goes through resize rather than probe.
            waitForSize = true
        }

        var csd: Array<ByteBuffer?>? = null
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

                csd = parseNALUExtras(extras, mediaMime!!)
                // Both csd-0 and csd-1 must be present; with either one missing the codec is not
                // created and a probe is scheduled instead.
                if (csd == null || csd[0] == null || csd[1] == null) {
                    waitForCSD = true
                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] init HW codec: no CSD setting, wait for a while...")
                    }
                }
            }
        }

        if (!waitForSize && !waitForTexture && !waitForCSD) {
            if (mediaFormat != null) {
                // Logged only to compare the previous format's size with the new one.
                val originalWidth = mediaFormat!!.getInteger("width")
                val originalHeight = mediaFormat!!.getInteger("height")
                LOG.d(libraryName, "[$mArrayId] init HW codec: $originalWidth" + "x" + "$originalHeight => $width" + "x" + "$height")
            }

            // Releases any previous decoder before a new one is configured on a new Surface.
            deinitHwCodec()

            synchronized(this) {
                val videoTexture = mRenderer!!.getVideoTexture()
                if (videoTexture == null) {
                    LOG.d(libraryName, "[$mArrayId] init HW codec: no texture, wait for a while...")
                    // The texture can vanish between the earlier check and this lock, so setup
                    // retries via resize in 500 ms.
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

                // Every failure path below calls this and returns, so isHwReady stays false. It
                // releases the codec, ignoring release errors, clears the buffers and schedules a
                // resize retry in 500 ms.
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
                    mediaFormat = MediaFormat.createVideoFormat(mediaMime, width,
                            height)
                    mediaFormat!!.setByteBuffer("csd-0", csd!![0])
                    mediaFormat!!.setByteBuffer("csd-1", csd[1])
                    val mediaMIME = mediaFormat!!.getString(MediaFormat.KEY_MIME)

                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] configure Codec MIME $mediaMIME ${width}x$height")
                    }

                    mediaCodec = MediaCodec.createDecoderByType(mediaMIME)
                } catch (e: IOException) {
                    LOG.printStackTrace(libraryName, e)
                    pass = false
                }

                if (!pass) {
                    deinit()
                    return
                }

                try {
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

                // Read after configure(), so the sizes reflect the decoder's output rather than
                // the requested source size.
                outputFormat = mediaCodec!!.outputFormat
                outYW = outputFormat!!.getInteger(MediaFormat.KEY_WIDTH)
                outYH = outputFormat!!.getInteger(MediaFormat.KEY_HEIGHT)
                // The float result is truncated toward zero by toInt().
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

                // Set only after start() succeeds. The delayed resize tasks check this flag, so a
                // timer firing after setup does nothing.
                isHwReady = true
                startAccelerator(true)

                if (DEBUG) {
                    LOG.d(libraryName, "[$mArrayId] configure Codec MIME $mediaMime ${width}x$height done.")
                }
                return
            }
        }

        // Retries are scheduled only while a view is attached and playback is on; otherwise setup
        // stops until something else triggers it.
        if (view != null && isPlaying) {
            val label: String
            val task: Runnable
            // Size or texture waits retry through resize; a wait only for CSD retries through
            // probe.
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

    enum class GLType {
        GLTYPE_PLAIN,
        GLTYPE_FISHEYE,
        GLTYPE_EQUIRECT,
        GLTYPE_PANORAMA,
        GLTYPE_UNKNOWN
    }

    enum class LiveImageFormat {
        LIVE_RGBA32,
        LIVE_RGB_UNKNOWN
    }

    enum class LiveSoundFormat {
        LIVE_PCM_16BIT,
        LIVE_PCM_UNKNOWN
    }

    companion object {
        private var DEBUG = BuildConfig.DEBUG
        internal var libraryName: String = ""
    }

}
