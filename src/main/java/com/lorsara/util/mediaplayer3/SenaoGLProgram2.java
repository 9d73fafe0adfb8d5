/*
 * Builds and runs a GLES 2.0 program that draws decoded video frames. Software-decoded frames
 * arrive as YUV byte planes and are uploaded as textures; hardware-decoded frames arrive as one
 * external texture. buildProgram picks one vertex shader and one fragment shader from the string
 * constants below, using the hardware flag, the uvMix flag and an alternate-layout flag, and
 * compiles and links them through createProgram and loadShader. It then caches attribute and
 * uniform locations and points the attributes at the geometry buffers that subclasses fill in
 * initBuffers. updateTextures uploads each frame's planes into the texture ids it is given, and
 * every build failure after buffers exist is undone through destroyProgram, deinitBuffers or
 * unleashProgram.
 */
package com.lorsara.util.mediaplayer3;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * The program id, shader ids, attribute and uniform locations, jid and hardware flag live in the
 * base class and are reached only through its getters and setters; this class adds the geometry
 * buffers and the uvMix choice, and leaves parameter parsing and buffer setup to subclasses.
 */
public abstract class SenaoGLProgram2 extends SenaoGLProgram {
    public static final Companion Companion = new Companion();
    /**
     * Set by the first createProgram call in the process, across all instances, so the GL and
     * shading-language version strings are logged at most once even though each instance builds
     * its own program.
     */
    private static boolean inited = false;
    /**
     * Converts three single-channel planes to RGB: luma is offset by 0.0625 and scaled by 1.164,
     * then V and U, each centred by subtracting 0.5, are added with per-channel weights; for
     * example Y=0.0625 with U=V=0.5 gives rgb (0,0,0). Used for software decoding without uvMix
     * and without altLayout.
     */
    private static String FRAGMENT_SHADER = "precision mediump float;\nuniform sampler2D tex_y;\nuniform sampler2D tex_u;\nuniform sampler2D tex_v;\nvarying vec2 vTextureCoord;\nvoid main() {\n  vec4 c = vec4((texture2D(tex_y, vTextureCoord).r - 0.0625) * 1.164);\n  vec4 U = vec4(texture2D(tex_u, vTextureCoord).r - 0.5);\n  vec4 V = vec4(texture2D(tex_v, vTextureCoord).r - 0.5);\n  c += V * vec4(1.596, -0.813, 0, 0);\n  c += U * vec4(0, -0.392, 2.017, 0);\n  c.a = 1.0;\n  gl_FragColor = c;\n}";
    /**
     * Copies the three plane samples straight into red, green and blue with no conversion; used
     * for software decoding without uvMix when altLayout is set, which the debug log calls RGB.
     */
    private static String FRAGMENT_SHADER0 = "precision mediump float;\nuniform sampler2D tex_y;\nuniform sampler2D tex_u;\nuniform sampler2D tex_v;\nvarying vec2 vTextureCoord;\nvoid main() {\n  vec3 rgb;\n  rgb.x = texture2D(tex_y, vTextureCoord).r;\n  rgb.y = texture2D(tex_u, vTextureCoord).r;\n  rgb.z = texture2D(tex_v, vTextureCoord).r;\n  gl_FragColor = vec4(rgb, 1);\n}";
    /**
     * Samples an external texture through the OES extension and does no colour conversion; it is
     * the only fragment shader used with hardware decoding and is paired with VERTEX_SHADER1.
     */
    private static String FRAGMENT_SHADER1 = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES tex;\nvoid main() {\n  gl_FragColor = texture2D(tex, vTextureCoord);\n}";
    /**
     * Two-plane variant for uvMix: U comes from the red channel and V from the alpha channel of
     * tex_u, so each texel holds U then V; chosen when altLayout is set and logged as Y(UV).
     */
    private static String FRAGMENT_SHADER2 = "precision mediump float;\nuniform sampler2D tex_y;\nuniform sampler2D tex_u;\nvarying vec2 vTextureCoord;\nvoid main() {\n  vec4 c = vec4((texture2D(tex_y, vTextureCoord).r - 0.0625) * 1.164);\n  vec4 U = vec4(texture2D(tex_u, vTextureCoord).r - 0.5);\n  vec4 V = vec4(texture2D(tex_u, vTextureCoord).a - 0.5);\n  c += V * vec4(1.596, -0.813, 0, 0);\n  c += U * vec4(0, -0.392, 2.017, 0);\n  c.a = 1.0;\n  gl_FragColor = c;\n}";
    /**
     * Same as FRAGMENT_SHADER2 with the channels swapped, V from red and U from alpha, for
     * V-then-U pairs; chosen for uvMix without altLayout and logged as Y(VU).
     */
    private static String FRAGMENT_SHADER3 = "precision mediump float;\nuniform sampler2D tex_y;\nuniform sampler2D tex_u;\nvarying vec2 vTextureCoord;\nvoid main() {\n  vec4 c = vec4((texture2D(tex_y, vTextureCoord).r - 0.0625) * 1.164);\n  vec4 U = vec4(texture2D(tex_u, vTextureCoord).a - 0.5);\n  vec4 V = vec4(texture2D(tex_u, vTextureCoord).r - 0.5);\n  c += V * vec4(1.596, -0.813, 0, 0);\n  c += U * vec4(0, -0.392, 2.017, 0);\n  c.a = 1.0;\n  gl_FragColor = c;\n}";
    /**
     * Software-decoding vertex shader: the component-wise multiply negates y of the transformed
     * position, and the texture coordinate has its t negated, so (s, t) = (0.25, 0.75) reaches the
     * fragment shader as (0.25, -0.75).
     */
    private static String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);\n  vTextureCoord = (vec4(1, -1, 1, 1) * aTextureCoord).xy;\n}";
    /**
     * Hardware-decoding vertex shader: the same y flip on position, but texture coordinates pass
     * through uTextureMatrix instead of a fixed flip; buildProgram looks up that uniform only in
     * this mode.
     */
    private static String VERTEX_SHADER1 = "uniform mat4 uMVPMatrix;\nuniform mat4 uTextureMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);\n  vTextureCoord = (uTextureMatrix * aTextureCoord).xy;\n}";
    private ShortBuffer mIndices;
    private int mTotalIndices;
    /**
     * Texture coordinates read by the aTextureCoord pointer, two floats per vertex; initBuffers
     * must fill it before buildProgram hands it to glVertexAttribPointer.
     */
    private FloatBuffer mVectors;
    /**
     * Vertex positions read by the aPosition pointer, three floats per vertex; like mVectors it
     * must be filled by initBuffers before the pointer is set.
     */
    private FloatBuffer mVertices;
    // U and V planes share one luminance-alpha texture
    private boolean uvMix;

    /**
     * Releases what initBuffers set up; buildProgram calls it directly when no program could be
     * made, and through unleashProgram on every later failure.
     */
    public abstract void deinitBuffers$senaoMediaPlayer3_release();

    /**
     * Called by buildProgram after initParams succeeds and before the program is created, so that
     * mVertices and mVectors exist when the attribute pointers are set further down.
     */
    public abstract void initBuffers$senaoMediaPlayer3_release(SenaoMediaPlayer.GLBuffers buffers);

    /**
     * First step of buildProgram; returning false aborts the build before any buffer or GL object
     * is made, so nothing has to be undone.
     */
    public abstract boolean initParams$senaoMediaPlayer3_release(SenaoMediaPlayer.GLParams params);

    public SenaoGLProgram2(SenaoMediaPlayer.GLType glType, String tag) {
        super(glType, tag);
    }

    public final ShortBuffer getMIndices() {
        return this.mIndices;
    }

    public final void setMIndices(ShortBuffer shortBuffer) {
        this.mIndices = shortBuffer;
    }

    public final FloatBuffer getMVertices() {
        return this.mVertices;
    }

    public final void setMVertices(FloatBuffer floatBuffer) {
        this.mVertices = floatBuffer;
    }

    public final FloatBuffer getMVectors() {
        return this.mVectors;
    }

    public final void setMVectors(FloatBuffer floatBuffer) {
        this.mVectors = floatBuffer;
    }

    public final int getMTotalIndices() {
        return this.mTotalIndices;
    }

    public final void setMTotalIndices(int totalIndices) {
        this.mTotalIndices = totalIndices;
    }

    public final boolean getUvMix() {
        return this.uvMix;
    }

    /**
     * buildProgram recomputes uvMix on every call, so a value set here lasts only until the next
     * build; updateTextures reads it to pick the U texture format and to tell buildTextures the
     * layout.
     */
    public final void setUvMix(boolean uvMix) {
        this.uvMix = uvMix;
    }

    @Override
    public boolean buildProgram$senaoMediaPlayer3_release(int jid, boolean hwDecoding, boolean unusedFlag, SenaoMediaPlayer.GLParams params, SenaoMediaPlayer.GLBuffers buffers, boolean mixUV, boolean altLayout) {
        setJid(jid);
        setHwdecoding(hwDecoding);
        // Hardware frames arrive as one external texture, so split-plane mode is forced off for
        // them; uvMix then drives shader choice, the tex_v lookup and the U texture format.
        this.uvMix = !hwDecoding && mixUV;
        if (!initParams$senaoMediaPlayer3_release(params)) {
            return false;
        }
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG log = SenaoMediaPlayer.LOG.INSTANCE;
            String tag = getTAG();
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(getJid());
            sb.append("] build program... ");
            // Under hardware decoding only H/W is logged; otherwise the suffix names the layout,
            // for example uvMix with altLayout gives "S/W Y(UV)" and neither gives "S/W YUV".
            sb.append(hwDecoding ? "H/W" : "S/W" + (this.uvMix ? altLayout ? " Y(UV)" : " Y(VU)" : altLayout ? " RGB" : " YUV"));
            log.d(tag, sb.toString());
        }
        // Buffers are set up before the program so that every failure path below has buffers to
        // release.
        initBuffers$senaoMediaPlayer3_release(buffers);
        // An existing program id is reused, not rebuilt, so different flags on a later call take
        // effect only after unleashProgram has reset the id to 0. Hardware picks VERTEX_SHADER1
        // with FRAGMENT_SHADER1; otherwise VERTEX_SHADER goes with FRAGMENT_SHADER2 (uvMix and
        // altLayout), FRAGMENT_SHADER3 (uvMix only), FRAGMENT_SHADER0 (altLayout only) or
        // FRAGMENT_SHADER.
        if (getProgramId() <= 0) {
            setProgramId(createProgram(getHwdecoding() ? VERTEX_SHADER1 : VERTEX_SHADER, getHwdecoding() ? FRAGMENT_SHADER1 : this.uvMix ? altLayout ? FRAGMENT_SHADER2 : FRAGMENT_SHADER3 : altLayout ? FRAGMENT_SHADER0 : FRAGMENT_SHADER));
        }
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] _program = " + getProgramId());
        }
        int programId = getProgramId();
        // Buffers were set up above, so they are released here. No program exists yet, but any
        // shaders left by a failed creation or link are freed too.
        if (programId == 0) {
            destroyProgram();
            deinitBuffers$senaoMediaPlayer3_release();
            return false;
        }
        GLES20.glDisable(2929);
        // The program has to be current before its attribute arrays are enabled and pointed below;
        // from here on each GL error leads to unleashProgram, which frees program, shaders and
        // buffers together.
        GLES20.glUseProgram(programId);
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glUseProgram")) {
            SenaoMediaPlayer.LOG log3 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag3 = getTAG();
            StringBuilder sb3 = new StringBuilder();
            sb3.append('[');
            sb3.append(getJid());
            sb3.append("] Could not use program ");
            sb3.append(getProgramId());
            log3.e(tag3, sb3.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        // Locations are stored in base-class fields for the drawing code; failure is detected by
        // checkGlError after each call, not by testing the returned value.
        setAPosition(GLES20.glGetAttribLocation(programId, "aPosition"));
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] aPosition = " + getAPosition());
        }
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glGetAttribLocation aPosition")) {
            SenaoMediaPlayer.LOG log4 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag4 = getTAG();
            StringBuilder sb4 = new StringBuilder();
            sb4.append('[');
            sb4.append(getJid());
            sb4.append("] Could not get attribute location for aPosition");
            log4.e(tag4, sb4.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        setATextureCoord(GLES20.glGetAttribLocation(programId, "aTextureCoord"));
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] aTextureCoord = " + getATextureCoord());
        }
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glGetAttribLocation aTextureCoord")) {
            SenaoMediaPlayer.LOG log5 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag5 = getTAG();
            StringBuilder sb5 = new StringBuilder();
            sb5.append('[');
            sb5.append(getJid());
            sb5.append("] Could not get attribute location for aTextureCoord");
            log5.e(tag5, sb5.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        // The hardware fragment shader samples "tex", whose location is not looked up here, so
        // this branch fetches only uTextureMatrix; software mode fetches the plane samplers
        // instead.
        if (getHwdecoding()) {
            setUTextureMatrixLocation(GLES20.glGetUniformLocation(programId, "uTextureMatrix"));
            if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glGetUniformLocation uTextureMatrix")) {
                SenaoMediaPlayer.LOG log6 = SenaoMediaPlayer.LOG.INSTANCE;
                String tag6 = getTAG();
                StringBuilder sb6 = new StringBuilder();
                sb6.append('[');
                sb6.append(getJid());
                sb6.append("] Could not get uniform location for uTextureMatrix");
                log6.e(tag6, sb6.toString());
                unleashProgram$senaoMediaPlayer3_release();
                return false;
            }
        } else {
            setYHandler(GLES20.glGetUniformLocation(programId, "tex_y"));
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] _yhandle = " + getYHandler());
            }
            if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glGetUniformLocation tex_y")) {
                SenaoMediaPlayer.LOG log7 = SenaoMediaPlayer.LOG.INSTANCE;
                String tag7 = getTAG();
                StringBuilder sb7 = new StringBuilder();
                sb7.append('[');
                sb7.append(getJid());
                sb7.append("] Could not get uniform location for tex_y");
                log7.e(tag7, sb7.toString());
                unleashProgram$senaoMediaPlayer3_release();
                return false;
            }
            setUHandler(GLES20.glGetUniformLocation(programId, "tex_u"));
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] _uhandle = " + getUHandler());
            }
            if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glGetUniformLocation tex_u")) {
                SenaoMediaPlayer.LOG log8 = SenaoMediaPlayer.LOG.INSTANCE;
                String tag8 = getTAG();
                StringBuilder sb8 = new StringBuilder();
                sb8.append('[');
                sb8.append(getJid());
                sb8.append("] Could not get uniform location for tex_u");
                log8.e(tag8, sb8.toString());
                unleashProgram$senaoMediaPlayer3_release();
                return false;
            } else if (!this.uvMix) {
                setVHandler(GLES20.glGetUniformLocation(programId, "tex_v"));
                if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] _vhandle = " + getVHandler());
                }
                if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glGetUniformLocation tex_v")) {
                    SenaoMediaPlayer.LOG log9 = SenaoMediaPlayer.LOG.INSTANCE;
                    String tag9 = getTAG();
                    StringBuilder sb9 = new StringBuilder();
                    sb9.append('[');
                    sb9.append(getJid());
                    sb9.append("] Could not get uniform location for tex_v");
                    log9.e(tag9, sb9.toString());
                    unleashProgram$senaoMediaPlayer3_release();
                    return false;
                }
            }
        }
        // Both vertex shaders declare uMVPMatrix, so it is looked up in every mode.
        setUMVPMatrixLocation(GLES20.glGetUniformLocation(programId, "uMVPMatrix"));
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glGetUniformLocation uMVPMatrix")) {
            SenaoMediaPlayer.LOG log10 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag10 = getTAG();
            StringBuilder sb10 = new StringBuilder();
            sb10.append('[');
            sb10.append(getJid());
            sb10.append("] Could not get uniform location for uMVPMatrix");
            log10.e(tag10, sb10.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        GLES20.glEnableVertexAttribArray(getAPosition());
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glEnableVertexAttribArray aPosition")) {
            SenaoMediaPlayer.LOG log11 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag11 = getTAG();
            StringBuilder sb11 = new StringBuilder();
            sb11.append('[');
            sb11.append(getJid());
            sb11.append("] Could not get attribute array for aPosition");
            log11.e(tag11, sb11.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        // Three floats per vertex, 12 bytes apart, read straight from mVertices; the data stays
        // client-side, so the buffer has to stay alive while draws use this attribute.
        GLES20.glVertexAttribPointer(getAPosition(), 3, 5126, false, 12, this.mVertices);
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glVertexAttribPointer aPosition")) {
            SenaoMediaPlayer.LOG log12 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag12 = getTAG();
            StringBuilder sb12 = new StringBuilder();
            sb12.append('[');
            sb12.append(getJid());
            sb12.append("] Could not get attribute pointer for aPosition");
            log12.e(tag12, sb12.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        GLES20.glEnableVertexAttribArray(getATextureCoord());
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glEnableVertexAttribArray aTextureCoord")) {
            SenaoMediaPlayer.LOG log13 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag13 = getTAG();
            StringBuilder sb13 = new StringBuilder();
            sb13.append('[');
            sb13.append(getJid());
            sb13.append("] Could not get attribute array for aTextureCoord");
            log13.e(tag13, sb13.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        // Two floats per vertex, 8 bytes apart, from mVectors; the shaders use only the xy of
        // aTextureCoord, so the missing z and w take the GL defaults 0 and 1.
        GLES20.glVertexAttribPointer(getATextureCoord(), 2, 5126, false, 8, this.mVectors);
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glVertexAttribPointer aTextureCoord")) {
            SenaoMediaPlayer.LOG log14 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag14 = getTAG();
            StringBuilder sb14 = new StringBuilder();
            sb14.append('[');
            sb14.append(getJid());
            sb14.append("] Could not get attribute pointer for aTextureCoord");
            log14.e(tag14, sb14.toString());
            unleashProgram$senaoMediaPlayer3_release();
            return false;
        }
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] buildProgram done");
        }
        // Set only here, after every lookup and binding succeeded; unleashProgram clears it again.
        setProgramBuilt(true);
        return true;
    }

    /**
     * Returns a linked program id, or 0 when get_isOn is false, program creation fails or linking
     * fails. Shader ids are saved in the base class first, so destroyProgram can delete them even
     * when this returns 0.
     */
    private final int createProgram(String vertexSource, String fragmentSource) {
        if (!get_isOn()) {
            return 0;
        }
        if (!inited) {
            inited = true;
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG log = SenaoMediaPlayer.LOG.INSTANCE;
                String tag = getTAG();
                StringBuilder sb = new StringBuilder();
                sb.append('[');
                sb.append(getJid());
                sb.append("] GLES version: ");
                sb.append(GLES20.glGetString(7938));
                sb.append(", shader version: ");
                sb.append(GLES20.glGetString(35724));
                log.d(tag, sb.toString());
            }
        }
        // Each id is saved as soon as it is made, so a 0 from a failed compile is kept and later
        // skipped by the greater-than-zero checks in destroyProgram.
        setVertexShader(loadShader(35633, vertexSource));
        setPixelShader(loadShader(35632, fragmentSource));
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] vertexShader = " + getVertexShader());
        }
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] pixelShader = " + getPixelShader());
        }
        int program = GLES20.glCreateProgram();
        // The shaders just stored are not deleted here; they stay in their fields for
        // destroyProgram, which buildProgram calls when this returns 0.
        if (program == 0) {
            SenaoMediaPlayer.LOG log2 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag2 = getTAG();
            StringBuilder sb2 = new StringBuilder();
            sb2.append('[');
            sb2.append(getJid());
            sb2.append("] cannot create program!");
            log2.e(tag2, sb2.toString());
            return 0;
        }
        GLES20.glAttachShader(program, getVertexShader());
        SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glAttachShader");
        GLES20.glAttachShader(program, getPixelShader());
        SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glAttachShader");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, 35714, linkStatus, 0);
        // A link status of 1 means the link succeeded and the program is returned as is.
        if (linkStatus[0] == 1) {
            return program;
        }
        SenaoMediaPlayer.LOG log3 = SenaoMediaPlayer.LOG.INSTANCE;
        String tag3 = getTAG();
        StringBuilder sb3 = new StringBuilder();
        sb3.append('[');
        sb3.append(getJid());
        sb3.append("] Could not link program: ");
        log3.e(tag3, sb3.toString());
        String tag4 = getTAG();
        String glGetProgramInfoLog = GLES20.glGetProgramInfoLog(program);
        log3.e(tag4, glGetProgramInfoLog);
        // Only the program is deleted; the shaders stay in their fields and are freed later by
        // destroyProgram.
        GLES20.glDeleteProgram(program);
        return 0;
    }

    /**
     * Every id it frees is set back to 0, and each step runs only for an id above 0, so a second
     * call does nothing.
     */
    private final void destroyProgram() {
        if (getProgramId() > 0) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG log = SenaoMediaPlayer.LOG.INSTANCE;
                String tag = getTAG();
                StringBuilder sb = new StringBuilder();
                sb.append('[');
                sb.append(getJid());
                sb.append("] destroy program...");
                log.d(tag, sb.toString());
            }
            // Shaders are detached before the program is deleted and then deleted on their own
            // below, so shaders left by a failed build are freed even when no program id exists.
            if (getVertexShader() > 0) {
                GLES20.glDetachShader(getProgramId(), getVertexShader());
            }
            if (getPixelShader() > 0) {
                GLES20.glDetachShader(getProgramId(), getPixelShader());
            }
            GLES20.glDeleteProgram(getProgramId());
            setProgramId(0);
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG log2 = SenaoMediaPlayer.LOG.INSTANCE;
                String tag2 = getTAG();
                StringBuilder sb2 = new StringBuilder();
                sb2.append('[');
                sb2.append(getJid());
                sb2.append("] destroy program done");
                log2.d(tag2, sb2.toString());
            }
        }
        if (getVertexShader() > 0) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG log3 = SenaoMediaPlayer.LOG.INSTANCE;
                String tag3 = getTAG();
                StringBuilder sb3 = new StringBuilder();
                sb3.append('[');
                sb3.append(getJid());
                sb3.append("] destroy vertex shader");
                log3.d(tag3, sb3.toString());
            }
            GLES20.glDeleteShader(getVertexShader());
            setVertexShader(0);
        }
        if (getPixelShader() > 0) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG log4 = SenaoMediaPlayer.LOG.INSTANCE;
                String tag4 = getTAG();
                StringBuilder sb4 = new StringBuilder();
                sb4.append('[');
                sb4.append(getJid());
                sb4.append("] destroy fragment shader");
                log4.d(tag4, sb4.toString());
            }
            GLES20.glDeleteShader(getPixelShader());
            setPixelShader(0);
        }
    }

    /**
     * Returns a compiled shader id of the given type, or 0 when get_isOn is false, the shader
     * cannot be created or compilation fails; a shader that fails to compile is deleted after its
     * info log is written.
     */
    private final int loadShader(int shaderType, String source) {
        if (!get_isOn()) {
            return 0;
        }
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            SenaoMediaPlayer.LOG log = SenaoMediaPlayer.LOG.INSTANCE;
            String tag = getTAG();
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(getJid());
            sb.append("] cannot create shader ");
            sb.append(shaderType);
            sb.append('!');
            log.e(tag, sb.toString());
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, 35713, compileStatus, 0);
        // A compile status of 0 marks failure; the info log is fetched before deletion because it
        // is lost once the shader is gone.
        if (compileStatus[0] == 0) {
            SenaoMediaPlayer.LOG log2 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag2 = getTAG();
            StringBuilder sb2 = new StringBuilder();
            sb2.append('[');
            sb2.append(getJid());
            sb2.append("] Could not compile shader ");
            sb2.append(shaderType);
            sb2.append(':');
            log2.e(tag2, sb2.toString());
            String tag3 = getTAG();
            String glGetShaderInfoLog = GLES20.glGetShaderInfoLog(shader);
            log2.e(tag3, glGetShaderInfoLog);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG log3 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag4 = getTAG();
            StringBuilder sb3 = new StringBuilder();
            sb3.append('[');
            sb3.append(getJid());
            sb3.append("] init shader ");
            sb3.append(shaderType);
            sb3.append(" done");
            log3.d(tag4, sb3.toString());
        }
        return shader;
    }

    @Override
    public void unleashProgram$senaoMediaPlayer3_release() {
        destroyProgram();
        deinitBuffers$senaoMediaPlayer3_release();
        // reset all locations and handles to -1
        setUTextureMatrixLocation(-1);
        // Each setter takes the value just written by the one before, so -1 passes down the chain
        // from uTextureMatrix to uMVPMatrix, aTextureCoord and aPosition, and likewise from V to U
        // to Y.
        setUMVPMatrixLocation(getUTextureMatrixLocation());
        setATextureCoord(getUMVPMatrixLocation());
        setAPosition(getATextureCoord());
        setVHandler(-1);
        setUHandler(getVHandler());
        setYHandler(getUHandler());
        // After this, buildProgram must run again before the program can be drawn with.
        setProgramBuilt(false);
    }

    @Override
    public void drawExtImage$senaoMediaPlayer3_release(int[] texids, int x, int y, int width, int height, ArrayList<SenaoGLProgram.Overlay> array) {
    }

    @Override
    public boolean refreshExtImage$senaoMediaPlayer3_release() {
        return false;
    }

    @Override
    public boolean updateTextures$senaoMediaPlayer3_release(int[] texids, ByteBuffer y, ByteBuffer u, ByteBuffer v, int yWidth, int yHeight, int uvWidth, int uvHeight) {
        if (!get_isOn()) {
            return false;
        }
        // A negative Y id triggers a full rebuild: all textures in texids are destroyed and built
        // again with the uvMix layout before upload, and the new plane sizes are logged.
        if (texids[0] < 0) {
            SenaoMediaPlayer.LOG log = SenaoMediaPlayer.LOG.INSTANCE;
            String tag = getTAG();
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(getJid());
            sb.append("] buildTextures videoSizeChanged: yw=");
            sb.append(yWidth);
            sb.append(" yh=");
            sb.append(yHeight);
            sb.append(" uvw=");
            sb.append(uvWidth);
            sb.append(" uvh=");
            sb.append(uvHeight);
            log.d(tag, sb.toString());
            SenaoGLProgram.Companion.destroyTextures(getTAG(), getJid(), texids);
            if (!SenaoGLProgram.Companion.buildTextures(getTAG(), getJid(), texids, false, false, this.uvMix)) {
                return false;
            }
        }
        if (SenaoMediaPlayer.Companion.getVERBOSE$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG log2 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag2 = getTAG();
            StringBuilder sb2 = new StringBuilder();
            sb2.append('[');
            sb2.append(getJid());
            sb2.append("] update textures...");
            log2.d(tag2, sb2.toString());
        }
        // The upload reads from the buffer's current position, so each plane is rewound to 0
        // first; otherwise a buffer left at its end would be read from the wrong place.
        y.position(0);
        GLES20.glBindTexture(3553, texids[0]);
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glBindTexture Y")) {
            SenaoGLProgram.Companion.destroyTextures(getTAG(), getJid(), texids);
            return false;
        }
        // The whole Y plane is specified again each frame at yWidth by yHeight texels.
        GLES20.glTexImage2D(3553, 0, 6409, yWidth, yHeight, 0, 6409, 5121, y);
        if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glTexImage2D Y")) {
            SenaoGLProgram.Companion.destroyTextures(getTAG(), getJid(), texids);
            return false;
        }
        // The same four sampling parameters are set on each plane's texture after its upload,
        // because texture parameters belong to the bound texture object.
        GLES20.glTexParameteri(3553, 10241, 9728);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        if (texids[1] >= 0 && u != null) {
            u.position(0);
            GLES20.glBindTexture(3553, texids[1]);
            if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glBindTexture U")) {
                SenaoGLProgram.Companion.destroyTextures(getTAG(), getJid(), texids);
                return false;
            }
            // Under uvMix each U texel carries a U,V pair read by FRAGMENT_SHADER2 or
            // FRAGMENT_SHADER3, so its format differs from the single-channel planes; for 640x480
            // video with 320x240 chroma each chroma texture has 76800 texels, a quarter of the
            // 307200 in Y.
            GLES20.glTexImage2D(3553, 0, this.uvMix ? 6410 : 6409, uvWidth, uvHeight, 0, this.uvMix ? 6410 : 6409, 5121, u);
            if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glTexImage2D U")) {
                SenaoGLProgram.Companion.destroyTextures(getTAG(), getJid(), texids);
                return false;
            }
            GLES20.glTexParameteri(3553, 10241, 9728);
            GLES20.glTexParameteri(3553, 10240, 9729);
            GLES20.glTexParameteri(3553, 10242, 33071);
            GLES20.glTexParameteri(3553, 10243, 33071);
        }
        if (texids[2] >= 0 && v != null) {
            v.position(0);
            GLES20.glBindTexture(3553, texids[2]);
            if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glBindTexture V")) {
                SenaoGLProgram.Companion.destroyTextures(getTAG(), getJid(), texids);
                return false;
            }
            // The V plane takes the same single-channel path as Y, only at the chroma size uvWidth
            // by uvHeight.
            GLES20.glTexImage2D(3553, 0, 6409, uvWidth, uvHeight, 0, 6409, 5121, v);
            if (SenaoGLProgram.Companion.checkGlError(getTAG(), getJid(), "glTexImage2D V")) {
                SenaoGLProgram.Companion.destroyTextures(getTAG(), getJid(), texids);
                return false;
            }
            GLES20.glTexParameteri(3553, 10241, 9728);
            GLES20.glTexParameteri(3553, 10240, 9729);
            GLES20.glTexParameteri(3553, 10242, 33071);
            GLES20.glTexParameteri(3553, 10243, 33071);
        }
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG log3 = SenaoMediaPlayer.LOG.INSTANCE;
            String tag3 = getTAG();
            StringBuilder sb3 = new StringBuilder();
            sb3.append('[');
            sb3.append(getJid());
            sb3.append("] update textures done.");
            log3.d(tag3, sb3.toString());
        }
        return true;
    }

    @Override
    public void clear$senaoMediaPlayer3_release() {
        // The clear colour has all four components at 0, transparent black, and is set again on
        // every call.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(16384);
    }

    /**
     * Has only a private constructor and no members; the static Companion field holds its single
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
