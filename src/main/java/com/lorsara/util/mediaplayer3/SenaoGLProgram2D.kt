package com.lorsara.util.mediaplayer3

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.Matrix
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer.Companion.DEBUG
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer.Companion.VERBOSE
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer.GLBuffers
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer.GLParams
import com.lorsara.util.mediaplayer3.SenaoMediaPlayer.LOG
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10

class SenaoGLProgram2D : SenaoGLProgram(SenaoMediaPlayer.GLType.GLTYPE_PLAIN, "SenaoGLProgram2D") {
    /**
     * Zoom and pan state for the 2D view: scaleX and scaleY are zoom factors, and offsetX and
     * offsetY are scroll positions in the same units as the inherited width and height, which the
     * program clamps to the range 0 to maxX0/maxY0.
     */
    class Scope2D : Scope {
        var scaleX = 1f
        var scaleY = 1f
        var offsetX = 0f
        var offsetY = 0f

        constructor() : super()
        constructor(scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float, width: Int, height: Int) : super(width, height) {
            this.scaleX = scaleX
            this.scaleY = scaleY
            this.offsetX = offsetX
            this.offsetY = offsetY
        }
        /**
         * Copy constructor used by cloneScope; the four zoom and pan floats are copied by value,
         * so later scrolling or zooming of this program does not alter them in the clone.
         */
        constructor(old: Scope2D) : super(old) {
            scaleX = old.scaleX
            scaleY = old.scaleY
            offsetX = old.offsetX
            offsetY = old.offsetY
        }

        override val classString: String get() = "Scope2D"
    }

    /**
     * Video size the overlay textures were last allocated for; drawExtImage reallocates both
     * overlay textures whenever vw or vh differ from these, and refreshExtImage zeroes them to
     * force that.
     */
    private var oW = 0
    private var oH = 0
    /**
     * buildProgram sets uvMix only in software mode, where chroma arrives as one interleaved
     * plane, and overlaying only in hardware mode.
     */
    private var uvMix = false
    private var overlaying = false
    /**
     * Quad geometry. In hardware mode it is an interleaved x,y,z,u,v array of four vertices; in
     * software mode it holds four x,y pairs, and the texture coordinates are kept separately in
     * coordBuffer. updateVertices rewrites the positions in place.
     */
    private var verticeBuffer: FloatBuffer? = null
    private var coordBuffer: FloatBuffer? = null
    /**
     * Model-view-projection matrix, reset to identity before every hardware draw; zoom is applied
     * through the vertex positions instead.
     */
    private val posMatrix = FloatArray(16)
    /**
     * Texture matrix sent as uTextureMatrix in hardware mode; it is set to identity when the
     * hardware vertex buffer is first created.
     */
    override val transformMatrix = FloatArray(16)
    /**
     * rW is scaleX divided by the scope width, so offsetX * 2 * rW turns an offset into normalized
     * device units; for example, scale 2 on a 1000 wide scope gives 0.002.
     */
    var rW: Float = 1f   // 'normalized' scaleX for scope2d
    var rH: Float = 1f   // 'normalized' scaleY for scope2d
    /**
     * maxX0 = width - 1/rW; for example, 1000 - 1/0.002 = 500. At scale 1 it is 0, so no scrolling
     * is possible.
     */
    var maxX0: Float = 0f    // max offsetX range that 'x' can scroll to
    var maxY0: Float = 0f    // max offsetY range that 'y' can scroll to
    /**
     * The one Scope2D instance this program mutates; it is also published as the inherited scope,
     * so resetViewport and cloneScope work on the same object.
     */
    private val scope2d = Scope2D()

    init {
        scope = scope2d
    }

    /**
     * Returns to an unzoomed, unscrolled state with zero size; the scope methods then return false
     * until resetViewport sets a size again.
     */
    override fun reset() {
        scope2d.w = 0
        scope2d.h = 0
        rW = 1f
        rH = rW
        scope2d.scaleX = 1f
        scope2d.scaleY = scope2d.scaleX
        scope2d.offsetX = 0f
        scope2d.offsetY = scope2d.offsetX
        maxX0 = 0f
        maxY0 = maxX0
    }

    /**
     * Creates the direct, native-order float buffers that the GL attribute pointers read from,
     * only when they are null; later calls only rewind them. The layout created depends on
     * hwdecoding, so hwdecoding must be set before this runs, as buildProgram does.
     */
    private fun initBuffers() {
        if (hwdecoding) {
            if (verticeBuffer == null) {
                triVertices.let {
                    // Four bytes per float. put advances the position to the end, hence the
                    // position(0) call after this block.
                    verticeBuffer = ByteBuffer.allocateDirect(it.size * 4).run {
                        order(ByteOrder.nativeOrder())
                        asFloatBuffer().apply {
                            put(it)
                        }
                    }
                }
                Matrix.setIdentityM(transformMatrix, 0)
            }
            // Rewind so the attribute pointers start reading at the first vertex.
            verticeBuffer!!.position(0)
        } else {
            if (verticeBuffer == null) {
                squareVertices.let {
                    verticeBuffer = ByteBuffer.allocateDirect(it.size * 4).run {
                        order(ByteOrder.nativeOrder())
                        asFloatBuffer().apply {
                            put(it)
                        }
                    }
                }

            }
            verticeBuffer!!.position(0)
            if (coordBuffer == null) {
                coordVertices.let {
                    coordBuffer = ByteBuffer.allocateDirect(it.size * 4).run {
                        order(ByteOrder.nativeOrder())
                        asFloatBuffer().apply {
                            put(it)
                        }
                    }
                }
            }
            coordBuffer!!.position(0)
        }
    }

    /**
     * Drops the buffer references so the next initBuffers recreates them; the direct memory is
     * released only when the buffers are garbage collected.
     */
    private fun deinitBuffers() {
        if (verticeBuffer != null) {
            if (DEBUG) LOG.d(TAG, "[$jid] destroy vertex buffer")
            verticeBuffer = null
        }
        if (coordBuffer != null) {
            if (DEBUG) LOG.d(TAG, "[$jid] destroy coord buffer")
            coordBuffer = null
        }
    }

