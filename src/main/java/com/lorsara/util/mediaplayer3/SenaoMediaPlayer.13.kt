package com.lorsara.util.mediaplayer3

import android.os.AsyncTask
import android.util.Log
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimerTask

@Suppress("unused", "JoinDeclarationAndAssignment")
class SenaoMediaPlayer :
    EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {

    @Suppress("JoinDeclarationAndAssignment", "MemberVisibilityCanBePrivate")
    companion object {
        @JvmField
        internal var libraryName: String

        private var CHECK_TIMEOUT_INTERVAL: Int
        private var TEX_MISSING_MAXTIME: Int
        private var RENDER_MISSING_MAXTIME: Int

        @JvmField
        var MSG_PLAY_START: Int
        @JvmField
        var MSG_CONNECT_FAIL: Int
        @JvmField
        var MSG_CONNECT_TIMEOUT: Int
        @JvmField
        var MSG_PLAY_CONTINUE: Int
        @JvmField
        var MSG_SURFACE_MISSING: Int
        @JvmField
        var MSG_RENDERER_LOST: Int
        @JvmField
        var MSG_FRAME_STAT: Int
    }

    var isPaused = false
        private set
    var isStopping = false
        private set
    internal var isStreamingOn = false
    var isSurfaceAvailable = false
        private set
    private var m_bNotifyStarted = false
    internal var m_nCheckConnectIndex = 0
    private var m_nLastCheckConnectTime: Long = 0
    private var startTimeout: Long = 0
    private var surfaceReady = false
    private var videoSizedTime: Long = 0
    private var windowAttachedTime: Long = 0
    private var withVideo = false
    internal val mArrayId: Int
    private var connectTimeoutLevel: Int
    private val m_nCheckConnectTimeout: IntArray
    internal var _isPlaying = false
    var isDecoderOn = false
        private set
    private var interBytes: Long = 0
    private var interFrames: Long = 0
    private var totalBytes: Long = 0
    var frameNumber: Long = 0
        private set
    private var startTime: Long = 0

    private inner class MyTimerTask : TimerTask() {
        override fun run() {
            // Nothing is reported while stopping, paused or not playing. The connect index is also
            // left unchanged then.
            if (isStopping || _isPlaying.not() || isPaused) return

            // A negative value means no frame has arrived yet. The wait is then measured from
            // startTimeout instead.
            var checkConnectTimeout = nativeGetLatestTimeout()
            val curr = System.currentTimeMillis()
            var hasFrames = checkConnectTimeout >= 0
            if (hasFrames.not())
                checkConnectTimeout = curr - startTimeout
            // limit in seconds from the table; past its end every further level adds 60 s
            val timeout = ((if (m_nCheckConnectIndex < m_nCheckConnectTimeout.size) {
                    m_nCheckConnectTimeout[m_nCheckConnectIndex]
                } else {
                    // Example: with a four-entry table ending in 30, index 5 gives 30 + (5 - 4 +
                    // 1) * 60 = 150 s, which is 150000 ms.
                    m_nCheckConnectTimeout[m_nCheckConnectTimeout.size - 1] + (m_nCheckConnectIndex - m_nCheckConnectTimeout.size + 1) * 60
                }).toLong()) * 1000
            if (DEBUG) LOG.d(libraryName, "[$mArrayId] connect check timeout index=$m_nCheckConnectIndex wait: $checkConnectTimeout, limit: $timeout")

            // Surface and renderer checks run only while frames are arriving for a video stream.
            if (hasFrames && withVideo) {
                when {
                    isSurfaceAvailable.not() -> {
                        if (videoSizedTime > 0L && windowAttachedTime > 0L) {
                            val diffs = curr - windowAttachedTime
                            if (diffs >= TEX_MISSING_MAXTIME) {
                                if (DEBUG) LOG.e(libraryName, "[$mArrayId] tex missing $diffs, notify now...")
                                trigger(MSG_SURFACE_MISSING, "$diffs")
                            }
                        }
                    }
                    surfaceReady.not() && videoSizedTime > 0 -> {
                        // The render delay is measured from whichever came later, the video size
                        // or the window attach.
                        if (videoSizedTime < windowAttachedTime) {
                            val diffs = curr - windowAttachedTime
                            if (diffs >= RENDER_MISSING_MAXTIME) {
                                if (checkRendererReady().not()) {
                                    if (DEBUG) LOG.e(libraryName, "[$mArrayId] render missing $diffs, notify now...")
                                    trigger(MSG_RENDERER_LOST, "$diffs")
                                }
                            }
                        } else {
                            val diffs = curr - videoSizedTime
                            if (diffs >= RENDER_MISSING_MAXTIME) {
                                if (checkRendererReady().not()) {
                                    if (DEBUG) LOG.e(libraryName, "[$mArrayId] render error $diffs, notify now...")
                                    trigger(MSG_RENDERER_LOST, "$diffs")
                                }
                            }
                        }
                    }
                }
            }

            // Statistics are sent on every tick after start. The inter counters are cleared so
            // each report covers one tick.
            if (startTime > 0) {
                trigger(MSG_FRAME_STAT, "$frameNumber:$totalBytes:$interFrames:$interBytes")
                interBytes = 0
                interFrames = interBytes
            }

            // Each expiry raises the index, so the next limit is longer. Once the index reaches
            // connectTimeoutLevel, every later expiry reports MSG_CONNECT_FAIL rather than
            // MSG_CONNECT_TIMEOUT.
            if (checkConnectTimeout >= timeout) {
                isStreamingOn = false

                m_nCheckConnectIndex++
                m_nLastCheckConnectTime = curr

                interBytes = 0
                interFrames = interBytes
                
                if (m_nCheckConnectIndex >= connectTimeoutLevel) {
                    trigger(MSG_CONNECT_FAIL, "$m_nCheckConnectIndex")
                }
                else {
                    trigger(MSG_CONNECT_TIMEOUT, "$m_nCheckConnectIndex")
                }
            }
            else if (isDecoderOn.not() && checkConnectTimeout < CHECK_TIMEOUT_INTERVAL) {
                if (m_bNotifyStarted.not()) {
                    m_bNotifyStarted = true
                    isStreamingOn = true
                    // startTime is set only once, so frameNumber and totalBytes keep counting
                    // across timeouts and continues.
                    if (startTime == 0L) {
                        startTime = curr
                        totalBytes = 0
                        frameNumber = totalBytes
                    }
                    trigger(MSG_PLAY_START, "Start receive frames $startTime")
                } else if (m_nCheckConnectIndex > 0) {
                    isStreamingOn = true
                    trigger(MSG_PLAY_CONTINUE, "Continue receive frames")
                }
                m_nCheckConnectIndex = 0
            }
        }
    }

    object LOG {
        private val verbose = false

        fun e(tag: String, msg: String) {
            Log.e(tag, msg)
        }

        fun w(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        @Suppress("SameParameterValue", "unused")
        fun v(tag: String, msg: String) {
            // verbose is always false, so v never logs.
            if (verbose.not()) return
            Log.v(tag, msg)
        }

        fun w(tag: String, err: Exception) {
            printStackTrace(tag, err)
        }

        fun w(tag: String, msg: String, err: Exception) {
            w(tag, msg)
            printStackTrace(tag, err)
        }

        @Suppress("SameParameterValue")
        fun printError(tag: String, err: String) {
            Log.e(tag, err)
        }

        /**
         * The tag is ignored, and the trace goes to standard error rather than the Android log.
         */
        fun printStackTrace(tag: String, err: Exception) {
            err.printStackTrace()
        }
    }

    class DownloadTask(
        private val src: String?,
        private val des: String?,
        private val cachesize: Long,
        private val callback: DownloadCallback
    ) :
        AsyncTask<Void?, Int?, Boolean>() {

        private var fileLength = 0
        private var downloadSize = 0L

        override fun doInBackground(vararg params: Void?): Boolean? {
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null
            downloadSize = 0L

            var cancelled = false
            try {
                val url = URL(src)
                LOG.d(libraryName, "download task: connect to $src ...")
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    LOG.d(libraryName, "download task: Server returned HTTP " + connection.responseCode + " " + connection.responseMessage)
                    return false
                }

                // might be -1: server did not report the length
                fileLength = connection.contentLength
                if (DEBUG) LOG.d(libraryName, "download task: total length $fileLength bytes.")

                // download the file
                input = connection.inputStream
                output = FileOutputStream(des)
                val data = ByteArray(4096)
                var count: Int
                while (input!!.read(data).also { count = it } != -1) {
                    // allow canceling
                    if (isCancelled) {
                        cancelled = true
                        LOG.d(libraryName, "download task: cancelled by user ($downloadSize)")
                        break
                    }
                    downloadSize += count.toLong()
                    // publishing the progress....
                    publishProgress(count)
                    output.write(data, 0, count)

                    // stop once cachesize bytes have been fetched
                    if (downloadSize >= cachesize) {
                        LOG.d(libraryName, "download task: fetch done ($downloadSize).")
                        break
                    }
                }
            } catch (e: Exception) {
                LOG.printStackTrace(libraryName, e)
            } finally {
                try {
                    LOG.d(libraryName, "download task: close connection ($src)")
                    output?.close()
                    input?.close()
                } catch (ignored: IOException) {
                }
                connection?.disconnect()
            }
            return if (cancelled) false else true
        }

        /**
         * This is reset to 0 at the start of each doInBackground run.
         */
        fun getDownloadSize(): Long {
            return downloadSize
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so the callback never fires
         * for a cancelled download.
         */
        override fun onCancelled(b: Boolean?) {
        }

        override fun onPostExecute(b: Boolean?) {
            callback.onDownloaded(b)
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * sizeInBytes[0] is the chunk size. downloadSize is read from the worker and may already
         * include later chunks.
         */
        override fun onProgressUpdate(vararg sizeInBytes: Int?) {
            super.onProgressUpdate(*sizeInBytes)
            if (DEBUG) LOG.d(libraryName, "download task: fetch " + sizeInBytes[0] + " bytes (" + downloadSize + ").")
        }

        interface DownloadCallback {
            fun onDownloaded(result: Boolean?)
        }

    }
}
