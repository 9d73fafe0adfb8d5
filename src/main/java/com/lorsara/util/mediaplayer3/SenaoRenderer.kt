/*
 * Draws video frames onto an Android display target, either a TextureView's SurfaceTexture or a
 * SurfaceView's SurfaceHolder, by driving an EglHelper and one of several SenaoGLProgram variants.
 * Surface callbacks record the target and its size, and resize or reload pass them to
 * glHost.start. The helper then calls back onGLInit, onGLProbe, onGLReload, onGLDraw, onGLClear,
 * onGLCapture and onGLDeinit. Those callbacks build textures and programs in prepareSurface, and
 * then draw either a hardware-decoded external texture or the YUV planes pushed in through
 * updateImage. prepareSurface fails until a SenaoPlayerGLHandler has been set, because it is the
 * only source of video size, decoding mode and program type. Planes, textures, overlays and the
 * current program are guarded by the renderer's own monitor, while surfaceOn, surfaceUp,
 * surfaceOnLater and resizeLater defer work until both the surface and the unpaused state allow
 * it.
 */
package com.lorsara.util.mediaplayer3

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.SurfaceHolder
import android.view.TextureView
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SenaoRenderer : TextureView.SurfaceTextureListener,
    SurfaceTexture.OnFrameAvailableListener,
    SurfaceHolder.Callback,
    EglHelper.GlEventHandler {
    /**
     * Last captured frame and the frame number it belongs to; cacheFrame skips a new request while
     * a bitmap exists for the same number.
     */
    var cachedFrame: Bitmap? = null
    var cachedFrameNumber: Long = 0

    /**
     * Result of the latest glHost.cache() request made by cacheFrame.
     */
    var caching = false

    var frameKeyed = false

    /**
     * Surface size in pixels. Zero on either axis makes resize, probe and updateImage return
     * early, and both are zeroed when the surface is destroyed.
     */
    var h = 0
    /**
     * When true, frames are drawn from the SurfaceTexture built on the first texture name
     * (drawTexFrame); otherwise uploaded YUV planes are drawn (drawTexImage). It is reloaded from
     * the handler only while a program is being built.
     */
    var hwdecoding = false
    var liveH = 0
    var liveW = 0
    var liveX = 0
    var liveY = 0

    /**
     * Set by the first addOverlay and never cleared in this class; it is passed to texture and
     * program building, which is why turning it on resets the surface.
     */
    var overlaying = false

    /**
     * True once prepareSurface has a built program for the current surface; release clears it, and
     * cacheFrame, snapshot, onGLClear and resetYUV do nothing while it is false.
     */
    var prepared = false

    /**
     * Used in logs and passed to EGL and texture calls; stays -1 until prepare, so programs
     * created in init are tagged -1.
     */
    private var playerId = -1
    /**
     * Chroma plane size from updateBuffers; updateImage only wraps U and V arrays when both values
     * are positive.
     */
    var uvh = 0
    var uvw = 0

    var w = 0
    /**
     * Luma plane size; prepareSurface overwrites it from the handler or its live config, and
     * updateBuffers from the caller.
     */
    var yh = 0
    var yw = 0

    // surface pixel format reported by the holder
    private var pixelFormat = requiredPixelFormat
    /**
     * EGL version requested on every glHost.start. The current pixelFormat (declared above) starts
     * equal to requiredPixelFormat and is updated only by surfaceChanged.
     */
    private val tryEglVersion = 3
    /**
     * Programs by render type. init adds the plain one, which setGLModel never removes; setGLModel
     * adds and removes the fisheye, panorama and equirect ones, and refreshGLProgram can only
     * switch to a type present here.
     */
    private val progs = HashMap<SenaoMediaPlayer.GLType, SenaoGLProgram>()

    // texture
    var texIds = intArrayOf(-1, -1, -1, -1, -1)
    /**
     * Overlays handed to drawExtImage; every change to this list happens under the renderer
     * monitor.
     */
    var extImages = ArrayList<SenaoGLProgram.Overlay>()

    // program
    private var pprog: SenaoGLProgram? = null

    // GL-surface
    private var winTex: SurfaceTexture? = null
    /**
     * winTex and holder are the two possible targets; resize and reload prefer winTex whenever it
     * is set.
     */
    private var holder: SurfaceHolder? = null

    /**
     * Built with this renderer as its event handler, so the helper's onGL* callbacks arrive in
     * this class.
     */
    private val glHost: EglHelper

    /**
     * Source of video size, decoding mode, program type and frame numbers; while it is null
     * refreshGLProgram returns false, which stops prepareSurface before it reads the handler.
     */
    private var myGLParamsListener: SenaoPlayerGLHandler? = null

    /**
     * Drawing on the surface has been enabled (resetSurface, forceRefresh, forceResize or a late
     * surface-on); release clears it.
     */
    private var surfaceOn = false

    /**
     * False while paused. pprog.setOn(true) is only called when both this and surfaceOn are true.
     */
    private var surfaceUp = false

    // texture
    private var glTex: SurfaceTexture? = null

    /**
     * Set by prepare, cleared by exit; reload and refresh fail without it.
     */
    private var glCallback: EglHelper.RendererEventCallback? = null

    /**
     * Scope copied when the surface is destroyed. The next successful prepareSurface hands its
     * buffers to buildProgram if a build is needed, then applies it without buffers and drops it.
     */
    private var oldScope: SenaoGLProgram.Scope? = null

    // used by YUV
    private var yPlane: ByteBuffer? = null
    /**
     * Together with yPlane, the latest YUV planes wrapped by updateImage; drawTexImage draws
     * nothing while yPlane is null.
     */
    private var uPlane: ByteBuffer? = null
    private var vPlane: ByteBuffer? = null

    /**
     * Set when prepareSurface fails; pause(false) and onSurfaceTextureUpdated retry resize while
     * it is set and the surface is both on and unpaused.
     */
    private var resizeLater = false
    /**
     * Records a surface-on that could not happen yet; resetYUV applies and clears it, and
     * onSurfaceTextureSizeChanged reports a renderer failure while it is set.
     */
    private var surfaceOnLater = false
    /**
     * Not changed anywhere in this class, so glHost.start always receives false for it.
     */
    private var eglRecordable = false

    /**
     * Supplies the video and layout parameters read by prepareSurface, refreshGLProgram and
     * cacheFrame.
     */
    interface SenaoPlayerGLHandler {
        /**
         * Fisheye split mode the player wants; applied when refreshGLProgram switches to the
         * fisheye program.
         */
        val isSubtyped: Boolean

        val isPixelFramed: Boolean

        /**
         * buildProgram receives isU1stUV as its last argument when this is true, and isPixelFramed
         * otherwise.
         */
        val isUVMixed: Boolean

        val isU1stUV: Boolean

        /**
         * Copied into hwdecoding only when a program is built.
         */
        val isHwAccel: Boolean

        /**
         * videoWidth and videoHeight become the luma size only when glParams is null.
         */
        val videoWidth: Int

        val videoHeight: Int

        /**
         * When non-null its vw and vh replace the video size; it is also passed to buildProgram.
         */
        val glParams: SenaoMediaPlayer.GLParams?

        val glType: SenaoMediaPlayer.GLType?

        val isCacheFrameRequired: Boolean

        /**
         * Frame identifier for cacheFrame; 0 means there is no frame and caching is skipped.
         */
        fun getFrameNumber(): Long
    }

    /**
     * Starts with no target and no callback, creates the helper, and installs the plain program as
     * pprog. refreshGLProgram only ever replaces pprog with a non-null entry from progs.
     */
    init {
        SenaoMediaPlayer.LOG.d(TAG, "init SenaoRenderer")
        playerId = -1
        winTex = null
        glTex = null
        holder = null
        glCallback = null
        surfaceOnLater = false
        surfaceUp = false
        surfaceOn = false
        glHost = EglHelper(this)
        pprog = createGLProgram(playerId, SenaoMediaPlayer.GLType.GLTYPE_PLAIN, false)
        progs[SenaoMediaPlayer.GLType.GLTYPE_PLAIN] = pprog!!
    }

    /**
     * Asks the holder for RGBA_8888 when the format reported by surfaceChanged differs. The holder
     * must be non-null; surfaceChanged only calls this for the adopted holder. It always returns
     * true.
     */
    private fun adjustSurfaceFormat(): Boolean {
        if (requiredPixelFormat != pixelFormat) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "set surface pixel format $requiredPixelFormat [$playerId]"
                )
            }
            holder!!.setFormat(requiredPixelFormat)
        }
        return true
    }

    /**
     * Reads a w by h region into a heap buffer of 4 bytes per pixel (rows reordered by
     * getScreenPixels) and copies it into an ARGB_8888 bitmap. For example, 640x480 gives
     * (640*480) shl 2 = 1,228,800 bytes. Returns null when the read fails or anything throws.
     */
    private fun createBitmapFromGLSurface(x: Int, y: Int, w: Int, h: Int): Bitmap? {
        try {
            val bb = ByteBuffer.allocate(w * h shl 2)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            bb.rewind()
            if (!getScreenPixels(bb, x, y, w, h)) {
                return null
            }
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bmp.copyPixelsFromBuffer(bb.asIntBuffer())
            return bmp
        } catch (e: Exception) {
            SenaoMediaPlayer.LOG.printStackTrace(TAG, e)
        }

        return null
    }

    /**
     * Hardware path, run entirely under the monitor: latch the newest image into the external
     * texture, copy its transform into the program, draw the overlays, then draw the frame.
     * Returns false until a SurfaceTexture exists.
     */
    private fun drawTexFrame(): Boolean {
        synchronized(this) {
            if (glTex == null) {
                return false
            }
            if (SenaoMediaPlayer.VERBOSE) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[" + playerId + "] texture draw frame " + w + "x" + h + " (" + yw + "x" + yh + ")"
                )
            }
            glTex!!.updateTexImage()
            glTex!!.getTransformMatrix(pprog!!.transformMatrix)
            pprog!!.drawExtImage(texIds, yw, yh, w, h, extImages)
            return pprog!!.drawTexFrame(texIds)
        }
    }

    /**
     * Software path: upload the current Y, U and V planes and draw only if the upload succeeded.
     * Returns false when holder is null or updateImage has not yet supplied a Y plane.
     */
    private fun drawTexImage(): Boolean {
        synchronized(this) {
            if (holder == null || yPlane == null) {
                return false
            }
            if (SenaoMediaPlayer.VERBOSE) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[" + playerId + "] surface draw image " + yw + "x" + yh + ", " + uvw + "x" + uvh
                )
            }
            var ret = pprog!!.updateTextures(
                texIds,
                yPlane!!,
                uPlane,
                vPlane,
                yw,
                yh,
                uvw,
                uvh
            )
            ret = if (ret) pprog!!.drawTexImage(texIds) else false
            return ret
        }
    }

    /**
     * Runs from onGLInit, onGLProbe and onGLReload. It first aligns pprog with the handler's type;
     * on failure it sets resizeLater so a later resume or texture update retries. Then, under the
     * monitor, it rebuilds textures if needed, builds the program if needed, sizes the viewport to
     * the surface and restores a saved scope. Success ends with a redraw request.
     */
    private fun prepareSurface(): Boolean {
        if (!refreshGLProgram()) {
            resizeLater = true
            return false
        }
        synchronized(this) {
            val liveCfg = myGLParamsListener!!.glParams
            val uvMixed = myGLParamsListener!!.isUVMixed
            val u1stUV = myGLParamsListener!!.isU1stUV
            val pixelFramed = myGLParamsListener!!.isPixelFramed
            // For example, a 1920x1080 video with glParams vw=960, vh=540 gives yw=960 and yh=540.
            yw = if (liveCfg == null) myGLParamsListener!!.videoWidth else liveCfg.vw
            yh = if (liveCfg == null) myGLParamsListener!!.videoHeight else liveCfg.vh
            // Rebuild when the first texture name in texIds is still negative, or when hardware
            // decoding lacks its SurfaceTexture. The old names are destroyed before new ones are
            // generated into the same array.
            if (texIds[0] < 0 ||
                glTex == null && hwdecoding
            ) {
                SenaoGLProgram.destroyTextures(TAG, playerId, texIds)
                if (SenaoMediaPlayer.DEBUG) {
                    SenaoMediaPlayer.LOG.d(
                        TAG,
                        "[" + playerId + "] generate texture " + yw + "x" + yh + "..."
                    )
                }
                SenaoGLProgram.buildTextures(
                    TAG,
                    playerId,
                    texIds,
                    hwdecoding,
                    overlaying,
                    uvMixed
                )
                // A leftover SurfaceTexture here would wrap a texture name that was just replaced,
                // so this state is treated as fatal.
                if (glTex != null) {
                    throw RuntimeException("get GL texture while preparing surface!")
                }
                if (hwdecoding) {
                    if (SenaoMediaPlayer.DEBUG) {
                        SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] create new SurfaceTexture...")
                    }
                    // The external texture wraps the first texture name; getVideoTexture exposes
                    // it and onFrameAvailable wakes drawing.
                    glTex = SurfaceTexture(texIds[0])
                    glTex!!.setOnFrameAvailableListener(this)
                }
            }
            if (!pprog!!.isProgramBuilt) {
                if (SenaoMediaPlayer.DEBUG) {
                    SenaoMediaPlayer.LOG.d(
                        TAG,
                        "[" + playerId + "] try prepare " + w + "x" + h
                    )
                }
                // Saved buffers go to buildProgram; the scope itself is applied without them after
                // the viewport is set.
                val scope = if (oldScope == null) null else oldScope!!.buffers
                hwdecoding = myGLParamsListener!!.isHwAccel
                prepared = pprog!!.buildProgram(
                    playerId,
                    hwdecoding,
                    overlaying,
                    liveCfg,
                    scope,
                    uvMixed,
                    if (uvMixed) u1stUV else pixelFramed
                )
                // A failed build leaves prepared false and sets resizeLater, so the next resize
                // tries again.
                if (!prepared) {
                    SenaoMediaPlayer.LOG.e(
                        TAG,
                        "[" + playerId + "] prepare for " + w + "x" + h + " failed."
                    )
                    resizeLater = true
                    return false
                }
                pprog!!.resetViewport(w, h)
                if (oldScope != null) {
                    oldScope!!.buffers = null
                    pprog!!.setupScope(oldScope!!)
                    oldScope = null
                }
            } else {
                // The program is already built, for example after switching back to a cached type,
                // so only the flag, the viewport and the saved scope need updating.
                if (!prepared) {
                    if (SenaoMediaPlayer.DEBUG) {
                        SenaoMediaPlayer.LOG.i(
                            TAG,
                            "GL program " + SenaoMediaPlayer.getGLTypeString(pprog!!.glRenderType) + " already prepared."
                        )
                    }
                    prepared = true
                }
                pprog!!.resetViewport(w, h)
                if (oldScope != null) {
                    oldScope!!.buffers = null
                    pprog!!.setupScope(oldScope!!)
                    oldScope = null
                }
            }
        }

        glHost.redraw()
        return true
    }

    /**
     * Makes pprog match the handler's type. Returns false without a handler, or when progs has no
     * entry for that type (setGLModel decides which exist); in that case the current program
     * stays. When it switches to fisheye, the split mode is synced with isSubtyped at the current
     * surface size.
     */
    private fun refreshGLProgram(): Boolean {
        if (myGLParamsListener == null) {
            return false
        }
        val type = myGLParamsListener!!.glType
        if (type != pprog!!.glRenderType) {
            val prog = progs[type]
            if (prog == null) {
                SenaoMediaPlayer.LOG.e(
                    TAG,
                    "fail to replace program (" + SenaoMediaPlayer.getGLTypeString(pprog!!.glRenderType) + " >> " + SenaoMediaPlayer.getGLTypeString(
                        type
                    ) + ")!"
                )
                return false
            }
            synchronized(this) {
                pprog = prog
                if (type == SenaoMediaPlayer.GLType.GLTYPE_FISHEYE) {
                    val fisheye = prog as SenaoGLProgramFisheye
                    val st = myGLParamsListener!!.isSubtyped
                    val ts = (fisheye.scope as SenaoGLProgramFisheye.ScopeFisheye).split
                    if (st != ts) {
                        SenaoMediaPlayer.LOG.i(
                            TAG,
                            "switch fisheye " + (if (ts) "split" else "single") + " to " + if (st) "split" else "single"
                        )
                        fisheye.setSplitMode(st, w, h)
                    }
                }
            }
            return true
        }
        return true
    }

    /**
     * Lets the program refresh its overlay state and, on success, marks every overlay undrawn so
     * all are drawn again. Its callers hold the monitor.
     */
    private fun refreshOverlays(): Boolean {
        if (!pprog!!.refreshExtImage()) {
            return false
        }
        val iterator = extImages.iterator()

        while (iterator.hasNext()) {
            val i = iterator.next()
            i.drawn = false
        }
        return true
    }

    /**
     * Turns drawing off and stops the helper: exit() uses exit, while stop() and the
     * surface-destroyed callbacks use stop. It then blocks the caller, polling every 100 ms, until
     * the helper reports stopped; an interrupt ends the wait early. Afterwards overlays are
     * dropped and prepared is cleared.
     */
    private fun release(exit: Boolean): Boolean {
        SenaoMediaPlayer.LOG.d(
            TAG,
            "[" + playerId + "] release: " + (if (exit) "exit" else "stop")
        )
        surfaceOn = false
        pprog!!.setOn(false)
        if (exit) {
            glHost.exit()
        } else {
            glHost.stop()
        }

        while (!glHost.stopped()) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "wait for EGL released...")
            }
            try {
                Thread.sleep(100)
            } catch (e: Exception) {
                SenaoMediaPlayer.LOG.printStackTrace(TAG, e)
                break
            }
        }
        synchronized(this) {
            extImages.clear()
        }
        prepared = false
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] release done")
        }
        return true
    }

    /**
     * Releases the external-texture SurfaceTexture and forgets it, so the next prepareSurface in
     * hardware mode creates a new one.
     */
    private fun releaseSurfaceTexture() {
        if (glTex != null) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "not release Surface texture")
            }
            glTex!!.release()
            glTex = null
        }
    }

    /**
     * Restarts the helper on the current target, with winTex preferred over holder. Fails without
     * a callback or without any target. The rgb565 flag is true only when pixelFormat equals 4.
     */
    private fun reload(): Boolean {
        if (glCallback == null) {
            return false
        }
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "reload surface now...")
        }
        val rgb565 = pixelFormat == 4
        if (winTex != null) {
            glHost.start(
                playerId, tryEglVersion,
                rgb565, eglRecordable, winTex, glCallback!!
            )
        } else {
            if (holder == null) {
                return false
            }
            glHost.start(
                playerId, tryEglVersion,
                rgb565, eglRecordable, holder, glCallback!!
            )
        }
        return true
    }

    /**
     * The type must be a key of progs or the !! throws; every caller iterates progs.keys.
     */
    private fun resetGLProgram(type: SenaoMediaPlayer.GLType?) {
        progs[type]!!.unleashProgram()
    }

    /**
     * If the surface is already on, EGL is restarted through reload; a failed reload falls through
     * to set surfaceOnLater. Otherwise, with a non-zero size, the surface is turned on and, unless
     * paused, the program is enabled and resized. With a zero size the surface-on is deferred
     * until resetYUV applies surfaceOnLater.
     */
    private fun resetSurface() {
        if (surfaceOn) {
            if (reload()) {
                return
            }
        } else if (w != 0 && h != 0) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[" + playerId + "] reset surface " + w + "x" + h
                )
            }
            surfaceOn = true
            if (surfaceUp) {
                pprog!!.setOn(true)
                resize()
            }
            return
        }

        surfaceOnLater = true
    }

    /**
     * Does nothing until prepared. Otherwise it disables drawing and drops the planes and their
     * sizes. A full reset (from onGLDeinit and clearTextures) also resets pprog, releases the
     * SurfaceTexture, unleashes every program and destroys the textures; a partial reset (from
     * onGLReload) only unleashes pprog. Any pending surfaceOnLater is applied at the end.
     */
    private fun resetYUV(reset: Boolean) {
        if (!prepared) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[" + playerId + "] not prepared, reset YUV aborted."
                )
            }
            return
        }
        SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] reset YUV")
        pprog!!.setOn(false)
        synchronized(this) {
            vPlane = null
            uPlane = null
            yPlane = null
            uvh = 0
            uvw = 0
            yh = 0
            yw = 0
            if (reset) {
                pprog!!.reset()
                releaseSurfaceTexture()
                for (type in progs.keys) {
                    resetGLProgram(type)
                }
                SenaoGLProgram.destroyTextures(TAG, playerId, texIds)
            } else {
                pprog!!.unleashProgram()
            }
        }
        if (surfaceOnLater) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] late surface on...")
            }
            surfaceOnLater = false
            surfaceOn = true
            if (surfaceUp) {
                pprog!!.setOn(true)
            }
        }
    }

    /**
     * Returns the new overlay's key, or -1 for null data. The first overlay switches overlaying
     * on, and since that flag feeds texture and program building, an existing target is reset;
     * later overlays only need a repaint.
     */
    fun addOverlay(
        alpha: Boolean,
        data: ByteArray?,
        type: Int,
        dx: Int,
        dy: Int,
        dw: Int,
        dh: Int
    ): Long {
        if (data == null) {
            return -1
        }
        val ext = SenaoGLProgram.Overlay(data, alpha, type, dx, dy, dw, dh)
        synchronized(this) { extImages.add(ext) }
        if (!overlaying) {
            overlaying = true
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[" + playerId + "] start overlaying at " + SenaoMediaPlayer.getGLTypeString(
                        pprog!!.glRenderType
                    )
                )
            }
            if (winTex != null || holder != null) {
                resetSurface()
            }
        } else {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] overlays total: " + extImages.size)
            }
            repaint()
        }
        return ext.keyid
    }

    /**
     * Requests a capture for the handler's current frame number. With cachedFrameNumber 41 and a
     * bitmap present, another call at frame 41 returns false; if cachedFrame is still null, frame
     * 41 is requested again. On an accepted request the number is recorded, cachedFrame is cleared
     * and the old bitmap is recycled; this class never assigns the new bitmap.
     */
    fun cacheFrame(): Boolean {
        if (!prepared) {
            return false
        }
        val framekey = myGLParamsListener!!.getFrameNumber()
        if (framekey == 0L) {
            return false
        }
        val lastFrame = cachedFrame
        if (lastFrame != null && cachedFrameNumber == framekey) {
            return false
        }
        caching = glHost.cache()
        if (caching) {
            cachedFrame = null
            cachedFrameNumber = framekey

            if (lastFrame != null) {
                lastFrame.recycle()
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Drops queued helper events, blocks in 100 ms steps while an event is still in progress, then
     * unleashes every program under the monitor.
     */
    fun clear() {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] clear now...")
        }
        glHost.clearEvents()
        while (glHost.inProgress) {
            try {
                Thread.sleep(100)
            } catch (e: Exception) {
                SenaoMediaPlayer.LOG.printStackTrace(TAG, e)
                break
            }

        }
        synchronized(this) {
            for (type in progs.keys) {
                resetGLProgram(type)
            }
        }
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] clear done.")
        }
    }

    /**
     * Nothing happens for an empty list; otherwise a repaint follows only if the program accepted
     * the overlay refresh.
     */
    fun clearOverlays() {
        synchronized(this) {
            if (extImages.isEmpty()) {
                return
            }
            extImages.clear()
            if (!refreshOverlays()) {
                return
            }
        }
        repaint()
    }

    /**
     * Asks the helper to clear instead of redraw.
     */
    fun clearScreen() {
        repaint(true)
    }

    /**
     * Full reset of planes, programs, SurfaceTexture and textures.
     */
    fun clearTextures() {
        resetYUV(true)
    }

    /**
     * Final shutdown: waits for the helper to exit, then drops the callback, so reload and refresh
     * fail afterwards.
     */
    fun exit() {
        release(true)
        glCallback = null
    }

    /**
     * Forces the surface on regardless of any deferral and restarts EGL; returns false for a zero
     * size, a stopping helper or no target.
     */
    fun forceRefresh(): Boolean {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] force refresh")
        }
        surfaceOn = true
        if (surfaceUp) {
            pprog!!.setOn(true)
        }
        return resize()
    }

    /**
     * Adopts the given surface and size, turns the surface on and restarts EGL even when the size
     * has not changed.
     */
    fun forceResize(tex: SurfaceTexture, w: Int, h: Int) {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] force resize T to ${w}x$h")
        }
        winTex = tex
        surfaceOn = true
        if (surfaceUp) {
            pprog!!.setOn(true)
        }
        if (w != this.w || h != this.h) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[$playerId] resize T to ${w}x$h")
            }
            this.w = w
            this.h = h
        }
        resize()
    }

    /**
     * Holder variant of the above; resize and reload only use the holder while winTex is null.
     */
    fun forceResize(holder: SurfaceHolder, w: Int, h: Int) {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] force resize H to ${w}x$h")
        }
        this.holder = holder
        surfaceOn = true
        if (surfaceUp) {
            pprog!!.setOn(true)
        }
        if (w != this.w || h != this.h) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[$playerId] resize H to ${w}x$h")
            }
            this.w = w
            this.h = h
        }
        resize()
    }

    fun getGlType(): SenaoMediaPlayer.GLType {
        return pprog!!.glRenderType
    }

    /**
     * Keys are taken in list order under the monitor, so the array size always matches the list.
     */
    fun getOverlayKeyList(): LongArray {
        synchronized(this) {
            val keys = LongArray(extImages.size)
            for (i in keys.indices) {
                keys[i] = extImages[i].keyid
            }

            return keys
        }
    }

    fun getScaleX(x: Float, y: Float): Float {
        return pprog!!.getScaleX(x, y)
    }

    fun getScaleY(x: Float, y: Float): Float {
        return pprog!!.getScaleY(x, y)
    }

    fun getScope(): SenaoGLProgram.Scope {
        return pprog!!.cloneScope()
    }

    /**
     * Reads a region of the current framebuffer into out under the monitor, then reverses its row
     * order in place. out must be array-backed, start at position 0 and have its limit at exactly
     * w*h*4 bytes, because flipImageRows depends on all three.
     */
    fun getScreenPixels(out: ByteBuffer, x: Int, y: Int, w: Int, h: Int): Boolean {
        if (SenaoMediaPlayer.VERBOSE) {
            SenaoMediaPlayer.LOG.d(
                TAG,
                "[$playerId] get screen pixel ${w}x$h at ($x,$y)"
            )
        }
        synchronized(this) {
            if (!pprog!!.readPixels(x, y, w, h, out)) {
                return false
            }
        }

        flipImageRows(out, w, h)
        return true
    }

    /**
     * Matches the 4 bytes per pixel that createBitmapFromGLSurface reads.
     */
    fun getScreenshotFormat(): SenaoMediaPlayer.LiveImageFormat {
        return SenaoMediaPlayer.LiveImageFormat.LIVE_RGBA32
    }

    fun getScrollX(x: Float, y: Float): Float {
        return pprog!!.getScrollX(x, y)
    }


    fun getScrollY(x: Float, y: Float): Float {
        return pprog!!.getScrollY(x, y)
    }

    fun getVideoTexture(): SurfaceTexture? {
        synchronized(this) { return glTex }
    }

    fun hasTasks(): Boolean {
        return glHost.hasEvents()
    }

    /**
     * Busy while the helper is reloading or probing.
     */
    fun isGLBusy(): Boolean {
        return glHost.reloading() || glHost.probing()
    }

    val isSurfaceAvailable: Boolean
        get() = winTex != null || holder != null

    /**
     * Only allows the helper to draw; the new image is latched later by updateTexImage in
     * drawTexFrame.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        if (SenaoMediaPlayer.VERBOSE) {
            SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] onFrameAvailable")
        }
        glHost.enableDraw()
    }

    /**
     * Captures the whole surface at its current size.
     */
    override fun onGLCapture(): Bitmap? {
        return createBitmapFromGLSurface(0, 0, w, h)
    }

    /**
     * Clears only after preparation, so a program that was never built is not touched.
     */
    override fun onGLClear() {
        synchronized(this) {
            if (prepared) {
                pprog!!.clear()
            }
        }
    }

    /**
     * Cancels any deferred surface-on first, so the full resetYUV does not turn the surface back
     * on.
     */
    override fun onGLDeinit() {
        surfaceOnLater = false
        resetYUV(true)
    }

    /**
     * The draw path is chosen by hwdecoding on every frame.
     */
    override fun onGLDraw(): Boolean {
        return if (hwdecoding) drawTexFrame() else drawTexImage()
    }

    override fun onGLInit(): Boolean {
        return prepareSurface()
    }

    override fun onGLProbe(): Boolean {
        if (prepareSurface()) {
            return true
        }
        return false
    }

    /**
     * Arms surfaceOnLater so that the partial reset turns the surface back on, then unleashes
     * pprog again. This covers the case where resetYUV returned early because nothing was
     * prepared. It then prepares again.
     */
    override fun onGLReload(): Boolean {
        surfaceOnLater = true
        resetYUV(false)
        synchronized(this) { pprog!!.unleashProgram() }
        return prepareSurface()
    }

    /**
     * Records the target and notifies the callback; w and h are not set here but by
     * onSurfaceTextureSizeChanged or forceResize.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, w: Int, h: Int) {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] onSurfaceTextureAvailable ${w}x$h")
        }
        winTex = surface
        if (glCallback != null) {
            glCallback!!.onSurfaceAvailable()
        }
    }

    /**
     * Zeroes the size, saves the scope so it survives re-creation, and blocks in release until the
     * helper stops. Returning false tells the TextureView not to release the SurfaceTexture
     * itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] onSurfaceTextureDestroyed")
        }
        winTex = null
        h = 0
        w = h
        oldScope = pprog!!.cloneScope()
        release(false)
        if (glCallback != null) {
            glCallback!!.onSurfaceDestroyed()
            return false
        }
        return false
    }

    /**
     * Applies the new size, which resets the surface only if the size changed; if a surface-on is
     * still pending, the callback is told onRendererFailed(true).
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, w: Int, h: Int) {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(
                TAG,
                "[" + playerId + "] onSurfaceTextureSizeChanged " + w + "x" + h
            )
        }
        winTex = surface
        resizeSurface(w, h)
        if (surfaceOnLater) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] surface on later...")
            }
            if (glCallback != null) {
                glCallback!!.onRendererFailed(true)
            }
        }
    }

    /**
     * Called for each frame the view displays; it serves as the retry point after a failed
     * prepareSurface.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (resizeLater && surfaceOn && surfaceUp) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] retry resize now...")
            }
            pprog!!.setOn(true)
            resize()
        }
    }

    fun onWindowAttached() {
        if (glCallback != null) {
            glCallback!!.onWindowAttached()
        }
    }

    fun onWindowDetached() {
        if (glCallback != null) {
            glCallback!!.onWindowDetached()
        }
    }

    /**
     * Pausing disables drawing. Resuming enables it only if the surface is on, and retries a
     * pending resize.
     */
    fun pause(pause: Boolean) {
        SenaoMediaPlayer.LOG.d(
            TAG,
            "[" + playerId + "] pause " + if (pause) "on" else "off"
        )
        surfaceUp = !pause
        if (pause) {
            pprog!!.setOn(false)
        } else if (surfaceOn) {
            pprog!!.setOn(true)
            if (resizeLater) {
                if (SenaoMediaPlayer.DEBUG) {
                    SenaoMediaPlayer.LOG.d(TAG, "[" + playerId + "] retry resize now...")
                }
                resize()
            }
        }
    }

    /**
     * Updates the position and z of the overlay with this key and moves it to the end of the list.
     * Returns false for an unknown key or when the program rejects the refresh; a repaint follows
     * only on success.
     */
    fun placeOverlay(keyid: Long, x: Int, y: Int, z: Int): Boolean {
        synchronized(this) {
            var ext: SenaoGLProgram.Overlay? = null
            for (i in extImages) {
                if (i.keyid == keyid) {
                    ext = i
                    break
                }
            }
            if (ext == null) {
                return false
            }
            ext.x = x
            ext.y = y
            ext.z = z
            extImages.remove(ext)
            extImages.add(ext)
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[$playerId] overlay $keyid moved: ($x,$y,$z)"
                )
            }
            if (!refreshOverlays()) {
                return false
            }
        }
        repaint()
        return true
    }

    /**
     * Binds the player id and callback. Without a target it only aligns the program type; with one
     * it resets the surface, which can start EGL. The handler must already be set, or the program
     * switch does nothing.
     */
    fun prepare(playerId: Int, callback: EglHelper.RendererEventCallback) {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] prepare now...")
        }
        this.playerId = playerId
        glCallback = callback
        if (winTex == null && holder == null) {
            refreshGLProgram()
        } else {
            resetSurface()
        }
    }

    /**
     * Asks the helper to run onGLProbe; it needs a non-zero size, a target and a helper that is
     * not stopping.
     */
    fun probe(): Boolean {
        if (w == 0 || h == 0) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.e(TAG, "[$playerId] probe without size?!")
            }
            return false
        }
        if (glHost.stopping() || winTex == null && holder == null) {
            return false
        }
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] start probe")
        }
        glHost.probe()
        return true
    }

    /**
     * Re-signals surface availability to the callback while a target exists and the helper is not
     * stopping.
     */
    fun refresh(): Boolean {
        if (glHost.stopping() || glCallback == null) {
            return false
        }
        if (winTex == null && holder == null) {
            return false
        }
        glCallback!!.onSurfaceAvailable()
        return true
    }

    /**
     * Returns false for an unknown key or when the program rejects the refresh; otherwise it
     * repaints.
     */
    fun removeOverlay(keyid: Long): Boolean {
        synchronized(this) {
            var rm: SenaoGLProgram.Overlay? = null
            for (i in extImages) {
                if (i.keyid == keyid) {
                    rm = i
                    break
                }
            }
            if (rm == null) {
                if (SenaoMediaPlayer.DEBUG) {
                    SenaoMediaPlayer.LOG.d(
                        TAG, "[$playerId] no overlays at " + SenaoMediaPlayer.getGLTypeString(
                            pprog!!.glRenderType
                        )
                    )
                }
                return false
            }
            extImages.remove(rm)
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[" + playerId + "] overlays remained: " + extImages.size
                )
            }
            if (!refreshOverlays()) {
                return false
            }
        }
        repaint()
        return true
    }

    fun repaint() {
        repaint(false)
    }

    /**
     * true clears the surface; false redraws the current content.
     */
    fun repaint(clearOnly: Boolean) {
        if (clearOnly) {
            glHost.clear()
        } else {
            glHost.redraw()
        }
    }

    /**
     * Starts EGL on the current target and size. A zero size returns false and leaves resizeLater
     * untouched; otherwise resizeLater is cleared before the start attempt, and prepareSurface
     * sets it again if the build fails.
     */
    fun resize(): Boolean {
        if (w == 0 || h == 0) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[$playerId] reset size")
            }
            return false
        }
        if (resizeLater) {
            resizeLater = false
        }
        if (glHost.stopping() || winTex == null && holder == null) {
            return false
        }
        val rgb565 = pixelFormat == 4
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(
                TAG,
                "[" + playerId + "] start resize " + if (rgb565) "RGB565" else "RGBA8888"
            )
        }
        if (winTex != null) {
            glHost.start(
                playerId, tryEglVersion, rgb565,
                eglRecordable, winTex, glCallback
            )
        } else {
            glHost.start(
                playerId,
                tryEglVersion,
                rgb565,
                eglRecordable,
                holder,
                glCallback
            )
        }
        return true
    }

    /**
     * Sizes are ignored while there is no target, and only a real change resets the surface:
     * 1280x720 reported again does nothing.
     */
    fun resizeSurface(w: Int, h: Int) {
        if (winTex != null || holder != null) {
            if (this.w != w || this.h != h) {
                this.w = w
                this.h = h
                resetSurface()
            }
        }
    }

    /**
     * Redraws only when the program reports that the view moved.
     */
    fun scroll(sx: Float, sy: Float, dx: Float, dy: Float) {
        val ret = synchronized(this) { pprog!!.scroll(sx, sy, dx, dy) }
        if (ret) {
            glHost.redraw()
        }
    }

    /**
     * Unleashes every program, then keeps only the types the model needs. Planar drops fisheye,
     * panorama and equirect; fisheye adds fisheye and panorama and drops equirect; equirect adds
     * equirect and drops the other two; any other model leaves progs unchanged. pprog itself is
     * not switched here; refreshGLProgram does that on the next prepare.
     */
    fun setGLModel(model: SenaoMediaPlayer.GLModel) {
        synchronized(this) {
            for (type in progs.keys) {
                resetGLProgram(type)
            }
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "set GL model: " + SenaoMediaPlayer.getGLModelString(model))
            }
            when (model) {
                SenaoMediaPlayer.GLModel.GLMODEL_PLANAR -> {
                    run {
                        if (progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT)) {
                            progs.remove(SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT)
                        }
                        if (progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_FISHEYE)) {
                            progs.remove(SenaoMediaPlayer.GLType.GLTYPE_FISHEYE)
                        }

                        if (progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_PANORAMA)) {
                            progs.remove(SenaoMediaPlayer.GLType.GLTYPE_PANORAMA)
                        }
                    }
                }
                SenaoMediaPlayer.GLModel.GLMODEL_FISHEYE -> {
                    if (progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT)) {
                        progs.remove(SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT)
                    }

                    if (!progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_FISHEYE)) {
                        progs[SenaoMediaPlayer.GLType.GLTYPE_FISHEYE] = createGLProgram(
                            playerId, SenaoMediaPlayer.GLType.GLTYPE_FISHEYE, false
                        )
                    }
                    if (!progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_PANORAMA)) {
                        progs[SenaoMediaPlayer.GLType.GLTYPE_PANORAMA] = createGLProgram(
                            playerId, SenaoMediaPlayer.GLType.GLTYPE_PANORAMA, false
                        )
                    }
                }
                SenaoMediaPlayer.GLModel.GLMODEL_EQUIRECT -> {
                    if (progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_FISHEYE)) {
                        progs.remove(SenaoMediaPlayer.GLType.GLTYPE_FISHEYE)
                    }

                    if (progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_PANORAMA)) {
                        progs.remove(SenaoMediaPlayer.GLType.GLTYPE_PANORAMA)
                    }
                    if (!progs.containsKey(SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT)) {
                        progs[SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT] = createGLProgram(
                            playerId, SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT, false
                        )
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Must be called before prepare and before GL init can succeed.
     */
    fun setPlayerConfigListener(playerConfigListener: SenaoPlayerGLHandler?) {
        myGLParamsListener = playerConfigListener
    }

    /**
     * Redraws only when the program reports a change; the overload below always redraws.
     */
    fun setupScope(scy: Float, scp: Float, s: Float, z: Float) {
        val ret = synchronized(this) {
            pprog!!.setupScope(scy, scp, s, z)
        }
        if (ret) {
            glHost.redraw()
        }
    }

    fun setupScope(scope: SenaoGLProgram.Scope) {
        synchronized(this) {
            pprog!!.setupScope(scope)
        }
        glHost.redraw()
    }

    /**
     * Asks the helper for a capture, which it serves through onGLCapture; returns false before
     * preparation.
     */
    fun snapshot(): Boolean {
        if (!prepared) {
            return false
        }
        return glHost.capture()
    }

    fun stop() {
        release(false)
    }

    /**
     * Ignores holders other than the adopted one. It records size and format, requests RGBA_8888
     * if the format differs and notifies the callback. Unlike resizeSurface, it does not call
     * resetSurface.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        if (this.holder === holder) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[$playerId] onSurfaceChanged ${w}x$h")
            }
            this.w = w
            this.h = h
            pixelFormat = format
            adjustSurfaceFormat()
            if (glCallback != null) {
                glCallback!!.onSurfaceAvailable()
            }
        }
    }

    /**
     * Adopts the holder; the size only arrives later in surfaceChanged.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (SenaoMediaPlayer.DEBUG) {
            SenaoMediaPlayer.LOG.d(TAG, "[$playerId] onSurfaceCreated")
        }
        this.holder = holder
    }

    /**
     * Same teardown as onSurfaceTextureDestroyed, applied only to the adopted holder.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (this.holder === holder) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(TAG, "[$playerId] onSurfaceDestroyed")
            }
            this.holder = null
            h = 0
            w = h
            oldScope = pprog!!.cloneScope()
            release(false)
            if (glCallback != null) {
                glCallback!!.onSurfaceDestroyed()
            }
        }
    }

    /**
     * A different type resets an existing target, so the next prepareSurface picks the handler's
     * type; the argument itself is only compared, never stored. If fisheye is already active, only
     * the split mode is toggled, and a redraw follows when the program accepts it.
     */
    fun switchGLType(type: SenaoMediaPlayer.GLType, subtyped: Boolean) {
        if (type != pprog!!.glRenderType) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "switch GL type " + SenaoMediaPlayer.getGLTypeString(pprog!!.glRenderType) + " >> " + SenaoMediaPlayer.getGLTypeString(
                        type
                    )
                )
            }
            if (winTex != null || holder != null) {
                resetSurface()
            }
        } else if (type == SenaoMediaPlayer.GLType.GLTYPE_FISHEYE) {
            val prog = pprog as SenaoGLProgramFisheye?
            if (subtyped != prog!!.isSplitted) {
                if (SenaoMediaPlayer.DEBUG) {
                    SenaoMediaPlayer.LOG.d(
                        TAG, "switch subtype to " + if (subtyped) "sliptted" else "single"
                    )
                }
                val ret = synchronized(this) {
                    prog.setSplitMode(subtyped, w, h)
                }
                if (ret) {
                    glHost.redraw()
                }
            }
        }
    }

    /**
     * Records new luma and chroma sizes and drops the current planes under the monitor, so
     * drawTexImage draws nothing until updateImage supplies planes of the new size.
     */
    fun updateBuffers(yWidth: Int, yHeight: Int, uvWidth: Int, uvHeight: Int) {
        if (yWidth != this.yw || yHeight != this.yh) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[$playerId] update dimension ${yWidth}x$yHeight (${uvWidth}x$uvHeight)"
                )
            }
            this.yw = yWidth
            this.yh = yHeight
        }
        if (uvWidth != this.uvw || uvHeight != this.uvh) {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG,
                    "[$playerId] update dimension ${yWidth}x$yHeight (${uvWidth}x$uvHeight)"
                )
            }
            this.uvw = uvWidth
            this.uvh = uvHeight
        }

        synchronized(this) {
            uPlane = null
            yPlane = uPlane
            vPlane = yPlane
        }
    }

    /**
     * Does nothing without a surface size or Y data. ByteBuffer.wrap shares the caller's arrays,
     * so their contents are read at draw time. U and V are replaced only when a chroma size is
     * known; otherwise the previous planes stay.
     */
    fun updateImage(yBytes: ByteArray?, uChroma: ByteArray?, vChroma: ByteArray?) {
        if (w == 0 || h == 0) {
            return
        }
        if (yBytes == null) {
            return
        }
        if (SenaoMediaPlayer.VERBOSE) {
            SenaoMediaPlayer.LOG.d(
                TAG,
                "[" + playerId + "] update image " + yw + "x" + yh + " (" + yBytes.size + "/" + (uChroma?.size
                    ?: 0) + "/" + (vChroma?.size ?: 0) + ")"
            )
        }

        yPlane = ByteBuffer.wrap(yBytes)
        if (uChroma != null && uvw > 0 && uvh > 0) {
            uPlane = ByteBuffer.wrap(uChroma)
        }
        if (vChroma != null && uvw > 0 && uvh > 0) {
            vPlane = ByteBuffer.wrap(vChroma)
        }
        glHost.enableDraw()
    }

    fun updateScope(sx: Float, sy: Float, s: Float, z: Float) {
        val ret = synchronized(this) { pprog!!.updateScope(sx, sy, s, z) }
        if (ret) {
            glHost.redraw()
        }
    }

    companion object {
        private var TAG = "SenaoRenderer"

        /**
         * Format the holder is asked to use; pixelFormat starts with this value, so setFormat is
         * only called once the holder reports something else.
         */
        private var requiredPixelFormat = PixelFormat.RGBA_8888

        /**
         * Fisheye, equirect and panorama get their own program classes; every other type,
         * including plain, gets the 2D program. The debug flag only reaches the fisheye and
         * equirect programs.
         */
        private fun createGLProgram(
            playerId: Int,
            type: SenaoMediaPlayer.GLType,
            debug: Boolean
        ): SenaoGLProgram {
            if (SenaoMediaPlayer.DEBUG) {
                SenaoMediaPlayer.LOG.d(
                    TAG, "[$playerId] create GL program: " + SenaoMediaPlayer.getGLTypeString(type)
                )
            }
            return if (type == SenaoMediaPlayer.GLType.GLTYPE_FISHEYE) {
                SenaoGLProgramFisheye(debug)
            } else if (type == SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT) {
                SenaoGLProgramGlobal(debug)
            } else if (type == SenaoMediaPlayer.GLType.GLTYPE_PANORAMA) {
                SenaoGLProgramFish2Pano()
            } else SenaoGLProgram2D()

        }

        /**
         * Swaps rows of width*4 bytes in place. Each pass reads the next top row into tmp, which
         * advances position, copies the mirrored bottom row into the freed slot, then writes tmp
         * into the bottom slot. For width 2, height 4 and limit 32, pass one swaps bytes 0-7 with
         * 24-31 and pass two swaps 8-15 with 16-23. The middle row of an odd height stays put, and
         * position is rewound at the end.
         */
        private fun flipImageRows(buffer: ByteBuffer, width: Int, height: Int) {
            val offset = 4 * width
            val tmp = ByteArray(offset)
            for (y in 0 until height / 2) {
                buffer.get(tmp)
                // The bottom row starts at limit minus position, so the limit must equal
                // width*height*4 and position must start at 0.
                System.arraycopy(
                    buffer.array(),
                    buffer.limit() - buffer.position(),
                    buffer.array(),
                    buffer.position() - offset,
                    offset
                )
                System.arraycopy(
                    tmp, 0, buffer.array(),
                    buffer.limit() - buffer.position(), offset
                )
            }
            buffer.rewind()
        }
    }
}