    /**
     * Returns true only when the program is linked, in use, and every required handle was found.
     * Any failure tears everything down through unleashProgram, except missing overlay uniforms,
     * which only switch overlay mode off.
     */
    override fun buildProgram(id: Int, hw: Boolean, ov: Boolean, parm: GLParams?, bfs: GLBuffers?, uv: Boolean, rgb: Boolean): Boolean {
        jid = id
        hwdecoding = hw
        // Software example: hw=false, uv=true and rgb=false give uvMix and FRAGMENT_SHADER4,
        // logged as Y(VU).
        uvMix = if (hw) false else uv
        overlaying = if (hw) ov else false
        if (DEBUG) {
            LOG.d(TAG, "[$jid] build program... ${if (hw) "H/W" else "S/W${if (uvMix) if (rgb) " Y(UV)" else " Y(VU)" else if (rgb) " RGB" else " YUV"}"}${if (overlaying) " overlay" else ""}")
        }
        initBuffers()

        val vshader = if (hwdecoding) VERTEX_SHADER1 else VERTEX_SHADER
        val fshader = if (hwdecoding) {
            if (overlaying)
                FRAGMENT_SHADER2
            else
                FRAGMENT_SHADER1
        } else {
            // Hardware uses FRAGMENT_SHADER1, or FRAGMENT_SHADER2 for overlays. Software uses
            // FRAGMENT_SHADER3/4 for interleaved chroma and FRAGMENT_SHADER0/FRAGMENT_SHADER for
            // separate planes; in each pair the rgb flag picks the first.
            if (uvMix) if (rgb) FRAGMENT_SHADER3 else FRAGMENT_SHADER4 else if (rgb) FRAGMENT_SHADER0 else FRAGMENT_SHADER
        }
        // Receives the vertex and fragment shader ids from createProgram. It stays zero when an
        // existing program is reused, so the stored shader ids below are kept.
        val outs = kotlin.IntArray(2)
        // An existing program is kept, so shaders are only chosen anew after unleashProgram has
        // zeroed programId.
        if (programId <= 0)
            programId = createProgram(vshader, fshader, outs)
        if (DEBUG) LOG.d(TAG, "[$jid] _program = $programId")

        // Compile or link failed: delete the shaders that were created, since destroyProgram does
        // not know their ids yet.
        if (programId == 0) {
            if (outs[0] > 0) glDeleteShader(outs[0])
            if (outs[1] > 0) glDeleteShader(outs[1])
            deinitBuffers()
            return false
        }

        if (outs[0] > 0) vertexShader = outs[0]
        if (outs[1] > 0) pixelShader = outs[1]
        // Makes the linked program current. drawTexImage relies on this because it never binds a
        // program itself.
        glUseProgram(programId)
        if (checkGlError(TAG, jid, "glUseProgram")) {
            LOG.e(TAG, "[$jid] Could not use program $programId")
        } else {
            // Each lookup step runs only if the previous one raised no GL error; falling out of
            // this nesting reaches the unleashProgram call at the end.
            aPosition = glGetAttribLocation(programId, "aPosition")
            if (DEBUG) LOG.d(TAG, "[$jid] _positionHandle = $aPosition")
            if (checkGlError(TAG, jid, "glGetAttribLocation aPosition")) {
                LOG.e(TAG, "[$jid] Could not get attribute location for aPosition")
            } else {
                aTextureCoord = glGetAttribLocation(programId, "aTextureCoord")
                if (DEBUG) LOG.d(TAG, "[$jid] _coordHandle = $aTextureCoord")
                if (checkGlError(TAG, jid, "glGetAttribLocation aTextureCoord")) {
                    LOG.e(TAG, "[$jid] Could not get attribute location for aTextureCoord")
                } else {
                    if (hwdecoding) {
                        uTextureMatrixLocation = glGetUniformLocation(programId, "uTextureMatrix")
                        if (checkGlError(TAG, jid, "glGetUniformLocation uTextureMatrix")) {
                            LOG.e(TAG, "[$jid] Could not get uniform location for uTextureMatrix")
                            unleashProgram()
                            return false
                        }
                        uMVPMatrixLocation = glGetUniformLocation(programId, "uMVPMatrix")
                        if (checkGlError(TAG, jid, "glGetUniformLocation uMVPMatrix")) {
                            LOG.e(TAG, "[$jid] Could not get uniform location for uMVPMatrix")
                            unleashProgram()
                            return false
                        }
                        // Missing overlay uniforms downgrade to plain hardware drawing instead of
                        // failing the build; the program linked from FRAGMENT_SHADER2 is kept.
                        if (overlaying) {
                            xHandler = glGetUniformLocation(programId, "tex_x")
                            if (DEBUG) LOG.d(TAG, "[$jid] tex X handler = $xHandler")
                            if (checkGlError(TAG, jid, "glGetUniformLocation tex_x")) {
                                LOG.e(TAG, "[$jid] Could not get uniform location for tex_x")
                                overlaying = false
                            }
                            sHandler = glGetUniformLocation(programId, "tex_s")
                            if (DEBUG) LOG.d(TAG, "[$jid] tex S handle = $sHandler")
                            if (checkGlError(TAG, jid, "glGetUniformLocation tex_s")) {
                                LOG.e(TAG, "[$jid] Could not get uniform location for tex_s")
                                overlaying = false
                            }
                            winHandler = glGetUniformLocation(programId, "winsize")
                            if (checkGlError(TAG, jid, "glGetUniformLocation winsize")) {
                                LOG.e(TAG, "[$jid] Could not get uniform location for winsize")
                                overlaying = false
                            }
                        }
                    } else {
                        // Software shaders sample the planes through tex_y, tex_u and tex_v, which
                        // drawTexImage binds to units 0, 1 and 2.
                        yHandler = glGetUniformLocation(programId, "tex_y")
                        if (DEBUG) LOG.d(TAG, "[$jid] _yhandle = $yHandler")
                        if (checkGlError(TAG, jid, "glGetUniformLocation tex_y")) {
                            LOG.e(TAG, "[$jid] Could not get uniform location for tex_y")
                            unleashProgram()
                            return false
                        }
                        uHandler = glGetUniformLocation(programId, "tex_u")
                        if (DEBUG) LOG.d(TAG, "[$jid] _uhandle = $uHandler")
                        if (checkGlError(TAG, jid, "glGetUniformLocation tex_u")) {
                            LOG.e(TAG, "[$jid] Could not get uniform location for tex_u")
                            unleashProgram()
                            return false
                        }

                        // FRAGMENT_SHADER3 and FRAGMENT_SHADER4 read both chroma channels from
                        // tex_u and declare no tex_v.
                        if (!uvMix) {
                            vHandler = glGetUniformLocation(programId, "tex_v")
                            if (DEBUG) LOG.d(TAG, "[$jid] _vhandle = $vHandler")
                            if (checkGlError(TAG, jid, "glGetUniformLocation tex_v")) {
                                LOG.e(TAG, "[$jid] Could not get uniform location for tex_v")
                                unleashProgram()
                                return false
                            }
                        }
                    }

                    if (DEBUG) LOG.d(TAG, "[$jid] buildProgram done")
                    // The program is marked built only here, after every required handle was
                    // found.
                    isProgramBuilt = true
                    return true
                }
            }
        }
        unleashProgram()
        return false
    }

