package com.lorsara.util.mediaplayer3

import android.content.ContentValues
import android.content.Context
import android.media.AudioTrack
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import java.io.File
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.nio.ShortBuffer

// This file shows part of the class SenaoMediaPlayer. This part holds its playback start,
// live show and recording control, GL type switching, and scope updates, with its nested types.
// Members of the class used here but declared in other parts:
//   getSleep(Long)
//   nativeStopRecording() (external)
//   release()
//   startAudioThread()
//   startRecording2(String?, String): Boolean
//   startTimeoutCheck()
//   startVideoThread()
//   stop(Boolean)
//   trigger(Int, String)
//   getGlParams(): GLParams?
//   getGLTypeString(GLType) of the companion object
//   object LOG
class SenaoMediaPlayer(private val mContext: Context) :
    EglHelper.RendererEventCallback,
    SenaoRenderer.SenaoPlayerGLHandler {
    companion object {
        lateinit var libraryName: String
        var DEBUG = false
            internal set

        internal var m_nGlesVersion = 0
        internal var m_bOpenGLFailed = false
        var MSG_VIDEO_CHANGE = 0
            internal set

        var MSG_OPENGL_ERROR = 0
            internal set
    }
    enum class LiveSoundFormat {
        LIVE_PCM_16BIT,
        LIVE_PCM_UNKNOWN
    }


    enum class LiveImageFormat {
        LIVE_RGBA32,
        LIVE_RGB_UNKNOWN
    }

    enum class GLType {
        GLTYPE_PLAIN,     // plain perspective projection
        GLTYPE_FISHEYE,   // semi-spherical (dome) projection
        GLTYPE_EQUIRECT,  // full-spherical equirectangular projection
        GLTYPE_PANORAMA,  // fisheyes into sphere projection
        GLTYPE_UNKNOWN,
    }
    enum class GLModel {
        GLMODEL_FISHEYE,
        GLMODEL_EQUIRECT,
        GLMODEL_PLANAR,
    }

    class FisheyeParams {
        var cx = 0f
        var cy = 0f
        var rx = 0f
        var ry = 0f
        var up = false
        var ipcam = false
        /**
         * Latitude limit in degrees, 90 by default.
         */
        var latlimit = 90f
    }

    class GLParams constructor(model: GLModel) {
        var w: Int = 0
        var h: Int = 0
        var vw: Int = 0
        var vh: Int = 0
        var model: GLModel = model
        var type: GLType = GLType.GLTYPE_PLAIN
        var subtype = false
        var switched = false
        var params: FisheyeParams? = FisheyeParams()
        fun setFisheyeParams(params: FisheyeParams){
            this.params = params
        }
        fun setPreviewSize(w: Int, h: Int){
            this.w = w
            this.h = h
        }
        fun setVideoSize(vw: Int, vh: Int){
            this.vw = vw
            this.vh = vh
        }
    }

    class GLBuffers
        (indexnumber: Int, indices: ShortBuffer?, vertices: FloatBuffer?, vectors: FloatBuffer?){
        val indexnumber :Int = indexnumber
        val indices : ShortBuffer? = indices
        val vertices : FloatBuffer? = vertices
        val vectors : FloatBuffer? = vectors
    }

    interface SenaoView {
        val controller: SenaoViewControl
        val view: View
        fun hasSoftDecoders(): Boolean
        fun release()
    }

    interface SenaoViewControl {
        val renderer: SenaoRenderer
        fun init(arrayId: Int, model: GLModel, type: GLType, callback: EglHelper.RendererEventCallback)
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class MessageType

    private var released = false
    private var with_videoContext = false
    private var fParams: FisheyeParams? = null
    private var isFailed = false
    internal var isReleasing = false
    private var isRecording = false
    private var isStopping = false
    internal var isStarting = false
    private var isStarted = false
    private var is2Release = false
    internal var isStreamingOn = false
    private var mRenderer: SenaoRenderer? = null
    private var liveHandler: SenaoMediaPlayerLiveStreamHandler? = null
    private var onAudioLive = false
    private var onVideoLive = false
    private var liveFps = 0
    private var liveBps = 0
    private var m_AudioTrack: AudioTrack? = null
    internal var m_DataSourcePath: String? = null
    private var m_ReadFileThread: Thread? = null
    internal var m_bIsReadStarted = false
    private var m_bNotifyStarted = false
    private var m_lBeginRecTime = 0L
    private var m_pSenaoMediaPlayerEventListener: SenaoMediaPlayerEventListener? = null
    private var m_strVideoPath: String? = null
    internal var _isPlaying = false

    /**
     * Identity hash used to tag this instance's log lines.
     */
    internal val mArrayId = super.hashCode()

    private var previewWidth = 0
    private var previewHeight = 0

    private var mediaMime: String? = null

    /**
     * Starts playback; does nothing if OpenGL failed, the player is released or a start is already
     * running.
     */
    fun start() {

        if (m_bOpenGLFailed) {
            LOG.e(libraryName, "[${mArrayId}] OpenGL version failed!")
            m_pSenaoMediaPlayerEventListener?.onPlayerEventReceived(
                MSG_OPENGL_ERROR,
                "GLES version $m_nGlesVersion < 0x20000!",
                this
            )
            return
        }
        // Throws if no data source path was ever set; an empty path only logs and returns.
        if (m_DataSourcePath!!.isEmpty()) {
            LOG.e(libraryName, "[${mArrayId}] no data source!")
            return
        }
        // Polls every 200 ms until a pending stop finishes; a release in progress ends the wait.
        while (isStopping && !isReleasing) {
            LOG.d(libraryName, "[${mArrayId}] waiting for stopping done...")
            getSleep(200)
        }
        if (_isPlaying) {
            if (DEBUG) LOG.d(libraryName, "[${mArrayId}] force stop before start...")
            // Any running playback is stopped before the release flags are checked, so a released
            // player still gets stopped.
            stop(false)
        }
		if (isReleasing || is2Release || released) {
            LOG.e(libraryName, "[${mArrayId}] already released!")
            return
        }
        if (isStarting) {
            LOG.e(libraryName, "[${mArrayId}] already started...")
            return
        }
        isStarting = true
        isFailed = false
        if (DEBUG) LOG.d(libraryName, "[${mArrayId}] starting now...")
        _isPlaying = true
        isStreamingOn = false
        mRenderer?.let {
            LOG.e(libraryName, "[${mArrayId}] clear screen...")
            it.clearScreen()
        }
        // Reset before the read thread starts so it begins from a fresh state.
        m_bNotifyStarted = false
        m_bIsReadStarted = false
        // The read thread is started before the video and audio threads and the timeout check.
        m_ReadFileThread = ReadFileThread(this)
        m_ReadFileThread?.start()

        startVideoThread()
        startAudioThread()
        startTimeoutCheck()
        isStarted = true
        isStarting = false
        if (DEBUG) LOG.d(libraryName, "[${mArrayId}] starting done")
    }

    // switches live video/audio output on or off; needs a live stream handler
    fun startLiveShow(onVideoLive: Boolean, onAudioLive: Boolean): Boolean {
        if (liveHandler == null) return false
        if (this.onVideoLive != onVideoLive) {
            if (DEBUG) LOG.i(libraryName, "start live: video ${if(onVideoLive) "on" else "off"}")
            // Turning video on needs a positive frame rate and bit rate; otherwise nothing changes
            // and false is returned before audio is looked at.
            if (onVideoLive && (liveFps <= 0 || liveBps <= 0)) {
                LOG.e(libraryName, "start live: illegal video config!")
                return false
            }
            this.onVideoLive = onVideoLive
        }
        if (this.onAudioLive != onAudioLive) {
            if (DEBUG) LOG.i(libraryName, "start live: audio ${if(onAudioLive) "on" else "off"}")
            // Audio without an AudioTrack stays off but the call still returns true.
            if (onAudioLive && m_AudioTrack == null) {
                LOG.e(libraryName, "start live: illegal audio config!")
            } else
                this.onAudioLive = onAudioLive
        }
        return true
    }

    fun startRecording(strFilePath: String): Boolean {
        return startRecording2(null, strFilePath)
    }

    fun startRecording(strFolder: String, strFilePath: String): Boolean {
        return startRecording2(strFolder, strFilePath)
    }

    fun stop() {
        stop(false)
    }

    fun stop2Release() {
        // Set before stopping so a start() racing with this call refuses to run.
        is2Release = true
        stop(false)
        release()
    }

    fun stopRecording() {
        if (!isRecording) return
        // Cleared before stopping so a repeated call returns at once.
        isRecording = false
        nativeStopRecording()
        var uri: Uri? = null
        if (m_strVideoPath != null) {
            if (with_videoContext) {
                var success = true
                val values = ContentValues()
                // The recorded path packs three fields joined by "+": the source file to copy, the
                // folder under Pictures, and the display name and title.
                val params = (m_strVideoPath!!).split("+")
                val now = System.currentTimeMillis()
                if (DEBUG)
                    LOG.d(libraryName, "record MIME $mediaMime")
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, params[2])
                values.put(MediaStore.MediaColumns.TITLE, params[2])
                values.put(MediaStore.MediaColumns.MIME_TYPE, mediaMime)
                // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000, e.g.
                // 12345678 ms becomes 12345.
                values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000)
                values.put(MediaStore.MediaColumns.DATE_TAKEN, m_lBeginRecTime)

                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + params[1])
                val external = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                try {
                    uri = mContext.contentResolver.insert(external, values)

                    mContext.contentResolver.openOutputStream(uri!!).let {
                        try {
                            val srcFile = File(params[0])
                            val fis = FileInputStream(srcFile)
                            val buf = ByteArray(1024)
                            var len: Int
                            // Copies in 1024-byte chunks until read returns 0 or -1; the source
                            // file is deleted only after the whole copy succeeded.
                            while (true){
                                len = fis.read(buf)
                                if (len > 0){
                                    it!!.write(buf, 0, len)
                                } else break
                            }
                            fis.close()
                            srcFile.delete()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            success = false
                        }
                        // a failed close does not discard the copied video
                        try {
                            it!!.close()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    success = false
                }
                // On any failure the inserted MediaStore row is removed and the listener receives
                // a null uri instead of a partial video.
                if (!success && uri != null){
                    mContext.contentResolver.delete(uri, null, null)
                    uri = null
                }
            } else {
                // Without a video context the file itself is reported, or null if it was never
                // written.
                val outFile = File(m_strVideoPath!!)
                uri = if (outFile.exists()) Uri.fromFile(outFile) else null
            }
            // The listener is only notified when a recording path was set; recording state is
            // reset afterwards.
            m_pSenaoMediaPlayerEventListener?.onPlayerRecordingFinished(uri)
            m_strVideoPath = null
            with_videoContext = false
            m_lBeginRecTime = 0L
        }
    }


    fun switchGLType(type: GLType, subtyped: Boolean): Boolean {
        val glParams = getGlParams() ?: return false
        val cur_type = glParams.type
        val cur_subtyped = glParams.subtype
        when (type) {
            GLType.GLTYPE_PLAIN -> {}
            GLType.GLTYPE_EQUIRECT -> {
                // EQUIRECT is allowed only on the equirect model, FISHEYE and PANORAMA only on the
                // fisheye model with fisheye params set.
                if (glParams.model != GLModel.GLMODEL_EQUIRECT)
                    return false
            }
            GLType.GLTYPE_FISHEYE,
            GLType.GLTYPE_PANORAMA -> {
                if (glParams.model != GLModel.GLMODEL_FISHEYE || fParams == null)
                    return false
            }
            else -> return false
        }
        // Marked as switched on every accepted request, even when the type is unchanged.
        if (!glParams.switched) glParams.switched = true
        if (type == cur_type && cur_subtyped == subtyped) return true
        glParams.type = type
        glParams.subtype = subtyped
        if (DEBUG)
            LOG.d(libraryName, "set new GL type: ${getGLTypeString(type)} ${if (subtyped) "subtyped" else ""}")
        // With no renderer this returns false after the new type is already stored in glParams.
        mRenderer ?: return false
        mRenderer?.switchGLType(type, subtyped)
        // Switching to PLAIN reports the video size, e.g. "1920x1080", when it is known.
        if (type == GLType.GLTYPE_PLAIN){
            glParams.vw.let {
                if (it > 0) {
                    trigger(MSG_VIDEO_CHANGE, "${it}x${glParams.vh}")
                    return true
                }
            }
        }
        // Leaving PLAIN reports the preview size instead.
        if (cur_type == GLType.GLTYPE_PLAIN && previewWidth > 0){
            trigger(MSG_VIDEO_CHANGE, "${previewWidth}x${previewHeight}")
        }
        return true
    }

    fun updateScope(left: Float, top: Float, right: Float, bottom: Float) {
        // Scope changes are dropped while releasing or without a renderer.
        if (isReleasing) return
        mRenderer ?: return
        mRenderer?.updateScope(left, top, right, bottom)
    }
}
