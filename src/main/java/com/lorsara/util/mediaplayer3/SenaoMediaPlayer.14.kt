package com.lorsara.util.mediaplayer3

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.ImageFormat
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.SparseArray
import android.view.View
import java.util.Locale

class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {

    private var is2Release = false
    internal var isReleasing = false
    private var released = false
    private var view: SenaoView
    internal val mArrayId: Int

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
        fun getController(): SenaoViewControl

        fun getView(): View

        fun hasSoftDecoders(): Boolean

        fun release()
    }

    enum class LiveImageFormat {
        LIVE_RGBA32,
        LIVE_RGB_UNKNOWN
    }

    enum class LiveSoundFormat {
        LIVE_PCM_16BIT,
        LIVE_PCM_UNKNOWN
    }

    companion object /* static members */ {

        // Player instances by array id
        private val mPlayerSparseArray = SparseArray<SenaoMediaPlayer>()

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
                // An instance that is releasing, queued for release or released is never handed
                // out again; it is replaced under the same id.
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
                    // The replaced instance is kept so the code below can wait for its release
                    // before returning the new one.
                    player = SenaoMediaPlayer(cxt, view, arrayId)
                    mPlayerSparseArray.put(arrayId, player)
                }

                if (DEBUG) {
                    LOG.d(libraryName, "get instance ($arrayId) done.")
                }

                if (oldPlayer != null) {
                    // The wait for the old instance runs inside the lock, so every other
                    // getInstance or releaseInstance call blocks until the old player reports
                    // released, polling every 100 ms.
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
                            // If the sleep is interrupted, null is returned even though the new
                            // player is already stored for this id.
                            return null
                        }

                    } while (true)
                }
            }

            // check surface render changed or not
            if (view != player!!.getView()) {
                player!!.setView(cxt, view)
            }

            return player
        }

        fun releaseInstance(player: SenaoMediaPlayer) {

            synchronized(mPlayerSparseArray) {

                if (DEBUG) {
                    LOG.d(libraryName, "release instance (" + player.mArrayId + ") now...")
                }

                player.release()

                // Only removes the mapping when it still points to this player, so a newer
                // instance created for the same id stays registered.
                if (mPlayerSparseArray.get(player.mArrayId) === player) {
                    mPlayerSparseArray.remove(player.mArrayId)
                }

                if (DEBUG) {
                    LOG.d(libraryName, "release instance (" + player.mArrayId + ") done.")
                }
            }
        }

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
                    // Any player still registered and not already releasing counts as a leak: it
                    // is logged and released here before the array is cleared.
                    if (player != null && !player.isReleasing) {
                        LOG.e(libraryName, "ERROR media player release leak [" + player.mArrayId + "] found!")
                        player.release()
                    }
                    i++
                }

                mPlayerSparseArray.clear()
            }
        }

        private var PIX_FMT_RGB565 = "rgb565le"
        private var PIX_FMT_BGR565 = "bgr565le"
        private var PIX_FMT_RGB24 = "rgb24"
        private var PIX_FMT_BGR24 = "bgr24"
        private var PIX_FMT_RGBA = "rgba"
        private var PIX_FMT_BGRA = "bgra"
        private var PIX_FMT_ARGB = "argb"
        private var PIX_FMT_ABGR = "abgr"


        private var m_nGlesVersion = 0x00000000// default unknown ES version
        internal var DEBUG = false
        internal var VERBOSE = false


        @JvmField
        internal var libraryName = "SenaoMediaPlayer"

        init {

            var bLoad = true
            // A load failure is caught so class initialisation still completes; libraryName, which
            // is also the log tag, is then cleared.
            try {
                System.loadLibrary(libraryName)
            } catch (e: Throwable) {
                bLoad = false
                LOG.printStackTrace(libraryName, e)
            }

            if (!bLoad) {
                libraryName = ""
            }

            if (DEBUG) {
                LOG.d(libraryName, "static block done.")
            }
        }

        @JvmStatic
        private external fun nativeEnableFFmpegHWaccel(enable: Boolean)

        @JvmStatic
        private external fun nativeSetDebugLevel(level: Int)

        private fun refreshDebugLevel() {
            // Native levels: debug with verbose gives 6 and 5, debug alone gives 4 and 3, and off
            // gives 2 for both.
            nativeSetDebugLevel(if (DEBUG) if (VERBOSE) 6 else 4 else 2)
            nativeSetLive555DebugLevel(if (DEBUG) if (VERBOSE) 5 else 3 else 2)
        }

        @JvmStatic
        private external fun nativeSetLive555DebugLevel(level: Int)

        @SuppressLint("NewApi")
        private fun detectGLESVersion(context: Context?) {
            // The version is read only once; later calls keep the first non-zero value.
            if (m_nGlesVersion != 0x00000000) {
                return
            }

            val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = am.getDeviceConfigurationInfo()

            // reqGlEsVersion holds the major version in the upper 16 bits, so 0x00020000 means
            // 2.0.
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
            // Only "h264_mediacodec" maps to a MIME type; any other name, including null, gives an
            // empty result.
            return if (codecName == "h264_mediacodec") "video/avc"
            else ""
        }


        private fun getLiveImageFormat(render: SenaoRenderer): LiveImageFormat {
            return render.screenshotFormat
        }

        private fun getLiveSoundFormat(audioTrack: AudioTrack): LiveSoundFormat {
            var format: LiveSoundFormat
            when (audioTrack.audioFormat) {
                AudioFormat.ENCODING_PCM_16BIT -> format = LiveSoundFormat.LIVE_PCM_16BIT
                else -> format = LiveSoundFormat.LIVE_PCM_UNKNOWN
            }
            return format
        }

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

        private fun isImageFormatSupported(format: Int): Boolean {

            when (format) {
                ImageFormat.YV12, ImageFormat.YUV_420_888, ImageFormat.NV21 -> return true
                else -> return false
            }
        }

        /**
         * Bytes per pixel by format name: "rgb565le" gives 2, "rgb24" gives 3, "rgba" gives 4;
         * null or an unlisted name gives 0.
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

        fun isVRType(type: GLType): Boolean {
            // PLAIN and UNKNOWN are the only non-VR types.
            return type == GLType.GLTYPE_PANORAMA
                    || type == GLType.GLTYPE_EQUIRECT
                    || type == GLType.GLTYPE_FISHEYE
        }

        fun setDebug(debug: Boolean, verbose: Boolean) {
            DEBUG = debug
            // Verbose output is forced off whenever debug is off.
            VERBOSE = if (debug) verbose else false
            refreshDebugLevel()
        }

        fun enableFFmpegHWaccel(enable: Boolean) {
            nativeEnableFFmpegHWaccel(enable)
        }

        private fun isLocalUrl(url: String): Boolean {
            val url2 = url.toLowerCase(Locale.ENGLISH)
            return if (url2.startsWith("file://")) {
                true
            } else !url2.contains("://")
        }

        /**
         * Returns the index of the first 00 00 00 01 start code at or after offset, or -1.
         * Three-byte start codes are not matched. For 67 00 00 00 01 65 with offset 0, the result
         * is 1.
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

        private fun isNALUHeader(header: ByteArray, offset: Int, size: Int): Boolean {
            // A start code needs four bytes from offset, so a match at the last three positions is
            // impossible.
            if (offset + 4 > size) {
                return false
            }

            return if (header[offset] == 0x00.toByte() && header[offset + 1] == 0x00.toByte() && header[offset + 2] == 0x00.toByte() && header[offset + 3] == 0x01.toByte()) {
                true
            } else false

        }

        private fun getHexString(bufData: ByteArray, offset: Int, len: Int): String {

            var i = 0
            val hexString = StringBuilder()

            i = offset
            // len is an end index, not a byte count, and line breaks follow the absolute index.
            // With offset 0 and len 20, the output is 16 bytes, a newline, then 4 bytes.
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
    }

}