    /**
     * Releases the program, shaders and buffers and sets every handle to -1, so a later
     * buildProgram starts from scratch. A second call finds programId 0 and skips the GL deletes.
     */
    override fun unleashProgram() {
        if (programId > 0) {
            glUseProgram(programId)
            destroyProgram()
        }
        deinitBuffers()
        // Chained assignment: every handle ends up as -1.
        xHandler = -1
        uHandler = xHandler
        vHandler = uHandler
        yHandler = vHandler
        sHandler = yHandler
        winHandler = sHandler
        aTextureCoord = winHandler
        aPosition = aTextureCoord
        uMVPMatrixLocation = aPosition
        uTextureMatrixLocation = uMVPMatrixLocation
        isProgramBuilt = false
    }

    /**
     * Clears to transparent black before each draw.
     */
    override fun clear() {
        glClearColor(0f, 0f, 0f, 0f)
        glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    }

    /**
     * Draws one hardware-decoded frame from the external OES texture texids[0], plus the overlay
     * textures texids[3] and texids[4] in overlay mode. Returns false when the buffers are missing
     * or an attribute call fails; any attribute array already enabled is disabled again first.
     */
    override fun drawTexFrame(texids: IntArray): Boolean {
        if (verticeBuffer == null) return false

        val vertexComponent = 3 // 3 for (x,y,z); 4 for (x,y,z,h)
        val bytesPerFloat = 4

        clear()
        glUseProgram(programId)

        // Unit 0 holds the video frame. Overlay mode adds the frame-space overlay on unit 1
        // (tex_x) and the screen-space overlay on unit 2 (tex_s), matching FRAGMENT_SHADER2.
        glActiveTexture(GLES20.GL_TEXTURE0)
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texids[0])

        if (overlaying) {
            glUniform1i(yHandler, 0)
            glActiveTexture(GLES20.GL_TEXTURE1)
            glBindTexture(GLES20.GL_TEXTURE_2D, texids[3])
            glUniform1i(xHandler, 1)
            glActiveTexture(GLES20.GL_TEXTURE2)
            glBindTexture(GLES20.GL_TEXTURE_2D, texids[4])
            glUniform1i(sHandler, 2)
        }

