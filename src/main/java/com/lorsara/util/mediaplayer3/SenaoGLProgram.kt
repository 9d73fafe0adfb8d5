package com.lorsara.util.mediaplayer3

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer

/**
 * Base of the renderer's GL programs (2D, fisheye, equirect, panorama): the program and shader
 * handles each one builds, the view scope it zooms and scrolls, and the texture helpers they share.
 */
abstract class SenaoGLProgram(val glRenderType: SenaoMediaPlayer.GLType, val TAG: String) {
    var jid = -1
    var hwdecoding = false
    var programId = 0
    var vertexShader = 0
    var pixelShader = 0
    var aPosition = -1
    var aTextureCoord = -1
    var uTextureMatrixLocation = -1
    var uMVPMatrixLocation = -1
    var xHandler = -1
    var sHandler = -1
    var winHandler = -1
    var yHandler = -1
    var uHandler = -1
    var vHandler = -1
    var scope: Scope? = null
    var _isOn = false
    var isProgramBuilt = false

    internal abstract val transformMatrix: FloatArray

    internal abstract fun buildProgram(id: Int, hw: Boolean, ov: Boolean, parm: SenaoMediaPlayer.GLParams?, bfs: SenaoMediaPlayer.GLBuffers?, uv: Boolean, rgb: Boolean): Boolean
    internal abstract fun unleashProgram()
    internal abstract fun clear()
    internal abstract fun drawTexFrame(texids: IntArray): Boolean
    internal abstract fun drawTexImage(texids: IntArray): Boolean
    internal abstract fun drawExtImage(texids: IntArray, vw: Int, vh: Int, sw: Int, sh: Int, overlayList: ArrayList<Overlay>)
    internal abstract fun refreshExtImage(): Boolean
    internal abstract fun updateTextures(texids: IntArray, y: ByteBuffer, u: ByteBuffer?, v: ByteBuffer?, yw: Int, yh: Int, uvw: Int, uvh: Int): Boolean
    internal abstract fun scroll(x: Float, y: Float, dX: Float, dY: Float): Boolean
    internal abstract fun updateScope(x: Float, y: Float, newW: Float, newH: Float): Boolean
    internal abstract fun setupScope(x: Float, y: Float, newW: Float, newH: Float): Boolean
    internal abstract fun setupScope(old: Scope)
    internal abstract fun getScaleX(x: Float, y: Float): Float
    internal abstract fun getScaleY(x: Float, y: Float): Float
    internal abstract fun getScrollX(x: Float, y: Float): Float
    internal abstract fun getScrollY(x: Float, y: Float): Float
    internal abstract fun cloneScope(): Scope
    internal abstract fun resetViewport(w: Int, h: Int)
    internal abstract fun reset()

    fun setOn(on: Boolean) {
        _isOn = on
    }

    /**
     * Reads RGBA pixels of the drawn surface into out; false while the program is off or GL fails.
     */
    fun readPixels(x: Int, y: Int, w: Int, h: Int, out: ByteBuffer): Boolean {
        if (!_isOn) return false
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out)
        return !checkGlError(TAG, jid, "glReadPixels")
    }

    /**
     * The part of the video a program shows; w and h are the viewport size, buffers the geometry
     * a copy carries over to the next surface.
     */
    open class Scope {
        var w = 0
        var h = 0
        var buffers: SenaoMediaPlayer.GLBuffers? = null
        open val classString: String get() = "Scope"

        constructor()
        constructor(w: Int, h: Int) {
            this.w = w
            this.h = h
        }
        constructor(old: Scope) : this(old.w, old.h) {
            buffers = old.buffers
        }
    }

    /**
     * An RGBA picture drawn over the video: layer 0 on the frame, other layers on the screen.
     */
    class Overlay(val pic: ByteArray, val alpha: Boolean, type: Int, var x: Int, var y: Int, val w: Int, val h: Int) {
        val keyid = ++overlayKeys
        var z = type
        var drawn = false
        val onScreen: Boolean get() = z > 0
    }

    companion object {
        val MIN_SCALE = 1f
        val MAX_SCALE = 4f
        private var overlayKeys = 0L

        /**
         * True when GL reports an error for op.
         */
        fun checkGlError(tag: String, jid: Int, op: String): Boolean {
            val error = GLES20.glGetError()
            if (error == GLES20.GL_NO_ERROR) return false
            SenaoMediaPlayer.LOG.e(tag, "[$jid] $op: glError $error")
            return true
        }

        /**
         * Slots: 0 the Y plane (the external texture for H/W), 1 and 2 U and V (V unused when U and
         * V are mixed), 3 and 4 the frame and screen overlays (H/W only).
         */
        fun buildTextures(tag: String, jid: Int, texids: IntArray, hw: Boolean, overlaying: Boolean, uvMix: Boolean): Boolean {
            val slots = if (hw) (if (overlaying) intArrayOf(0, 3, 4) else intArrayOf(0)) else if (uvMix) intArrayOf(0, 1) else intArrayOf(0, 1, 2)
            val ids = IntArray(slots.size)
            GLES20.glGenTextures(ids.size, ids, 0)
            if (checkGlError(tag, jid, "glGenTextures")) return false
            for (i in slots.indices) {
                texids[slots[i]] = ids[i]
                val target = if (hw && slots[i] == 0) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
                GLES20.glBindTexture(target, ids[i])
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            }
            if (SenaoMediaPlayer.DEBUG) SenaoMediaPlayer.LOG.d(tag, "[$jid] build textures ${texids.joinToString()}")
            return !checkGlError(tag, jid, "glTexParameteri")
        }

        fun destroyTextures(tag: String, jid: Int, texids: IntArray) {
            val ids = texids.filter { it > 0 }.toIntArray()
            if (ids.isNotEmpty()) {
                if (SenaoMediaPlayer.DEBUG) SenaoMediaPlayer.LOG.d(tag, "[$jid] destroy textures ${ids.joinToString()}")
                GLES20.glDeleteTextures(ids.size, ids, 0)
            }
            texids.fill(-1)
        }
    }
}
