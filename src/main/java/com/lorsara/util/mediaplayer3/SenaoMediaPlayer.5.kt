package com.lorsara.util.mediaplayer3

import android.graphics.Bitmap
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.util.ArrayList

class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {
    companion object {
        private var DEBUG = false

        @JvmField
        internal var libraryName: String? = null
    }

    val mArrayId: Int = 0
    private val mQueuedEvents = ArrayList<Int>()
    internal var isReleasing = false
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null
    internal var isStreamingOn = false
    private var released = false
    private var videoSizedTime: Long = 0
    private var view: SenaoView? = null
    private var mRenderer: SenaoRenderer? = null
    private var isHwReady = false
    private var mediaCodecInfo: MediaCodecInfo? = null
    private var mediaMime: String? = null
    private var isStopping = false
    private var cachedFrame: Bitmap? = null

    private var doubleNalu = false

    private fun parseNALUExtras(extras: ByteArray, mime: String): Array<ByteBuffer?>? {
        if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true)) {
            val pairByteBuffers = arrayOfNulls<ByteBuffer>(2)
            if (isNALUHeader(extras, 0, extras.size)) {
                if (DEBUG) LOG.d(libraryName, "extras are in NALU type, direct copy now...")
                // Search starts at 4 to skip the leading start code, so iPPS is the offset of the
                // second start code (the PPS).
                val iPPS = getNALUOffset(extras, 4, extras.size)
                if (iPPS < 0) {
                    if (DEBUG) LOG.e(libraryName, "cannot find PPS index!")
                    return pairByteBuffers
                }
                doubleNalu = false
                val iNext = getNALUOffset(extras, iPPS + 4, extras.size)
                // A start code right after the PPS start code marks a double NALU; csd-1 then
                // starts at iNext and leaves out the last 4 bytes.
                if (iNext == iPPS + 4) {
                    if (DEBUG) LOG.d(libraryName, "this is double NALU.")
                    doubleNalu = true
                }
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
                    // bytes 6-7 hold the first SPS length, big-endian.
                    val sps_num = (extras[5].toInt() and 0x1F).toByte()
                    val sps_len: Int = (extras[6].toInt() shl 8) + extras[7]
                    // csdIdx + 6 is the byte right after the current SPS. Example: sps_len 25
                    // gives csdIdx 27, so the PPS count is at 33, the PPS length at 34-35 and the
                    // PPS data from 36.
                    var csdIdx = sps_len + 2
                    // Any extra SPS entries are skipped over. Only the first SPS and the first PPS
                    // are copied out.
                    for (i in 1 until sps_num) {
                        csdIdx += (extras[csdIdx + 6].toInt() shl 8) + extras[csdIdx + 7] + 2
                    }
                    val buf_0 = byteArrayOf(0x00, 0x00, 0x00, 0x01)
                    val pps_num = extras[csdIdx + 6]
                    val pps_len = (extras[csdIdx + 7].toInt() shl 8) + extras[csdIdx + 8]
                    pairByteBuffers[0] = ByteBuffer.allocate(sps_len + 4)
                    pairByteBuffers[1] = ByteBuffer.allocate(pps_len + 4)
                    System.arraycopy(buf_0, 0, pairByteBuffers[0]!!.array(), 0, buf_0.size)
                    System.arraycopy(extras, 8, pairByteBuffers[0]!!.array(), buf_0.size, sps_len)
                    System.arraycopy(buf_0, 0, pairByteBuffers[1]!!.array(), 0, buf_0.size)
                    System.arraycopy(extras, csdIdx + 9, pairByteBuffers[1]!!.array(), buf_0.size, pps_len)
                    if (DEBUG) LOG.d(libraryName, "extras csd-0 [" + sps_num + "]: " + pairByteBuffers[0]!!.array().size + ", " + "csd-1 [" + pps_num + "]: " + pairByteBuffers[1]!!.array().size)
                } catch (e: Exception) {
                    if (DEBUG) LOG.printStackTrace(libraryName, e)
                    pairByteBuffers[0] = null
                    pairByteBuffers[1] = null
                }
            }
            return pairByteBuffers
        }
        // Null means the MIME is not AVC. An array with null entries means it is AVC but no csd
        // could be built.
        return null
    }

    private fun prepareMediaCodec(codec: String): Boolean {
        // Throws if mediaMime was never set. An empty MIME means there is no codec mapping for it.
        if (mediaMime!!.isEmpty()) {
            if (DEBUG) LOG.i(libraryName, "[$mArrayId] MIME type for $codec is not listed.")
            return false
        }
        if (DEBUG) LOG.i(libraryName, "[$mArrayId] MIME type for $codec is $mediaMime.")
        var isHitMime = false
        val codecCount = MediaCodecList.getCodecCount()
        for (i in 0 until codecCount) {
            val codecInfo = MediaCodecList.getCodecInfoAt(i)
            // Only decoders are considered. The first one that lists the exact, case-sensitive
            // MIME wins.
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

    private fun prepareRenderer() {
        // Until the hardware codec is ready, the setup is handed off and checkRendererReady is not
        // reached.
        if (!isHwReady && isHwAccel) {
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] prepare renderer " + (if (isStreamingOn) "during" else "before") + " streaming")
            if (!isStreamingOn) nativeRequestHwCodec()
            else onRequestHwAccel()
            return
        }
        if (mRenderer!!.caching) {
            LOG.e(libraryName, "[" + mArrayId + "] prepare renderer still caching, op aborted.")
            mRenderer!!.caching = false
        }
        checkRendererReady()
    }

    private fun refreshSurface(): Boolean {
        return if (view != null && mRenderer != null) {
            videoSizedTime = System.currentTimeMillis()
            mRenderer!!.forceRefresh()
        } else false
    }

    private fun release() {
        // This guards against re-entry while a release is already in progress.
        if (isReleasing) return
        isReleasing = true
        LOG.d(libraryName, "release [$mArrayId]")
        // Polls every 100 ms until the native stop clears isStopping. An interrupt ends the wait
        // early.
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
        stop(true)
        // Renderer and bitmaps are torn down before nativeDestroyPlayer.
        if (mRenderer != null) {
            mRenderer!!.stop()
            if (mRenderer!!.cachedFrame != null) mRenderer!!.cachedFrame!!.recycle()
        }
        if (cachedFrame != null) cachedFrame!!.recycle()
        nativeDestroyPlayer()
        m_pSenaoMediaPlayerEventListener = null
        mQueuedEvents.clear()
        released = true
        isReleasing = false
    }
}
