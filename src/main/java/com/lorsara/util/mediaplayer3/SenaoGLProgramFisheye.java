/*
 * Renders fisheye video as a perspective view: the fisheye circle is texture-mapped onto the
 * inside of a sphere mesh, and a camera orbiting the sphere's centre looks inward. There is either
 * one view or four split-screen quadrants, each with its own latitude, longitude and scale held in
 * ScopeFisheye. The field of view and the per-screen projection, view and model matrices are
 * derived from that state. initParams stores the circle geometry and slice count that initBuffers
 * reads to build the mesh, and resetViewport sizes the screens and builds their matrices. Scroll
 * and zoom events pass through getScreenIndex to change one screen's state, each ending in
 * updateCamera, and the draw methods then upload an MVP matrix per screen and draw the same
 * indexed mesh.
 */
package com.lorsara.util.mediaplayer3;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class SenaoGLProgramFisheye extends SenaoGLProgram2 {
    

    /**
     * Tangent of half the default field of view; each screen's fov is 2*atan(tanbase/scale).
     * Example: not split, tanbase = tan(30°) ≈ 0.577, so scale 2 gives 2*atan(0.289) ≈ 32.2°.
     */
    private float tanbase;

    /**
     * Centre of the fisheye circle in video pixels; initBuffers turns it into texture coordinates
     * by dividing by vw and vh.
     */
    private float cx;

    private float cy;

    /**
     * Horizontal and vertical radii of the fisheye circle in video pixels, validated and defaulted
     * in initParams.
     */
    private float rx;

    private float ry;

    /**
     * Distance of the camera from the sphere centre, used as the orbit radius in updateCamera.
     */
    private float cameraRadius;

    private float sphereRadius;

    /**
     * Equals 90 minus the configured latitude limit; updateCamera keeps the view at least this far
     * plus half the fov away from the equator.
     */
    private float tropicalrange;

    /**
     * Video frame size in pixels, the divisors that normalise texture coordinates to the 0..1
     * range.
     */
    private float vw;

    private float vh;

    /**
     * Number of grid divisions along each axis of the sphere mesh; the mesh has (slices+1)²
     * vertices.
     */
    private int slices;

    /**
     * Vertical field of view in degrees for each screen, as passed to Matrix.perspectiveM; slot 0
     * serves the single view when not split.
     */
    private final float[] fovs;

    /**
     * One 16-float column-major matrix per screen, allocated in the constructor and overwritten in
     * place, never replaced.
     */
    private final float[][] modelMatrices;

    private final float[][] viewMatrices;

    private final float[][] projectMatrices;

    /**
     * Texture transform uploaded only for hardware decoding; drawTexFrame translates it in place
     * before drawing.
     */
    private final float[] transformMatrix;

    /**
     * Scratch matrices reused for every screen: pv = projection*view, then mvp = pv*model, so only
     * the last result survives a draw loop.
     */
    private final float[] pvMatrix;

    private final float[] mvpMatrix;

    /**
     * Width over height of the whole surface; each split quadrant is half of both dimensions, so
     * the same ratio serves every screen.
     */
    private float aspectRatio;

    /**
     * Scratch camera position filled by updateCamera just before setLookAtM.
     */
    private final float[] camera;

    private final ScopeFisheye scopeVr;

    private static float CAMERA_RADIUS;

    private static float DEFAULT_FOV;

    private static float DEFAULT_FOV4;

    private static float DEFAULT_LAT;

    /**
     * Degrees of rotation per pixel of drag in scroll, and the divisor that converts angles back
     * to scroll units in getScrollX/Y.
     */
    private static float DRAG_FRICTION;

    /**
     * Rotation about the z axis applied as each model matrix, negative when the camera faces up.
     */
    private static float INITIAL_PITCH_DEGREES;

    /**
     * Absolute latitude limit in degrees that updateCamera clamps to, so the camera never reaches
     * a pole.
     */
    private static float POLAR_LAT;

    /**
     * With the camera at 120 from the centre, the farthest point of an 800-radius sphere is 920
     * away, inside Z_FAR of 1000.
     */
    private static float SPHERE_RADIUS;

    /**
     * 120 slices give 121*121 = 14641 vertices, below the 32767 limit checked in initBuffers, and
     * 120*120*6 = 86400 indices.
     */
    private static int SPHERE_SLICES;

    private static int SPLIT_SCREENS;

    private static float Z_FAR;

    private static float Z_NEAR;

    public static final Companion Companion;

    static {
        Companion = new Companion();
        DRAG_FRICTION = 0.1f;
        INITIAL_PITCH_DEGREES = 90.0f;
        POLAR_LAT = 85.0f;
        SPHERE_RADIUS = 800.0f;
        SPHERE_SLICES = 120;
        SPLIT_SCREENS = 4;
        CAMERA_RADIUS = 120.0f;
        DEFAULT_FOV = 60.0f;
        DEFAULT_FOV4 = 40.0f;
        DEFAULT_LAT = 40.0f;
        Z_NEAR = 1.0f;
        Z_FAR = 1000.0f;
    }

    /**
     * The split flag only seeds the scope; every per-screen array is sized for four screens
     * whether or not split is on.
     */
    public SenaoGLProgramFisheye(boolean split) {
                    super(SenaoMediaPlayer.GLType.GLTYPE_FISHEYE, "SenaoGLProgramFisheye");
            this.fovs = new float[SPLIT_SCREENS];
            this.modelMatrices = new float[SPLIT_SCREENS][0];
            this.viewMatrices = new float[SPLIT_SCREENS][0];
            this.projectMatrices = new float[SPLIT_SCREENS][0];
            this.transformMatrix = new float[16];
            this.pvMatrix = new float[16];
            this.mvpMatrix = new float[16];
            this.camera = new float[3];
            for (int i = 0; i < SPLIT_SCREENS; i++) {
                this.viewMatrices[i] = new float[16];
                this.projectMatrices[i] = new float[16];
                this.modelMatrices[i] = new float[16];
            }
            this.scopeVr = new ScopeFisheye(split);
            setScope(this.scopeVr);
        }

    /**
     * Draws the whole sphere as GL_TRIANGLES with unsigned-short indices, using the viewport and
     * MVP set by updateFrame just before.
     */
    private void drawFrame() {
            GLES20.glDrawElements(4, getMTotalIndices(), 5123, getMIndices());
        }

    /**
     * The index is unused; the quadrant comes from the glViewport call in updateFrame(i), so each
     * screen redraws the same mesh with its own matrix.
     */
    private void drawFrame(int i) {
            GLES20.glDrawElements(4, getMTotalIndices(), 5123, getMIndices());
        }

    /**
     * Both zoom axes share one scale per screen; a point outside any screen reports 1.0.
     */
    private final float getScale(float x, float y) {
            int screenIndex = getScreenIndex(x, y);
            if (screenIndex < 0 || screenIndex >= SPLIT_SCREENS) {
                return 1.0f;
            }
            return this.scopeVr.getScale()[screenIndex];
        }

    // Maps a touch point to a split screen: 2 top-left, 3 top-right, 0 bottom-left, 1 bottom-right.
    private int getScreenIndex(float x, float y) {
            if (!this.scopeVr.getSplit()) {
                return 0;
            }
            if (x >= this.scopeVr.getW() || y >= this.scopeVr.getH() || x < 0 || y < 0) {
                return -1;
            }
            return x < this.scopeVr.getW() / 2 ? y < this.scopeVr.getH() / 2 ? 2 : 0 : y < this.scopeVr.getH() / 2 ? 3 : 1;
        }

    /**
     * Latitude and longitude are written before updateScope checks that the program is built, so
     * they carry over even when it returns false. forceUpdate rebuilds the camera even if the
     * clamped scale is unchanged.
     */
    private boolean setupScope2(int screenIndex, float lat, float lng, float scale) {
            this.scopeVr.getLat()[screenIndex] = lat;
            this.scopeVr.getLng()[screenIndex] = lng;
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] set scope[" + screenIndex + "]: " + this.scopeVr.getW() + "x" + this.scopeVr.getH() + " lat=" + this.scopeVr.getLat()[screenIndex] + " lng=" + this.scopeVr.getLng()[screenIndex] + " s=" + scale + ")");
            }
            return updateScope(screenIndex, scale, true);
        }

    /**
     * Clamps latitude into [tropicalrange + fov/2, POLAR_LAT] when facing up, or the mirrored
     * negative band otherwise. Example: tropicalrange 30 and fov 60 raise a latitude of 40 to 60.
     * If the lower bound exceeds 85, the result is 85. Longitude is then wrapped into (-180, 180];
     * for example, 270 becomes -90.
     */
    private void updateCamera(int i) {
            this.scopeVr.getLat()[i] = this.scopeVr.getFaceup() ? Math.min(POLAR_LAT, Math.max(this.tropicalrange + (this.fovs[i] / 2), this.scopeVr.getLat()[i])) : Math.max(-POLAR_LAT, Math.min(-this.tropicalrange - (this.fovs[i] / 2), this.scopeVr.getLat()[i]));
            while (this.scopeVr.getLng()[i] > 180) {
                this.scopeVr.getLng()[i] = this.scopeVr.getLng()[i] - 360;
            }
            while (this.scopeVr.getLng()[i] <= -180) {
                this.scopeVr.getLng()[i] = this.scopeVr.getLng()[i] + 360;
            }
            // Converts to Cartesian with polar angle 90 - lat and azimuth lng + 180, at distance
            // cameraRadius from the origin. Example: lat 40, lng 90 gives polar 50° and azimuth 270°,
            // placing the camera at about (0, 77.1, -91.9).
            float radians = (float) Math.toRadians(90 - this.scopeVr.getLat()[i]);
            float radians2 = (float) Math.toRadians(this.scopeVr.getLng()[i] + 180);
            this.camera[0] = (float) (((double) this.cameraRadius) * Math.sin(radians) * Math.cos(radians2));
            this.camera[1] = (float) (((double) this.cameraRadius) * Math.cos(radians));
            this.camera[2] = (float) (((double) this.cameraRadius) * Math.sin(radians) * Math.sin(radians2));
            // The camera looks at the sphere centre with +y as up, so the view matrix is rebuilt
            // entirely from lat, lng and cameraRadius.
            Matrix.setLookAtM(this.viewMatrices[i], 0, this.camera[0], this.camera[1], this.camera[2], 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        }

    /**
     * Single-view path: full-surface viewport and screen 0's matrices. The order P*V*M applies the
     * model rotation first.
     */
    private void updateFrame() {
            updateViewport(false);
            Matrix.multiplyMM(this.pvMatrix, 0, this.projectMatrices[0], 0, this.viewMatrices[0], 0);
            Matrix.multiplyMM(this.mvpMatrix, 0, this.pvMatrix, 0, this.modelMatrices[0], 0);
            if (getHwdecoding()) {
                GLES20.glUniformMatrix4fv(getUTextureMatrixLocation(), 1, false, getTransformMatrix$senaoMediaPlayer3_release(), 0);
            }
            GLES20.glUniformMatrix4fv(getUMVPMatrixLocation(), 1, false, this.mvpMatrix, 0);
        }

    /**
     * Split path for quadrant i; it must run before drawFrame(i) because the viewport and MVP
     * uniform are shared GL state.
     */
    private void updateFrame(int i) {
            updateViewport(i, false);
            Matrix.multiplyMM(this.pvMatrix, 0, this.projectMatrices[i], 0, this.viewMatrices[i], 0);
            Matrix.multiplyMM(this.mvpMatrix, 0, this.pvMatrix, 0, this.modelMatrices[i], 0);
            if (getHwdecoding()) {
                GLES20.glUniformMatrix4fv(getUTextureMatrixLocation(), 1, false, getTransformMatrix$senaoMediaPlayer3_release(), 0);
            }
            GLES20.glUniformMatrix4fv(getUMVPMatrixLocation(), 1, false, this.mvpMatrix, 0);
        }

    /**
     * Clamps scale into [MIN_SCALE, MAX_SCALE], where a value equal to the minimum also counts as
     * reaching it. It recomputes fov and projection only when the stored scale actually changes.
     * Returns true if the camera was rebuilt, and false when the program is not built, the index
     * is out of range, or nothing changed and forceUpdate is false.
     */
    private boolean updateScope(int screenIndex, float scale, boolean forceUpdate) {
            if (!isProgramBuilt()) {
                return false;
            }
            if (screenIndex >= 0 && screenIndex < SPLIT_SCREENS) {
                float oldScale = this.scopeVr.getScale()[screenIndex];
                SenaoGLProgram.Companion companion = SenaoGLProgram.Companion;
                if (scale <= companion.getMIN_SCALE()) {
                    this.scopeVr.getScale()[screenIndex] = companion.getMIN_SCALE();
                    if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] reach min scope[" + screenIndex + "]");
                    }
                } else if (scale > companion.getMAX_SCALE()) {
                    this.scopeVr.getScale()[screenIndex] = companion.getMAX_SCALE();
                } else {
                    this.scopeVr.getScale()[screenIndex] = scale;
                }
                if (oldScale != this.scopeVr.getScale()[screenIndex]) {
                    if (this.scopeVr.getSplit()) {
                        updateViewport(screenIndex, false);
                    } else {
                        updateViewport(false);
                    }
                    // Zooming narrows the fov, which also changes the latitude band that
                    // updateCamera allows next.
                    this.fovs[screenIndex] = (float) Math.toDegrees(2 * Math.atan(((double) this.tanbase) / ((double) this.scopeVr.getScale()[screenIndex])));
                    if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] update scope[" + screenIndex + "] " + oldScale + " >> " + this.scopeVr.getScale()[screenIndex] + " (" + this.fovs[screenIndex] + ")");
                    }
                    Matrix.perspectiveM(this.projectMatrices[screenIndex], 0, this.fovs[screenIndex], this.aspectRatio, Z_NEAR, Z_FAR);
                    // The identity is overwritten at once by setLookAtM inside updateCamera.
                    Matrix.setIdentityM(this.viewMatrices[screenIndex], 0);
                    updateCamera(screenIndex);
                    return true;
                } else if (forceUpdate) {
                    if (this.scopeVr.getSplit()) {
                        updateViewport(screenIndex, false);
                    } else {
                        updateViewport(false);
                    }
                    updateCamera(screenIndex);
                    return true;
                }
            }
            return false;
        }

    /**
     * Each quadrant is w/2 by h/2. Example 1280x720: screen 1 sits at (640,0) and screen 3 at
     * (640,360). Indices outside 0..3 return without touching any GL state.
     */
    private void updateViewport(int i, boolean resetScope) {
        int y;
        int x;
        int width = scopeVr.getW() / 2;
        int height = scopeVr.getH() / 2;
        switch (i) {
            case 0:
                y = 0;
                x = 0;
                break;
            case 1:
                x = scopeVr.getW() / 2;
                y = 0;
                break;
            case 2:
                y = scopeVr.getH() / 2;
                x = 0;
                break;
            case 3:
                x = scopeVr.getW() / 2;
                y = scopeVr.getH() / 2;
                break;
            default:
                return;
        }
        GLES20.glViewport(x, y, width, height);
        // Reset restores scale 1, so the default fov set here equals what 2*atan(tanbase/scale)
        // would give, keeping zoom and projection consistent.
        if (resetScope) {
            scopeVr.resetScreen(i);
            fovs[i] = scopeVr.getSplit() ? 40.0f : 60.0f;
            Matrix.perspectiveM(projectMatrices[i], 0, fovs[i], aspectRatio, Z_NEAR, Z_FAR);
            Matrix.setIdentityM(viewMatrices[i], 0);
            if (scopeVr.getFaceup()) {
                Matrix.setRotateM(modelMatrices[i], 0, -INITIAL_PITCH_DEGREES, 0.0f, 0.0f, 1.0f);
            } else {
                Matrix.setRotateM(modelMatrices[i], 0, INITIAL_PITCH_DEGREES, 0.0f, 0.0f, 1.0f);
            }
        }
    }

    /**
     * Full-surface counterpart for the single view; with reset it restores only screen 0's state
     * and matrices.
     */
    private void updateViewport(boolean resetScope) {
            GLES20.glViewport(0, 0, this.scopeVr.getW(), this.scopeVr.getH());
            if (resetScope) {
                this.fovs[0] = this.scopeVr.getSplit() ? DEFAULT_FOV4 : DEFAULT_FOV;
                Matrix.perspectiveM(this.projectMatrices[0], 0, this.fovs[0], this.aspectRatio, Z_NEAR, Z_FAR);
                Matrix.setIdentityM(this.viewMatrices[0], 0);
                this.scopeVr.resetScreen(0);
                if (this.scopeVr.getFaceup()) {
                    Matrix.setRotateM(this.modelMatrices[0], 0, -INITIAL_PITCH_DEGREES, 0.0f, 0.0f, 1.0f);
                } else {
                    Matrix.setRotateM(this.modelMatrices[0], 0, INITIAL_PITCH_DEGREES, 0.0f, 0.0f, 1.0f);
                }
            }
        }

    @Override
    public ScopeFisheye cloneScope$senaoMediaPlayer3_release() {
            return new ScopeFisheye(this.scopeVr, getMTotalIndices(), getMIndices(), getMVertices(), getMVectors());
        }

    @Override
    public void deinitBuffers$senaoMediaPlayer3_release() {
            setMTotalIndices(0);
            if (getMVertices() != null) {
                if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy vertex buffer");
                }
                setMVertices(null);
            }
            if (getMVectors() != null) {
                if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy vector buffer");
                }
                setMVectors(null);
            }
            if (getMIndices() != null) {
                if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy index buffer");
                }
                setMIndices(null);
            }
            for (int i = 0; i < SPLIT_SCREENS; i++) {
                for (int j = 0; j <= 15; j++) {
                    this.viewMatrices[i][j] = 0.0f;
                    this.projectMatrices[i][j] = 0.0f;
                    this.modelMatrices[i][j] = 0.0f;
                }
            }
        }

    @Override
    public boolean drawTexFrame$senaoMediaPlayer3_release(int[] texids) {
            clear$senaoMediaPlayer3_release();
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(36197, texids[0]);
            Matrix.translateM(getTransformMatrix$senaoMediaPlayer3_release(), 0, 0.0f, 1.0f, 0.0f);
            if (!this.scopeVr.getSplit()) {
                updateFrame();
                drawFrame();
            } else {
                for (int i = 0; i < SPLIT_SCREENS; i++) {
                    updateFrame(i);
                    drawFrame(i);
                }
            }
            return true;
        }

    @Override
    public boolean drawTexImage$senaoMediaPlayer3_release(int[] texids) {
            clear$senaoMediaPlayer3_release();
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(3553, texids[0]);
            GLES20.glUniform1i(getYHandler(), 0);
            GLES20.glActiveTexture(33985);
            GLES20.glBindTexture(3553, texids[1]);
            GLES20.glUniform1i(getUHandler(), 1);
            GLES20.glActiveTexture(33986);
            GLES20.glBindTexture(3553, texids[2]);
            GLES20.glUniform1i(getVHandler(), 2);
            if (!this.scopeVr.getSplit()) {
                updateFrame();
                drawFrame();
            } else {
                for (int i = 0; i < SPLIT_SCREENS; i++) {
                    updateFrame(i);
                    drawFrame(i);
                }
            }
            return true;
        }

    @Override
    public float getScaleX$senaoMediaPlayer3_release(float x, float y) {
            return getScale(x, y);
        }

    @Override
    public float getScaleY$senaoMediaPlayer3_release(float x, float y) {
            return getScale(x, y);
        }

    /**
     * Reports the current position in scroll units, the reverse of scroll's 0.1 factor: the left
     * edge of the view, lng - fov/2, wrapped once. Example: lng 90 and fov 60 give 60/0.1 = 600.
     */
    @Override
    public float getScrollX$senaoMediaPlayer3_release(float x, float y) {
            int screenIndex = getScreenIndex(x, y);
            if (screenIndex >= 0 && screenIndex < SPLIT_SCREENS) {
                float lng = this.scopeVr.getLng()[screenIndex] - (this.fovs[screenIndex] / 2);
                return (lng <= -180 ? lng + 360 : lng) / DRAG_FRICTION;
            }
            return 0.0f;
        }

    /**
     * Facing up, the value is the distance from the top of the view to the pole: lat 40 and fov 60
     * give (50 - 30)/0.1 = 200. Facing down, it is tropicalrange minus the latitude, scaled the
     * same way.
     */
    @Override
    public float getScrollY$senaoMediaPlayer3_release(float x, float y) {
            int screenIndex = getScreenIndex(x, y);
            if (screenIndex >= 0 && screenIndex < SPLIT_SCREENS) {
                float from;
                float to;
                if (this.scopeVr.getFaceup()) {
                    from = 90.0f - this.scopeVr.getLat()[screenIndex];
                    to = this.fovs[screenIndex] / 2;
                } else {
                    from = this.tropicalrange;
                    to = this.scopeVr.getLat()[screenIndex];
                }
                return (from - to) / DRAG_FRICTION;
            }
            return 0.0f;
        }

    @Override
    public float[] getTransformMatrix$senaoMediaPlayer3_release() {
            return this.transformMatrix;
        }

    @Override
    public void initBuffers$senaoMediaPlayer3_release(SenaoMediaPlayer.GLBuffers buffers) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] init buffers: " + this.vw + "x" + this.vh + " R=(" + this.rx + "," + this.ry + ") at (" + this.cx + "," + this.cy + ")");
            }
            int rowSize = this.slices + 1;
            int vertexCount = rowSize * rowSize;
            // Indices are stored as Java shorts, so every vertex index must stay below 32768 to
            // avoid wrapping negative.
            if (vertexCount > 32767) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("nSlices ");
                stringBuilder.append(this.slices);
                stringBuilder.append(" too big for vertex");
                throw new RuntimeException(stringBuilder.toString());
            }
            // Direct native-order buffers, as GL requires: 3 floats per vertex position, 2 per
            // texture coordinate, and one 2-byte short per index.
            setMVertices(ByteBuffer.allocateDirect(3 * vertexCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
            setMVectors(ByteBuffer.allocateDirect((vertexCount * 2) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
            setMTotalIndices(((this.slices * 6) * this.slices) * 1);
            setMIndices(ByteBuffer.allocateDirect(getMTotalIndices() * 2).order(ByteOrder.nativeOrder()).asShortBuffer());
            // Reuse the mesh of a previous program when it has the same size.
            if (buffers != null && getMTotalIndices() == buffers.getIndexnumber()) {
                if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] copy buffers: " + getMTotalIndices());
                }
                // Source positions are reset because put copies from the current position to the
                // limit; the destination positions are reset afterwards because put leaves them at
                // the end.
                buffers.getIndices().position(0);
                buffers.getVectors().position(0);
                buffers.getVertices().position(0);
                getMIndices().put(buffers.getIndices());
                getMVertices().put(buffers.getVertices());
                getMVectors().put(buffers.getVectors());
                getMVertices().position(0);
                getMVectors().position(0);
                getMIndices().position(0);
                return;
            }
            // Sphere vertices and their texture coordinates inside the fisheye circle, row by row.
            float centerX = this.cx;
            float centerY = this.cy;
            int vertexRowLength = 3 * rowSize;
            float[] vertexRow = new float[vertexRowLength];
            int vectorRowLength = rowSize * 2;
            float[] vectorRow = new float[vectorRowLength];
            // Both angles run from 0 to π, so the mesh covers the half-sphere with x ≥ 0: row
            // angle θ from the z axis and column angle φ within the row.
            float step = ((float) 3.141592653589793d) / ((float) this.slices);
            for (int row = 0; row < rowSize; row++) {
                float rowAngle = step * ((float) row);
                float sin = (float) Math.sin((double) rowAngle);
                float cos = (float) Math.cos((double) rowAngle);
                for (int col = 0; col < rowSize; col++) {
                    int vertexIndex = col * 3;
                    // Each texture coordinate is written to the mirrored column, so vertex column
                    // k receives the coordinate computed for column slices - k, flipping the image
                    // horizontally.
                    int vectorIndex = ((rowSize - col) - 1) * 2;
                    float colAngle = step * ((float) col);
                    float sin2 = ((float) Math.sin((double) colAngle)) * sin;
                    float cos2 = ((float) Math.cos((double) colAngle)) * sin;
                    float radius = this.sphereRadius;
                    vertexRow[vertexIndex + 0] = sin2 * radius;
                    vertexRow[vertexIndex + 1] = radius * cos2;
                    vertexRow[vertexIndex + 2] = radius * cos;
                    // The fisheye is sampled at the vertex's y and z components scaled by the
                    // circle radii. At row 0, sinθ = 0, so every column maps to the single point
                    // (cx/vw, (ry - cy)/vh).
                    vectorRow[vectorIndex + 0] = (centerX - (this.rx * cos2)) / this.vw;
                    vectorRow[vectorIndex + 1] = ((this.ry * cos) - centerY) / this.vh;
                }
                getMVertices().put(vertexRow, 0, vertexRowLength);
                getMVectors().put(vectorRow, 0, vectorRowLength);
            }
            // Two triangles per grid cell.
            short[] indices = new short[getMTotalIndices()];
            int index = 0;
            for (int row = 0; row < this.slices; row++) {
                int nextRow = row + 1;
                for (int col = 0; col < this.slices; col++) {
                    int nextCol = col + 1;
                    if (index >= getMTotalIndices()) {
                        if (SenaoMediaPlayer.Companion.getVERBOSE$senaoMediaPlayer3_release()) {
                            SenaoMediaPlayer.LOG.INSTANCE.e(getTAG(), "[" + getJid() + "] put index buffer size overflow!");
                        }
                        break;
                    }
                    short first = (short) ((row * rowSize) + col);
                    indices[index++] = first;
                    indices[index++] = (short) ((nextRow * rowSize) + col);
                    short third = (short) ((nextRow * rowSize) + nextCol);
                    indices[index++] = third;
                    indices[index++] = first;
                    indices[index++] = third;
                    indices[index++] = (short) ((row * rowSize) + nextCol);
                }
            }
            getMIndices().put(indices, 0, getMTotalIndices());
            getMVertices().position(0);
            getMVectors().position(0);
            getMIndices().position(0);
        }

    @Override
    public boolean initParams$senaoMediaPlayer3_release(SenaoMediaPlayer.GLParams params) {
            if (params == null) {
                return false;
            }
            if (!(params.getParams() == null || params.getVw() == 0 || params.getVh() == 0)) {
                this.sphereRadius = SPHERE_RADIUS;
                this.cameraRadius = CAMERA_RADIUS;
                this.tanbase = (float) Math.tan(Math.toRadians((double) ((this.scopeVr.getSplit() ? DEFAULT_FOV4 : DEFAULT_FOV) / 2.0f)));
                this.slices = SPHERE_SLICES;
                this.vw = (float) params.getVw();
                this.vh = (float) params.getVh();
                // The aspect ratio comes from the params' surface size here; resetViewport
                // replaces it with the actual viewport size.
                this.aspectRatio = ((float) params.getW()) / ((float) params.getH());
                // A zero value, a radius over half the frame, or a circle past the right or bottom
                // edge is replaced by a centred ellipse filling the frame; 1920x1080 gives centre
                // (960,540) and radii (960,540). The corrected values are written back into
                // params.
                if (params.getParams().getRx() == 0.0f
                        || params.getParams().getRy() == 0.0f
                        || params.getParams().getCx() == 0.0f
                        || params.getParams().getCy() == 0.0f
                        || params.getParams().getRx() > params.getVw() / 2
                        || params.getParams().getRy() > params.getVh() / 2
                        || params.getParams().getRx() + params.getParams().getCx() > params.getVw()
                        || params.getParams().getRy() + params.getParams().getCy() > params.getVh()) {
                    SenaoMediaPlayer.LOG.INSTANCE.e(getTAG(), "illegal params, set default ones...");
                    params.getParams().setCx(params.getVw() / 2);
                    params.getParams().setCy(params.getVh() / 2);
                    params.getParams().setRx(params.getVw() / 2);
                    params.getParams().setRy(params.getVh() / 2);
                }
                this.rx = params.getParams().getRx();
                this.ry = params.getParams().getRy();
                this.cx = params.getParams().getCx();
                this.cy = params.getParams().getCy();
                // Example: a latitude limit of 60 gives tropicalrange 30, so facing up the view's
                // lower edge stays at least 30° above the equator.
                this.tropicalrange = 90.0f - params.getParams().getLatlimit();
                this.scopeVr.setFaceup(params.getParams().getUp());
                SenaoMediaPlayer.LOG.INSTANCE.i(getTAG(), "set params: R=(" + this.rx + "," + this.ry + "), at (" + this.cx + "," + this.cy + ") tropical: " + this.tropicalrange + ", " + this.vw + "x" + this.vh);
                return true;
            }
            return false;
        }

    public final boolean isSplitted() {
            return this.scopeVr.getSplit();
        }

    @Override
    public void reset$senaoMediaPlayer3_release() {
            this.scopeVr.setH(0);
            this.scopeVr.setW(this.scopeVr.getH());
            this.scopeVr.resetScreens();
        }

    @Override
    public void resetViewport$senaoMediaPlayer3_release(int width, int height) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] reset view port " + width + "x" + height);
            }
            this.scopeVr.setW(width);
            this.scopeVr.setH(height);
            this.aspectRatio = ((float) width) / ((float) height);
            for (int i = 0; i < SPLIT_SCREENS; i++) {
                this.scopeVr.resetScreen(i);
                updateViewport(i, true);
                updateCamera(i);
            }
        }

    @Override
    public boolean scroll$senaoMediaPlayer3_release(float x, float y, float dx, float dy) {
            if (!isProgramBuilt()) {
                return false;
            }
            int screenIndex = getScreenIndex(x, y);
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] scroll[" + screenIndex + "] (" + x + "," + y + ") by (" + dx + ", " + dy + ")");
            }
            if (screenIndex < 0) {
                return false;
            }
            boolean hasSize = getScope().getW() != 0 && getScope().getH() != 0;
            if (!hasSize) {
                return false;
            }
            float[] lng = this.scopeVr.getLng();
            lng[screenIndex] = lng[screenIndex] + (DRAG_FRICTION * (-dx));
            float[] lat = this.scopeVr.getLat();
            lat[screenIndex] = lat[screenIndex] + (DRAG_FRICTION * (-dy));
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] scroll[" + screenIndex + "] " + (this.scopeVr.getSplit() ? "splited " : "") + "(" + dx + ", " + dy + ") => lat=" + this.scopeVr.getLat()[screenIndex] + " lng=" + this.scopeVr.getLng()[screenIndex]);
            }
            if (this.scopeVr.getSplit()) {
                updateViewport(screenIndex, false);
            } else {
                updateViewport(false);
            }
            updateCamera(screenIndex);
            return true;
        }

    /**
     * The parameter changed is the requested split state. Size, flag and tanbase are stored even
     * when the program is not built, in which case it returns false and builds no matrices.
     */
    public final boolean setSplitMode(boolean changed, int w, int h) {
            if (this.scopeVr.getSplit() == changed) {
                return true;
            }
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] set split mode " + (changed ? "on" : "off") + ", " + w + "x" + h);
            }
            this.scopeVr.setSplit(changed);
            this.scopeVr.setW(w);
            this.scopeVr.setH(h);
            this.tanbase = (float) Math.tan(Math.toRadians((double) ((this.scopeVr.getSplit() ? DEFAULT_FOV4 : DEFAULT_FOV) / 2.0f)));
            if (!isProgramBuilt()) {
                return false;
            }
            if (changed) {
                for (int i = 0; i < SPLIT_SCREENS; i++) {
                    // updateViewport with reset sets scale to 1, so the fov computed next is the
                    // split default of 40°.
                    updateViewport(i, true);
                    this.fovs[i] = (float) Math.toDegrees(2 * Math.atan(((double) this.tanbase) / ((double) this.scopeVr.getScale()[i])));
                    Matrix.perspectiveM(this.projectMatrices[i], 0, this.fovs[i], this.aspectRatio, Z_NEAR, Z_FAR);
                    Matrix.setIdentityM(this.viewMatrices[i], 0);
                    updateCamera(i);
                }
                return true;
            }
            updateViewport(true);
            this.fovs[0] = (float) Math.toDegrees(2 * Math.atan(((double) this.tanbase) / ((double) this.scopeVr.getScale()[0])));
            Matrix.perspectiveM(this.projectMatrices[0], 0, this.fovs[0], this.aspectRatio, Z_NEAR, Z_FAR);
            Matrix.setIdentityM(this.viewMatrices[0], 0);
            updateCamera(0);
            return true;
        }

    @Override
    public void setupScope$senaoMediaPlayer3_release(SenaoGLProgram.Scope old) {
            ScopeFisheye fisheye;
            // A scope of another program type only passes on its size.
            try {
                fisheye = (ScopeFisheye) old;
            } catch (ClassCastException e) {
                // This fallback is always split, never facing up, and at default angles.
                fisheye = new ScopeFisheye(true, false, old.getW(), old.getH());
            }
            if (fisheye.getW() != 0 && fisheye.getH() != 0) {
                if (this.scopeVr.getW() == 0) {
                    getScope().setW(fisheye.getW());
                }
                if (this.scopeVr.getH() == 0) {
                    this.scopeVr.setH(fisheye.getH());
                }
                for (int i = 0; i < SPLIT_SCREENS; i++) {
                    setupScope2(i, fisheye.getLat()[i], fisheye.getLng()[i], fisheye.getScale()[i]);
                }
            }
        }

    @Override
    public boolean setupScope$senaoMediaPlayer3_release(float x, float y, float scaleX, float scaleY) {
            if (scaleX != 1.0f || x != 0.0f || y != 0.0f) {
                if (x == 0.0f && y == 0.0f) {
                    for (int i = 0; i < SPLIT_SCREENS; i++) {
                        updateScope(i, scaleX, false);
                        if (!this.scopeVr.getSplit()) {
                            return true;
                        }
                    }
                    return true;
                }
                return updateScope$senaoMediaPlayer3_release(x, y, scaleX, scaleY);
            }
            // Unit scale at the origin puts every screen back to its default view.
            if (!this.scopeVr.getSplit()) {
                float oldScale = this.scopeVr.getScale()[0];
                // resetScreen sets scale to 1, so the old scale is put back to let updateScope see
                // a change and recompute the fov and projection for scale 1. Without that, the
                // projection would keep the zoomed fov.
                this.scopeVr.resetScreen(0);
                if (oldScale != 1.0f) {
                    this.scopeVr.getScale()[0] = oldScale;
                    updateScope(0, 1.0f, false);
                } else {
                    updateViewport(false);
                    updateCamera(0);
                }
            } else {
                for (int i = 0; i < SPLIT_SCREENS; i++) {
                    float oldScale = this.scopeVr.getScale()[i];
                    this.scopeVr.resetScreen(i);
                    if (oldScale != 1.0f) {
                        this.scopeVr.getScale()[i] = oldScale;
                        updateScope(i, 1.0f, false);
                    } else {
                        if (this.scopeVr.getSplit()) {
                            updateViewport(i, false);
                        } else {
                            updateViewport(false);
                        }
                        updateCamera(i);
                    }
                }
            }
            return true;
        }

    @Override
    public boolean updateScope$senaoMediaPlayer3_release(float x, float y, float scaleX, float scaleY) {
            int screenIndex = getScreenIndex(x, y);
            return screenIndex >= 0 ? updateScope(screenIndex, scaleX, false) : false;
        }
    public static final class Companion {
        private Companion() {
        }
    }
    /**
     * Per-screen view state: latitude, longitude and scale in four-entry arrays, plus faceup and
     * split flags. The getters return the arrays themselves, so the program's writes change this
     * scope directly. Any array passed to a setter needs at least four entries, since every loop
     * indexes 0..3.
     */
    public static final class ScopeFisheye extends SenaoGLProgram.Scope {
        
        private float[] scale;
   
        private float[] lat;

        private float[] lng;
        private boolean faceup;

        private boolean split;

        /**
         * Copies the angles and scale element by element, so later changes to old1's arrays do not
         * reach this copy. indexnumber 0 leaves the buffers unset.
         */
        public ScopeFisheye(ScopeFisheye old1, int indexnumber, ShortBuffer indices, FloatBuffer vertices, FloatBuffer vectors) {
            super(old1);
            this.faceup = old1.faceup;
            this.split = old1.split;
            this.scale = new float[SPLIT_SCREENS];
            this.lat = new float[SPLIT_SCREENS];
            this.lng = new float[SPLIT_SCREENS];
            setBuffers(indexnumber == 0 ? null : new SenaoMediaPlayer.GLBuffers(indexnumber, indices, vertices, vectors));
            for (int i = 0; i < SPLIT_SCREENS; i++) {
                this.lat[i] = old1.lat[i];
                this.lng[i] = old1.lng[i];
                this.scale[i] = old1.scale[i];
            }
        }

        /**
         * Starts facing down at the default screens, with no size set.
         */
        public ScopeFisheye(boolean split) {
            this.split = split;
            this.faceup = false;
            this.scale = new float[SPLIT_SCREENS];
            this.lat = new float[SPLIT_SCREENS];
            this.lng = new float[SPLIT_SCREENS];
            resetScreens();
        }

        public ScopeFisheye(boolean split, boolean up, int w, int h) {
            super(w, h);
            this.split = split;
            this.faceup = up;
            this.scale = new float[SPLIT_SCREENS];
            this.lat = new float[SPLIT_SCREENS];
            this.lng = new float[SPLIT_SCREENS];
            resetScreens();
        }

        @Override
        public String getClassString() {
            return "ScopeFish2Persp";
        }

        public final boolean getFaceup() {
            return this.faceup;
        }

        public final float[] getLat() {
            return this.lat;
        }

        public final float[] getLng() {
            return this.lng;
        }

        public final float[] getScale() {
            return this.scale;
        }

        public final boolean getSplit() {
            return this.split;
        }

        /**
         * Screens 0 to 3 start at longitudes 90, 180, 270 and 0, a quarter turn apart, so the
         * split quadrants together cover the full circle. Latitude starts at ±40 to match faceup,
         * and scale at 1.
         */
        public final void resetScreen(int i) {
            this.lat[i] = this.faceup ? DEFAULT_LAT : -DEFAULT_LAT;
            this.lng[i] = (((i + 1) * 90) % 360);
            this.scale[i] = 1.0f;
        }

        public final void resetScreens() {
            for (int i = 0; i < SPLIT_SCREENS; i++) {
                resetScreen(i);
            }
        }

        public final void setFaceup(boolean faceup) {
            this.faceup = faceup;
        }

        public final void setLat(float[] lat) {
            this.lat = lat;
        }

        public final void setLng(float[] lng) {
            this.lng = lng;
        }

        public final void setScale(float[] scale) {
            this.scale = scale;
        }

        public final void setSplit(boolean split) {
            this.split = split;
        }
    }
}