        // each vertex holds 5 floats: (x,y,z, u,v)
        verticeBuffer!!.position(0)
        // The stride is 5 floats, which is 20 bytes; positions read the first 3 floats of each
        // vertex.
        glVertexAttribPointer(aPosition, vertexComponent, GLES20.GL_FLOAT, false, 5 * bytesPerFloat, verticeBuffer)
        if (checkGlError(TAG, jid, "glVertexAttribPointer aPosition")) return false
        glEnableVertexAttribArray(aPosition)
        if (checkGlError(TAG, jid, "glEnableVertexAttribArray aPosition")) return false
        // Moving the buffer position to float 3 makes the UV pointer start at the u of the first
        // vertex, with the same 20 byte stride.
        verticeBuffer!!.position(vertexComponent)
        glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 5 * bytesPerFloat, verticeBuffer)
        if (checkGlError(TAG, jid, "glVertexAttribPointer aTextureCoord")) {
            glDisableVertexAttribArray(aPosition)
            return false
        }
        glEnableVertexAttribArray(aTextureCoord)
        if (checkGlError(TAG, jid, "glEnableVertexAttribArray aTextureCoord")) {
            glDisableVertexAttribArray(aPosition)
            return false
        }

        // Draw video image
        Matrix.setIdentityM(posMatrix, 0)
        // Identity MVP, because updateVertices has already baked zoom and pan into the vertex
        // positions.
        glUniformMatrix4fv(uMVPMatrixLocation, 1, false, posMatrix, 0)
        glUniformMatrix4fv(uTextureMatrixLocation, 1, false, transformMatrix, 0)
        // Four vertices in bottom-left, bottom-right, top-left, top-right order form two triangles
        // that cover the quad.
        glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        glDisableVertexAttribArray(aPosition)
        glDisableVertexAttribArray(aTextureCoord)

        // Wait for the rendering to complete
        glFinish()
        // Unbinds the program so later GL work on this context starts without it.
        glUseProgram(0)

        return true
    }

    /**
     * Draws the software path: positions come from verticeBuffer (2 floats, 8 byte stride) and
     * texture coordinates from coordBuffer. A negative texids[1] or texids[2] leaves that sampler
     * unbound.
     */
    override fun drawTexImage(texids: IntArray): Boolean {
        if (verticeBuffer == null) return false
        val vertexComponent = 2 // 2 for (x,y); 3 for (x,y,z)
        val bytesPerFloat = 4
        clear()
        glVertexAttribPointer(aPosition, vertexComponent, GLES20.GL_FLOAT, false, vertexComponent * bytesPerFloat, verticeBuffer)
        if (checkGlError(TAG, jid, "glVertexAttribPointer PositionHandle")) return false
        glEnableVertexAttribArray(aPosition)
        // preparing texture coordinate. vertexComponent of textures = 2
        glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 2 * bytesPerFloat, coordBuffer)
        if (checkGlError(TAG, jid, "glVertexAttribPointer TextureHandle")) {
            glDisableVertexAttribArray(aPosition)
            return false
        }
        glEnableVertexAttribArray(aTextureCoord)

        glActiveTexture(GLES20.GL_TEXTURE0)
        // The Y plane on unit 0 is always bound; the U and V planes follow on units 1 and 2 when
        // their ids are non-negative.
        glBindTexture(GL_TEXTURE_2D, texids[0])
        glUniform1i(yHandler, 0)
        if (texids[1] >= 0) {
            glActiveTexture(GLES20.GL_TEXTURE1)
            glBindTexture(GL_TEXTURE_2D, texids[1])
            glUniform1i(uHandler, 1)
        }
        if (texids[2] >= 0) {
            glActiveTexture(GLES20.GL_TEXTURE2)
            glBindTexture(GL_TEXTURE_2D, texids[2])
            glUniform1i(vHandler, 2)
        }

        // Draw video image
        glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Wait for the rendering to complete
        glFinish()
        // glFinish above blocks until the draw has executed; the attribute arrays are disabled
        // only afterwards.
        glDisableVertexAttribArray(aPosition)
        glDisableVertexAttribArray(aTextureCoord)
        return true
    }

    /**
     * Rewrites the four corner positions of the quad from scope2d. The right edge is 1 +
     * 2*offsetX*rW and the left edge is that minus 2*scaleX; y works the same way. Example at
     * scale 2 on a 1000 wide scope (rW 0.002): offset 0 gives x from -3 to 1, and offset maxX0 =
     * 500 gives x from -1 to 3. So the quad covers the whole viewport while offsets stay in range.
     */
    private fun updateVertices(): Boolean {
        if (verticeBuffer == null) {
            return false
        }

        val w = scope2d.scaleX
        val h = scope2d.scaleY
        val dw = (1f + scope2d.offsetX * (2f * rW)) - scope2d.scaleX
        val dh = (1f + scope2d.offsetY * (2f * rH)) - scope2d.scaleY

        // do NOT use scope2d.w/h since they can be 0
        if (hwdecoding) {
            verticeBuffer!!.put(0, (dw - w))
            verticeBuffer!!.put(1, (dh - h))
            verticeBuffer!!.put(5, (dw + w))
            verticeBuffer!!.put(6, (dh - h))
            verticeBuffer!!.put(10, (dw - w))
            verticeBuffer!!.put(11, (dh + h))
            verticeBuffer!!.put(15, (dw + w))
            verticeBuffer!!.put(16, (dh + h))
        } else {
            verticeBuffer!!.put(0, (dw - w))
            verticeBuffer!!.put(1, (dh - h))
            verticeBuffer!!.put(2, (dw + w))
            verticeBuffer!!.put(3, (dh - h))
            verticeBuffer!!.put(4, (dw - w))
            verticeBuffer!!.put(5, (dh + h))
            verticeBuffer!!.put(6, (dw + w))
            verticeBuffer!!.put(7, (dh + h))
        }
        // Absolute puts do not move the position; clear() resets the position to 0 and the limit
        // to capacity before the next attribute pointer call.
        verticeBuffer!!.clear()
        if (DEBUG) LOG.d(TAG, "[$jid] update vertices: dw=$dw dh=$dh w=$w h=$h (${scope!!.w}x${scope!!.h})")
        return true
    }

    /**
     * dX and dY are divided by the current scale, so at scale 2 a drag of 100 moves the offset by
     * 50. The result is clamped to 0..maxX0 and 0..maxY0; x and y are not used.
     */
    override fun scroll(x: Float, y: Float, dX: Float, dY: Float): Boolean {
        if (scope2d.w == 0 || scope2d.h == 0)
            return false

        var sx = scope2d.offsetX + dX / scope2d.scaleX
        var sy = scope2d.offsetY + dY / scope2d.scaleY

        sx = when {
            sx < 0 -> 0f
            sx > maxX0 -> maxX0
            else -> sx
        }
        sy = when {
            sy < 0 -> 0f
            sy > maxY0 -> maxY0
            else -> sy
        }

        if (DEBUG) LOG.d(TAG, "[$jid] scroll ($sx, $sy) scale (${scope2d.scaleX}, ${scope2d.scaleY}) max ($maxX0, $maxY0)")

        scope2d.offsetX = sx
        scope2d.offsetY = sy

        return updateVertices()
    }

    /**
     * Zooms to newW/newH, clamped to MIN_SCALE..MAX_SCALE, around the point (x, y); the offset
     * grows by x*(1/old - 1/new). Example: going from scale 1 to 2 at x = 400 adds 400*(1 - 0.5) =
     * 200. rW, rH and the maximum offsets are recomputed for the new scale before clamping.
     */
    override fun updateScope(x: Float, y: Float, newW: Float, newH: Float): Boolean {
        if (scope2d.w == 0 || scope2d.h == 0)
            return false

        val w: Float = when {
            newW < MIN_SCALE -> MIN_SCALE
            newW > MAX_SCALE -> MAX_SCALE
            else -> newW
        }
        val h: Float = when {
            newH < MIN_SCALE -> MIN_SCALE
            newH > MAX_SCALE -> MAX_SCALE
            else -> newH
        }

        // Uses the old scope2d.scaleX, so this must run before scaleX is overwritten at the end.
        var sx = scope2d.offsetX + x * (w - scope2d.scaleX) / (scope2d.scaleX * w)
        var sy = scope2d.offsetY + y * (h - scope2d.scaleY) / (scope2d.scaleY * h)

        rW = w / scope2d.w
        rH = h / scope2d.h
        maxX0 = scope2d.w - 1 / rW
        maxY0 = scope2d.h - 1 / rH

        sx = when {
            sx < 0 -> 0f
            sx > maxX0 -> maxX0
            else -> sx
        }
        sy = when {
            sy < 0 -> 0f
            sy > maxY0 -> maxY0
            else -> sy
        }

        if (DEBUG) LOG.d(TAG, "[$jid] update scope: scroll ($sx, $sy) scale ($w, $h) max ($maxX0, $maxY0)")

        scope2d.offsetX = sx
        scope2d.offsetY = sy
        scope2d.scaleX = w
        scope2d.scaleY = h

        return updateVertices()
    }

    /**
     * Sets an absolute zoom with the offset given directly as x divided by scale; for example, x =
     * 300 at scale 2 gives offset 150 before clamping.
     */
    override fun setupScope(x: Float, y: Float, newW: Float, newH: Float): Boolean {
        if (scope2d.w == 0 || scope2d.h == 0)
            return false

        val w = when {
            newW < MIN_SCALE -> MIN_SCALE
            newW > MAX_SCALE -> MAX_SCALE
            else -> newW
        }
        val h = when {
            newH < MIN_SCALE -> MIN_SCALE
            newH > MAX_SCALE -> MAX_SCALE
            else -> newH
        }

        var sx = x / w
        var sy = y / h

        rW = w / scope2d.w
        rH = h / scope2d.h
        maxX0 = scope2d.w - 1 / rW
        maxY0 = scope2d.h - 1 / rH

        sx = when {
            sx < 0 -> 0f
            sx > maxX0 -> maxX0
            else -> sx
        }
        sy = when {
            sy < 0 -> 0f
            sy > maxY0 -> maxY0
            else -> sy
        }

        if (DEBUG) LOG.d(TAG, "[$jid] setup scope: scroll ($sx, $sy) scale ($w, $h) max ($maxX0, $maxY0)")

        scope2d.offsetX = sx
        scope2d.offsetY = sy
        scope2d.scaleX = w
        scope2d.scaleY = h

        return updateVertices()
    }

    /**
     * Takes zoom and pan from another scope, such as one saved with cloneScope. A non-2D scope is
     * treated as unzoomed and unscrolled at its own size. Offsets are rescaled by the ratio of the
     * sizes: offset 100 on a 500 wide source becomes 200 here when this scope is 1000 wide.
     */
    override fun setupScope(old: Scope) {
        var rhs: Scope2D
        try {
            rhs = old as Scope2D
        } catch (e: ClassCastException) {
            rhs = Scope2D(1f, 1f, 0f, 0f, old.w, old.h)
        }

        // When the source has no size there is nothing to map from; this check also avoids a
        // division by zero below.
        if (rhs.w == 0 || rhs.h == 0)
            return

        // Adopts the source size only when this scope has none yet, so a size set by resetViewport
        // wins.
        if (scope2d.w == 0)
            scope2d.w = rhs.w
        if (scope2d.h == 0)
            scope2d.h = rhs.h

        val w = when {
            rhs.scaleX < MIN_SCALE -> MIN_SCALE
            rhs.scaleX > MAX_SCALE -> MAX_SCALE
            else -> rhs.scaleX
        }
        val h = when {
            rhs.scaleY < MIN_SCALE -> MIN_SCALE
            rhs.scaleY > MAX_SCALE -> MAX_SCALE
            else -> rhs.scaleY
        }

        var sx = (rhs.offsetX * scope2d.w) / rhs.w
        var sy = (rhs.offsetY * scope2d.h) / rhs.h

        rW = w / scope2d.w
        rH = h / scope2d.h
        maxX0 = scope2d.w - 1 / rW
        maxY0 = scope2d.h - 1 / rH

        sx = when {
            sx < 0 -> 0f
            sx > maxX0 -> maxX0
            else -> sx
        }
        sy = when {
            sy < 0 -> 0f
            sy > maxY0 -> maxY0
            else -> sy
        }

        if (DEBUG) LOG.d(TAG, "[$jid] setup scope: scroll ($sx, $sy) scale ($w, $h) max ($maxX0, $maxY0)")

        scope2d.offsetX = sx
        scope2d.offsetY = sy
        scope2d.scaleX = w
        scope2d.scaleY = h

        // The result of updateVertices is ignored. When no vertex buffer exists yet, the new scope
        // state is still stored and applied on the next scope change.
        updateVertices()
    }

    /**
     * Uploads the current software frame planes into texids[0..2]. Every GL failure destroys the
     * textures and returns false.
     */
    override fun updateTextures(texids: IntArray, y: ByteBuffer, u: ByteBuffer?, v: ByteBuffer?,
                                yw: Int, yh: Int, uvw: Int, uvh: Int): Boolean {
        if (!_isOn) return false
        // A negative Y texture id triggers building the texture set before the upload; the log
        // text calls this a video size change.
        if (texids[0] < 0) {
            LOG.d(TAG, "[$jid] buildTextures videoSizeChanged: w=$yw h=$yh")
            destroyTextures(TAG, jid, texids)
            if (!buildTextures(TAG, jid, texids, hwdecoding, overlaying, uvMix)) return false
        }

        if (VERBOSE) LOG.d(TAG, "[$jid] update textures... ${yw}x${yh} / ${uvw}x${uvh}${if (uvMix) " UV-mix" else ""}")
        y.position(0)
        // Y is one byte per texel, uploaded as GL_LUMINANCE of yw by yh; the shaders read it from
        // the .r channel.
        glBindTexture(GL_TEXTURE_2D, texids[0])
        if (checkGlError(TAG, jid, "glBindTexture Y")) {
            destroyTextures(TAG, jid, texids)
            return false
        }
        // in from memory
        glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, yw, yh, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, y)
        if (checkGlError(TAG, jid, "glTexImage2D Y")) {
            destroyTextures(TAG, jid, texids)
            return false
        }
        // Nearest filtering when minifying, linear when magnifying, and edge clamping. The
        // settings are repeated for each plane because texture parameters belong to the bound
        // texture.
        glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)

        // In uvMix mode the single chroma plane is uploaded as LUMINANCE_ALPHA, uvw by uvh texels
        // of two bytes each, so the shaders get one chroma byte in .r and the next in .a.
        if (texids[1] >= 0 && u != null) {
            if (VERBOSE) LOG.d(TAG, "[$jid] update textures u")
            u.position(0)
            glBindTexture(GL_TEXTURE_2D, texids[1])
            if (checkGlError(TAG, jid, "glBindTexture U")) {
                destroyTextures(TAG, jid, texids)
                return false
            }
            // in from memory
            glTexImage2D(GL_TEXTURE_2D, 0,
                if (uvMix) GLES20.GL_LUMINANCE_ALPHA else GLES20.GL_LUMINANCE,
                uvw, uvh, 0,
                if (uvMix) GLES20.GL_LUMINANCE_ALPHA else GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, u)
            if (checkGlError(TAG, jid, "glTexImage2D U")) {
                destroyTextures(TAG, jid, texids)
                return false
            }
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST)
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)
        }
        // Skipped when texids[2] is negative or v is null.
        if (texids[2] >= 0 && v != null) {
            if (VERBOSE) LOG.d(TAG, "[$jid] update textures v")
            v.position(0)
            glBindTexture(GL_TEXTURE_2D, texids[2])
            if (checkGlError(TAG, jid, "glBindTexture V")) {
                destroyTextures(TAG, jid, texids)
                return false
            }
            // in from memory
            glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, uvw, uvh, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, v)
            if (checkGlError(TAG, jid, "glTexImage2D V")) {
                destroyTextures(TAG, jid, texids)
                return false
            }
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST)
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
            glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)
        }

        if (VERBOSE) LOG.d(TAG, "[$jid] update textures done.")
        return true
    }

    /**
     * Compiles one shader and returns its id, or 0 when the player is off, creation fails or
     * compilation fails; a failed shader is deleted and its info log is written to the error log.
     */
    private fun loadShader(shaderType: Int, source: String): Int {
        if (!_isOn) return 0
        var shader = glCreateShader(shaderType)
        if (shader == 0) {
            LOG.e(TAG, "[$jid] cannot create shader $shaderType!");
        } else {
            glShaderSource(shader, source)
            glCompileShader(shader)
            val compiled = intArrayOf(0)
            glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] == 0) {
                LOG.e(TAG, "[$jid] Could not compile shader $shaderType:")
                LOG.e(TAG, glGetShaderInfoLog(shader))
                glDeleteShader(shader)
                shader = 0
            } else {
                if (DEBUG) LOG.d(TAG, "[$jid] init shader $shaderType done");
            }
        }
        return shader
    }

    /**
     * Stores both shader ids in outs even when linking later fails, so the caller can delete them;
     * returns the linked program id or 0.
     */
    private fun createProgram(vertexSource: String, fragmentSource: String, outs: kotlin.IntArray): Int {
        if (!_isOn) return 0
        var program = 0
        // inited lives in the companion object, so the GL and shader versions are logged once per
        // process, not once per instance.
        if (!inited) {
            inited = true
            if (DEBUG) LOG.d(TAG, "[$jid] GLES version: ${glGetString(GLES20.GL_VERSION)}, shader version: ${glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)}")
        }
        outs[0] = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        outs[1] = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        if (DEBUG) LOG.d(TAG, "[$jid] vertexShader = ${outs[0]}")
        if (DEBUG) LOG.d(TAG, "[$jid] pixelShader = ${outs[1]}")

        program = glCreateProgram()
        if (program == 0) {
            LOG.e(TAG, "[$jid] cannot create program!");
        } else {
            glAttachShader(program, outs[0])
            checkGlError(TAG, jid, "glAttachShader")
            glAttachShader(program, outs[1])
            checkGlError(TAG, jid, "glAttachShader")
            glLinkProgram(program)
            val linkStatus = intArrayOf(0)
            glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] != GLES20.GL_TRUE) {
                LOG.e(TAG, "[$jid] Could not link program: ")
                LOG.e(TAG, glGetProgramInfoLog(program))
                glDeleteProgram(program)
                program = 0
            }
        }
        return program
    }

    /**
     * Detaches the shaders before deleting them so the following glDeleteShader calls can free
     * them; the ids are zeroed so repeated calls skip the deletes.
     */
    private fun destroyProgram() {
        if (programId > 0) {
            if (DEBUG) LOG.d(TAG, "[$jid] destroy program...")
            if (vertexShader > 0) glDetachShader(programId, vertexShader);
            if (pixelShader > 0) glDetachShader(programId, pixelShader);
            glDeleteProgram(programId);
            programId = 0
            if (DEBUG) LOG.d(TAG, "[$jid] destroy program done")
        }
        if (vertexShader > 0) {
            if (DEBUG) LOG.d(TAG, "[$jid] destroy vertex shader")
            glDeleteShader(vertexShader);
            vertexShader = 0
        }
        if (pixelShader > 0) {
            if (DEBUG) LOG.d(TAG, "[$jid] destroy fragment shader")
            glDeleteShader(pixelShader);
            pixelShader = 0
        }
        glUseProgram(0)
    }

    /**
     * Copies one overlay bitmap into its overlay texture. onScreen overlays go to the screen-space
     * texture texids[4] on unit 2, and the others to the frame-space texture texids[3] on unit 1.
     * pic must hold w*h*4 RGBA bytes, and the rectangle must fit inside the texture that
     * drawExtImage sized.
     */
    private fun setupOverlay(texids: IntArray, ol: Overlay) {
        if (ol.drawn) return
        // Marked drawn before the upload, so an overlay is not uploaded again even if the GL calls
        // fail.
        ol.drawn = true
        if (ol.onScreen) {
            if (DEBUG) LOG.d(TAG, "[$jid] set up ext overlay: ${ol.w}x${ol.h} at (${ol.x},${ol.y})")
            glActiveTexture(GLES20.GL_TEXTURE2)
            glBindTexture(GL_TEXTURE_2D, texids[4])
            glTexSubImage2D(GL_TEXTURE_2D, 0, ol.x, ol.y, ol.w, ol.h,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(ol.pic))
        } else {
            if (DEBUG) LOG.d(TAG, "[$jid] set up overlay: ${ol.w}x${ol.h} at (${ol.x},${ol.y})")
            glActiveTexture(GLES20.GL_TEXTURE1)
            glBindTexture(GL_TEXTURE_2D, texids[3])
            glTexSubImage2D(GL_TEXTURE_2D, 0, ol.x, ol.y, ol.w, ol.h,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(ol.pic))
        }
    }

    /**
     * Does nothing unless overlay mode is on. When the video size differs from oW/oH, it
     * reallocates the frame-space overlay texture at vw by vh and the screen-space one at sw by
     * sh, filled with zero bytes so alpha is 0 and the shader blends nothing. Any failure here
     * turns overlay mode off until the next build.
     */
    override fun drawExtImage(texids: IntArray, vw: Int, vh: Int, sw: Int, sh: Int, overlayList: ArrayList<Overlay>) {
        if (overlaying) {
            if (oW != vw || oH != vh) {
                oW = vw
                oH = vh
                if (texids[3] < 0) {
                    overlaying = false
                    return
                }
                if (DEBUG) LOG.d(TAG, "[$jid] overlay texture: w=$vw h=$vh")
                glActiveTexture(GLES20.GL_TEXTURE1)
                glBindTexture(GL_TEXTURE_2D, texids[3])
                // ByteBuffer.allocate returns zeroed memory, for example 1920*1080*4 bytes for a
                // 1920 by 1080 frame.
                glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGBA, vw, vh, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocate(vw * vh * 4))
                if (checkGlError(TAG, jid, "glTexImage2D X")) {
                    overlaying = false
                    return
                }
                if (texids[4] < 0) {
                    overlaying = false
                    return
                }
                if (DEBUG) LOG.d(TAG, "[$jid] overlay ext texture: w=$sw h=$sh")
                glActiveTexture(GLES20.GL_TEXTURE2)
                glBindTexture(GL_TEXTURE_2D, texids[4])
                glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGBA, sw, sh, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocate(sw * sh * 4))
                if (checkGlError(TAG, jid, "glTexImage2D S")) {
                    overlaying = false
                    return
                }
                // A uniform is set on the current program, so the program is made current first.
                // winsize is (sw - 1, sh - 1) so that the shader maps the last pixel column to
                // 1.0: with sw 1920, pixel 1919 gives 1919 / 1919.
                glUseProgram(programId)
                glUniform2f(winHandler, (sw - 1).toFloat(), (sh - 1).toFloat())
            }

            // setupOverlay skips overlays already marked drawn, so each call uploads only new
            // ones.
            for (ol in overlayList) {
                setupOverlay(texids, ol)
            }
        }
    } // drawExtImage

    /**
     * Zeroes the cached size so the next drawExtImage reallocates and clears both overlay
     * textures; returns false when overlay mode is off.
     */
    override fun refreshExtImage(): Boolean {
        if (!overlaying) return false
        oW = 0
        oH = oW
        return true
    }

    /**
     * Scroll in the caller's units: offset times scale, the inverse of the division in scroll. x
     * and y are ignored.
     */
    override fun getScrollX(x: Float, y: Float): Float {
        return scope2d.offsetX * scope2d.scaleX
    }

    override fun getScrollY(x: Float, y: Float): Float {
        return scope2d.offsetY * scope2d.scaleY
    }

    override fun getScaleX(x: Float, y: Float): Float {
        return scope2d.scaleX
    }

    override fun getScaleY(x: Float, y: Float): Float {
        return scope2d.scaleY
    }

    /**
     * Returns a copy of the current zoom and pan state.
     */
    override fun cloneScope(): Scope {
        return Scope2D(scope as Scope2D)
    }

    /**
     * Stores the surface size in the scope, which enables the scope methods, and maps the viewport
     * to the whole surface.
     */
    override fun resetViewport(w: Int, h: Int) {
        if (DEBUG) LOG.d(TAG, "[$jid] reset view port ${w}x${h}")
        scope!!.w = w
        scope!!.h = h
        glViewport(0, 0, w, h)
    }

    companion object {
        /**
         * Software shader for the rgb flag without uvMix: copies the three planes straight into
         * red, green and blue.
         */
        private var FRAGMENT_SHADER0 = "precision mediump float;\n" +
                "uniform sampler2D tex_y;\n" +
                "uniform sampler2D tex_u;\n" +
                "uniform sampler2D tex_v;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  vec3 rgb;\n" +
                "  rgb.x = texture2D(tex_y, vTextureCoord).r;\n" +
                "  rgb.y = texture2D(tex_u, vTextureCoord).r;\n" +
                "  rgb.z = texture2D(tex_v, vTextureCoord).r;\n" +
                "  gl_FragColor = vec4(rgb, 1);\n" +
                "}"
        /**
         * Three-plane YUV: each chroma value is centered by subtracting 0.5 and then converted
         * with a fixed 3x3 matrix. GLSL mat3 constructors fill columns, so each text row here is
         * one column.
         */
        private var FRAGMENT_SHADER = "precision mediump float;\n" +
                "uniform sampler2D tex_y;\n" +
                "uniform sampler2D tex_u;\n" +
                "uniform sampler2D tex_v;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  vec3 yuv;\n" +
                "  vec3 rgb;\n" +
                "  yuv.x = texture2D(tex_y, vTextureCoord).r;\n" +
                "  yuv.y = texture2D(tex_u, vTextureCoord).r - 0.5;\n" +
                "  yuv.z = texture2D(tex_v, vTextureCoord).r - 0.5;\n" +
                "  rgb = mat3(1, 1, 1,\n" +
                "    0,       -0.39465,  2.03211,\n" +
                "    1.13983, -0.58060,  0) * yuv;\n" +
                "  gl_FragColor = vec4(rgb, 1);\n" +
                "}"
        /**
         * Hardware shader: samples the external OES frame as is. Its sampler tex is never looked
         * up, so it keeps the default unit 0, where drawTexFrame binds the frame.
         */
        private var FRAGMENT_SHADER1 = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES tex;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(tex, vTextureCoord);\n" +
                "}"
        /**
         * Overlay variant: blends the frame-space overlay tex_x by its alpha, then blends the
         * screen-space overlay tex_s at this fragment's window position. gl_FragCoord marks pixel
         * centers, so subtracting 0.5 gives the pixel index. y is flipped because bitmap rows run
         * top down while window y runs bottom up. With winsize (1919, 1079), the fragment at
         * (959.5, 539.5) samples tex_s at about (0.49974, 0.50046).
         */
        private var FRAGMENT_SHADER2 = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform vec2 winsize;\n" +
                "uniform samplerExternalOES tex;\n" +
                "uniform sampler2D tex_x;\n" +
                "uniform sampler2D tex_s;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  vec4 rgba = texture2D(tex, vTextureCoord);\n" +
                // overlay
                "  vec4 ext4 = texture2D(tex_x, vTextureCoord);\n" +
                "  if(ext4.a != 0.0) {\n" +
                "    rgba.r = rgba.r * (1.0 - ext4.a) + ext4.r * ext4.a;\n" +
                "    rgba.g = rgba.g * (1.0 - ext4.a) + ext4.g * ext4.a;\n" +
                "    rgba.b = rgba.b * (1.0 - ext4.a) + ext4.b * ext4.a;\n" +
                "    rgba.a = rgba.a * (1.0 - ext4.a) + ext4.a;\n" +
                "  }\n" +
                // overlay ext
                "  vec2 xy;\n" +
                "  xy.x = gl_FragCoord.x - 0.5;\n" +  // range: [0.0 .. width)
                "  xy.y = gl_FragCoord.y - 0.5;\n" +  // range: [0.0 .. height)
                "  if(xy.x >= 0.0 && xy.x <= winsize.x && xy.y >= 0.0 && xy.y <= winsize.y) {\n" +
                // X for tex_x FRAME x [0.0 .. 1.0]
                // X for tex_s SCREEN x [0.0 .. 1.0]
                // Y for tex_x BITMAP y [0.0 .. 1.0]
                // Y for tex_s BITMAP y [1.0 .. 0.0)
                "    xy.x = xy.x / winsize.x;\n" +
                "    xy.y = 1.0 - xy.y / winsize.y;\n" +
                "    vec4 scr4 = texture2D(tex_s, xy);\n" +
                "    if(scr4.a != 0.0) {\n" +
                "      rgba.r = rgba.r * (1.0 - scr4.a) + scr4.r * scr4.a;\n" +
                "      rgba.g = rgba.g * (1.0 - scr4.a) + scr4.g * scr4.a;\n" +
                "      rgba.b = rgba.b * (1.0 - scr4.a) + scr4.b * scr4.a;\n" +
                "      rgba.a = rgba.a * (1.0 - scr4.a) + scr4.a;\n" +
                "    }\n" +
                "  }\n" +

                "  gl_FragColor = rgba;\n" +
                "}"
        /**
         * Interleaved chroma: .r is used as U and .a as V (Y(UV) in the build log), and 0.0625 is
         * subtracted from Y before the same matrix. FRAGMENT_SHADER4 below swaps .r and .a.
         */
        private var FRAGMENT_SHADER3 = "precision mediump float;\n" +
                "uniform sampler2D tex_y;\n" +
                "uniform sampler2D tex_u;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  vec3 yuv;\n" +
                "  vec3 rgb;\n" +
                "  yuv.x = texture2D(tex_y, vTextureCoord).r - 0.0625;\n" +
                "  yuv.y = texture2D(tex_u, vTextureCoord).r - 0.5;\n" +
                "  yuv.z = texture2D(tex_u, vTextureCoord).a - 0.5;\n" +
                "  rgb = mat3(1, 1, 1,\n" +
                "    0,       -0.39465,  2.03211,\n" +
                "    1.13983, -0.58060,  0) * yuv;\n" +
                "  gl_FragColor = vec4(rgb, 1);\n" +
                "}"
        private var FRAGMENT_SHADER4 = "precision mediump float;\n" +
                "uniform sampler2D tex_y;\n" +
                "uniform sampler2D tex_u;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  vec3 yuv;\n" +
                "  vec3 rgb;\n" +
                "  yuv.x = texture2D(tex_y, vTextureCoord).r - 0.0625;\n" +
                "  yuv.y = texture2D(tex_u, vTextureCoord).a - 0.5;\n" +
                "  yuv.z = texture2D(tex_u, vTextureCoord).r - 0.5;\n" +
                "  rgb = mat3(1, 1, 1,\n" +
                "    0,       -0.39465,  2.03211,\n" +
                "    1.13983, -0.58060,  0) * yuv;\n" +
                "  gl_FragColor = vec4(rgb, 1);\n" +
                "}"
        /**
         * Software vertex shader: passes the position and texture coordinate through unchanged.
         * Only x,y of the position are supplied, so GL fills z with 0 and w with 1.
         */
        private var VERTEX_SHADER = "attribute vec4 aPosition;\n" +
                "attribute vec2 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = aPosition;\n" +
                "  vTextureCoord = aTextureCoord;\n" +
                "}"
        /**
         * Hardware vertex shader: aTextureCoord gets only u,v from the buffer, so GL supplies z =
         * 0 and w = 1, which lets a translation in uTextureMatrix take effect.
         */
        private var VERTEX_SHADER1 = "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTextureMatrix\n;" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uTextureMatrix * aTextureCoord).xy;\n" +
                "}"

        /**
         * Hardware quad in triangle-strip order with v = 0 at the bottom; updateVertices
         * overwrites only the x,y of each vertex.
         */
        private val triVertices = floatArrayOf( // A vertex has 3D and UV values : (x,y,z, u,v)
            -1.0f, -1.0f, 0f, 0f, 0f,
            1.0f, -1.0f, 0f, 1f, 0f,
            -1.0f, 1.0f, 0f, 0f, 1f,
            1.0f, 1.0f, 0f, 1f, 1f)

        private val squareVertices = floatArrayOf( // A vertex has 2D values : (x,y)
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f)
        /**
         * Software texture coordinates put v = 1 at the bottom, so the first uploaded row, stored
         * at t = 0, appears at the top of the screen.
         */
        private val coordVertices = floatArrayOf( // A vertex has 2D values : (u,v)
            0f, 1f,    // bottom left
            1f, 1f,    // bottom right
            0f, 0f,    // top left
            1f, 0f)    // top right

        /**
         * Shared by all instances; set once the GL version has been logged.
         */
        private var inited = false
    }
}
