package com.lorsara.util.mediaplayer3

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * mArrayId prefixes log lines as "[id]" to tell player instances apart.
 */
class SenaoMediaPlayer(
    private val mContext: Context,
    @JvmField internal val mArrayId: Int
) : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler {
    companion object {
        // Debug flag
        internal var DEBUG = false
        @JvmField
        internal var libraryName = ""
        private var TEMP_RECORD_FILE = ""
        private var CHECK_TIMEOUT_INTERVAL: Int = 0
        private var CHECK_TIMEOUT_STARTTIME: Int = 0

        @JvmStatic
        fun setDebug(base: Boolean, detail: Boolean) {
            // Only the detail flag sets DEBUG.
            DEBUG = detail
        }
    }

    interface SenaoView {
        fun getController() : SenaoViewControl
        fun getView() : View
        fun hasSoftDecoders(): Boolean
        fun release()
    }
    enum class GLType {
        GLTYPE_PLAIN,
        GLTYPE_FISHEYE,
        GLTYPE_EQUIRECT,
        GLTYPE_PANORAMA,
        GLTYPE_UNKNOWN,
    }

    private var mRenderer: SenaoRenderer? = null
    private var view: SenaoView? = null

    private var m_strVideoPath: String? = null

    private var isRecording: Boolean = false
    private var m_lBeginRecTime: Long = 0
    private var m_bIsAudioStarted: Boolean = false
    private var m_targetSnapshot: String? = null
    private var with_context: Boolean = false
    private var with_videoContext: Boolean = false

    @JvmField var _isPlaying: Boolean = false
    private var isStopping: Boolean = false
    private var glParams = GLParams()
    private var fParams: FisheyeParams? = null
    @JvmField var isStarting: Boolean = false
    @JvmField var isReleasing: Boolean = false

    private var m_ReadFileThread : Thread? = null
    private var m_RenderAudioThread : Thread? = null
    @JvmField
    var m_bIsReadStarted: Boolean = false

    private var connectChecker: MyTimerTask? = null
    private var rendererTimer: Timer? = null
    private var rendererTaskName: String? = null
    private var connectTimer: Timer? = null
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null
    private var startTimeout: Long = 0
    private var videoSizedTime: Long = 0

    private fun renderYUVImage(
        yPlane: ByteArray?,
        uPlane: ByteArray?,
        vPlane: ByteArray?,
        width: Int,
        height: Int,
        strideY: Int,
        strideUV: Int
    ) {
        // Frames are dropped while stopping or when the Y plane is missing.
        if (yPlane != null && !isStopping) {
            if (mRenderer != null) {
                // Buffer geometry is updated before the image so planes are read with the current
                // size and strides.
                mRenderer!!.updateBuffers(width, height, strideY, strideUV)
                mRenderer!!.updateImage(yPlane, uPlane, vPlane)
            }
        }
    }

    private fun resetVideoWH() {
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] reset video WH")
        }
        videoSizedTime = 0L
    }

    private fun saveSnapshot(bitmap: Bitmap, filePath: String, withContext: Boolean): Uri? {
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] save snapshot...")
        }
        val outputStream = ByteArrayOutputStream()
        // The whole JPEG, at quality 90, is buffered in memory before being copied out.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        val inputStream = ByteArrayInputStream(outputStream.toByteArray())
        var success = true
        var uri: Uri? = null
        try {
            if (withContext) {
                // "folder/name" is stored through MediaStore under Pictures/folder
                val parts = filePath.split("/")
                val displayName = parts[parts.size - 1]
                // Only an exact "folder/name" keeps the folder; "a/b/c" or a bare name gives an
                // empty folder under Pictures.
                val folder = if (parts.size == 2) parts[0] else ""
                val now = System.currentTimeMillis()
                val values = ContentValues()
                values.put("_display_name", displayName)
                values.put("title", displayName)
                values.put("mime_type", "image/jpeg")
                values.put("date_added", now / 1000)
                values.put("datetaken", now)
                values.put("relative_path", Environment.DIRECTORY_PICTURES + "/" + folder)
                uri = mContext.contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values)
                // If insert returns null this throws, the catch marks failure, and there is no
                // entry to delete.
                val output = mContext.contentResolver.openOutputStream(uri!!)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = inputStream.read(buffer)
                    // The in-memory stream returns -1 once drained, ending the copy.
                    if (read <= 0) {
                        break
                    }
                    output!!.write(buffer, 0, read)
                }
                output!!.close()
            } else {
                val file = File(filePath)
                val output = FileOutputStream(file)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                output.close()
                uri = Uri.fromFile(file)
            }
        } catch (e: Exception) {
            LOG.printStackTrace(libraryName, e)
            success = false
        }
        try {
            outputStream.close()
        } catch (e: IOException) {
            LOG.printStackTrace(libraryName, e)
        }
        try {
            inputStream.close()
        } catch (e: IOException) {
            LOG.printStackTrace(libraryName, e)
        }
        var result: Uri? = null
        // Only the MediaStore entry is removed on failure; a partly written plain file stays on
        // disk.
        if (!success) {
            // drop the half-written MediaStore entry
            if (withContext && uri != null) {
                mContext.contentResolver.delete(uri, null, null)
            }
        } else {
            result = uri
        }
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] save snapshot done.")
        }
        return result
    }

    private fun setFisheyeParams(
        ipcam: Boolean,
        autoSwitch: Boolean,
        up: Boolean,
        latLimit: Float,
        rx: Float,
        ry: Float,
        cx: Float,
        cy: Float
    ) {
        if (this.fParams == null) {
            this.fParams = FisheyeParams()
        }
        if (DEBUG) {
            LOG.d(
                libraryName,
                "set fisheye params: " + (if (up) "up (" else "(") + rx.toString() + "," + ry.toString() + ") at (" + cx.toString() + "," + cy.toString() + ") LA=" + latLimit.toString()
            )
        }
        this.fParams!!.up = up
        this.fParams!!.rx = rx
        this.fParams!!.ry = ry
        this.fParams!!.cx = cx
        this.fParams!!.cy = cy
        this.fParams!!.latlimit = latLimit
        // Stored inverted: passing ipcam = true stores false in fParams.ipcam.
        this.fParams!!.ipcam = ipcam xor true
        // Switches to fisheye only for ipcam sources with autoSwitch on, and only while
        // glParams.switched is still false.
        if (ipcam && autoSwitch && getGlParams() != null) {
            if (!getGlParams()!!.switched) {
                switchGLType(GLType.GLTYPE_FISHEYE, false)
            }
        }
    }

    private fun snapshot2(outputFile: String?, targetFile: String) {
        if (m_targetSnapshot != null) {
            LOG.i(libraryName, "snapshot in progress, op aborted.")
            return
        }
        var target = targetFile
        if (outputFile == null) {
            // Absolute snapshot paths are accepted only up to API 29; later levels must give a
            // folder and go through MediaStore.
            if (Build.VERSION.SDK_INT > 29) {
                LOG.e(libraryName, "Cannot save snapshot with absolute path in SDK 29+.")
                return
            }
        } else {
            if (target.contains("/")) {
                LOG.e(libraryName, "Only file name is allowed.")
                return
            }
            // The folder is joined with the name cut at its first dot, e.g. "Album" and
            // "shot.v2.jpg" give "Album/shot".
            target = outputFile + "/" + target.split(".")[0]
        }
        // A non-null target is the in-progress guard checked above, so it is set before asking the
        // renderer.
        m_targetSnapshot = target
        with_context = outputFile != null

        if (mRenderer != null && mRenderer!!.snapshot()) {
            return
        }
        // Snapshot could not start: report null to the listener and clear the guard so the next
        // call is accepted.
        m_pSenaoMediaPlayerEventListener?.onPlayerSnapshotFinished(null)
        m_targetSnapshot = null
        with_context = false
    }

    private fun startAccelerator(enabled: Boolean) {
        nativeStartAccelerator(enabled)
    }

    private fun startAudioThread() {
        // Set before the thread starts so callers see audio as started at once; every exit path
        // below clears it.
        this.m_bIsAudioStarted = true
        val audioThread = object: Thread() {
            override fun run() {
                // Waits until start-up finishes, then until the read thread reports started,
                // polling and giving up on release or stop.
                while (this@SenaoMediaPlayer.isStarting) {
                    this@SenaoMediaPlayer.getSleep(100)
                }

                while(this@SenaoMediaPlayer.m_ReadFileThread != null && this@SenaoMediaPlayer.m_ReadFileThread!!.isAlive && !this@SenaoMediaPlayer.m_bIsReadStarted && this@SenaoMediaPlayer._isPlaying) {
                    this@SenaoMediaPlayer.getSleep(200)
                    if (this@SenaoMediaPlayer.isReleasing || this@SenaoMediaPlayer.isStopping()) {
                        break
                    }
                }

                if (!this@SenaoMediaPlayer.isReleasing && !this@SenaoMediaPlayer.isStopping()) {
                    if (DEBUG) {
                        LOG.d(libraryName, "[${this@SenaoMediaPlayer.mArrayId}] start audio...")
                    }

                    // Short delay after reading starts before audio is pulled.
                    this@SenaoMediaPlayer.getSleep(200)
                    priority = MAX_PRIORITY
                    // Each nativePlayAudio call handles one step; the loop runs until playback
                    // ends or a stop begins.
                    while (this@SenaoMediaPlayer._isPlaying) {
                        if (this@SenaoMediaPlayer.isStopping()) {
                            break
                        } else {
                            this@SenaoMediaPlayer.nativePlayAudio()
                        }
                    }
                    this@SenaoMediaPlayer.m_bIsAudioStarted = false

                    if (DEBUG) {
                        LOG.d(libraryName, "[${this@SenaoMediaPlayer.mArrayId}] audio stopped")
                    }
                } else {
                    this@SenaoMediaPlayer.m_bIsAudioStarted = false
                }
            }
        }
        audioThread.also {
            this.m_RenderAudioThread = it
        }.start()
    }

    private fun startRecording2(outputEncoder: String?, outputFile: String): Boolean {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            var fp = outputFile
            if (outputEncoder == null) {
                if (Build.VERSION.SDK_INT > 29) {
                    LOG.e(libraryName, "Cannot save snapshot with absolute path in SDK 29+.")
                    return false
                }
                this.m_strVideoPath = outputFile
            } else {
                if (outputFile.contains("/")) {
                    LOG.e(libraryName, "Only file name is allowed.")
                    return false
                }
                // temporary record file, encoder and target name joined by "+"
                val mFile = File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), TEMP_RECORD_FILE)

                // A stale temp file from an earlier recording is removed first.
                if (mFile.exists()) mFile.delete()
                // Encodes temp path, encoder and target name as "temp+encoder+name", e.g.
                // "clip.mp4" gives ".../Pictures/<temp>+enc+clip".
                this.m_strVideoPath = mFile.absolutePath + "+" + outputEncoder + "+" + outputFile.split(".")[0]
            }

            this.with_videoContext = outputEncoder != null
            if (this.with_videoContext) {
                // The native recorder receives only the temp file path, the part before the first
                // "+".
                fp = this.m_strVideoPath!!.split("+")[0]
            }
            if (DEBUG) {
                LOG.d(libraryName, "record to $fp")
            }

            isRecording = true
            m_lBeginRecTime = getCurrentTimeInSeconds()
            // With fisheye params set, recording uses them; this return leaves startRecording2,
            // not just run.
            fParams?.run {
                return this@SenaoMediaPlayer.nativeStartFisheyeRecording(fp, up, rx, ry, cx, cy, latlimit)
            }
            return this.nativeStartRecording(fp)
        } else {
            LOG.e(libraryName, "Error found in external storage state")
            return false
        }
    }

    private fun startRendererTimer(taskName: String, task: Runnable, delay: Long): Boolean {
        // Only one renderer task is pending at a time; an earlier one is cancelled.
        stopRendererTimer()

        val valid = (view != null) && isPlaying()
        if (valid) {
            if (DEBUG) {
                LOG.d(libraryName, "renderer timer: $taskName")
            }
            taskName.also { rendererTaskName = it }
            Timer().also {
                rendererTimer = it
            }.schedule(
                object: TimerTask() {
                    override fun run() {
                        // Rechecked when the timer fires, since the view or playback may have gone
                        // during the delay; the task then runs on the view's UI thread.
                        if (this@SenaoMediaPlayer.getView() != null && this@SenaoMediaPlayer.isPlaying()) {
                            this@SenaoMediaPlayer.getView()!!.getView().post(task)
                        }
                        // The timer fires once, so its reference is dropped after running.
                        rendererTimer = null
                    }
                },
                delay
            )
        } else if (DEBUG) {
            LOG.i(libraryName, "renderer timer: fail to $taskName")
        }
        return valid
    }

    private fun startTimeoutCheck() {
        stopTimeoutCheck()
        if (DEBUG) {
            LOG.d(libraryName, "[$mArrayId] start timeout checker...")
        }
        startTimeout = System.currentTimeMillis()
        // Daemon timer, so the checker never keeps the process alive.
        connectTimer = Timer(true)
        val checker = MyTimerTask()
        connectChecker = checker
        try {
            connectTimer!!.scheduleAtFixedRate(checker, CHECK_TIMEOUT_STARTTIME.toLong(), CHECK_TIMEOUT_INTERVAL.toLong())
        } catch (e: IllegalStateException) {
            LOG.printStackTrace(libraryName, e)
            stopTimeoutCheck()
        }
    }
}
