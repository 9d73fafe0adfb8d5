/*
 * Renders equirectangular video on the inside of a sphere, seen from a camera that circles the
 * origin. Dragging changes the view's latitude and longitude, and the zoom scale narrows the field
 * of view. initBuffers builds or copies the sphere's vertex, texture-coordinate and index buffers,
 * and resetViewport sets up the projection, view and model matrices. The draw methods multiply
 * those matrices into one MVP matrix on each frame. ScopeGlobal holds lat, lng, scale and size;
 * scroll, setupScope and updateScope change it and then rebuild the view matrix through
 * updateCamera. initParams sets the slice counts, radii and tanbase that initBuffers, updateCamera
 * and updateScope read, so it has to run before them.
 */
package com.lorsara.util.mediaplayer3;

import android.opengl.GLES20;
import android.opengl.Matrix;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class SenaoGLProgramGlobal extends SenaoGLProgram2 {
    /**
     * resetViewport turns this 90 degrees about X. That moves the sphere's poles, which
     * initBuffers puts on the Z axis, onto the Y axis, which is the camera's up direction.
     */
    private final float[] modelMatrix;
    private final float[] viewMatrix;
    private final float[] projectMatrix;
    /**
     * Texture-coordinate matrix that drawTexFrame uploads as the texture matrix uniform.
     */
    private final float[] transformMatrix;
    /**
     * Scratch product of projection and view, recomputed on every draw before the model matrix is
     * applied.
     */
    private final float[] pvMatrix;
    private final float[] mvpMatrix;
    private float sphereRadius;
    /**
     * Distance of the eye from the origin. At 120 against a sphere radius of 800, the eye stays
     * inside the sphere.
     */
    private float cameraRadius;
    private float aspectRatio;
    /**
     * Vertical field of view in degrees, as passed to perspectiveM. updateScope narrows it as the
     * scale grows.
     */
    private float fov;
    /**
     * Grid size of the sphere: slicesX columns around it and slicesY rows from pole to pole,
     * giving (slicesX+1)*(slicesY+1) vertices.
     */
    private int slicesX;
    private int slicesY;
    /**
     * tan(DEFAULT_FOV/2), about 0.577 for 60 degrees. updateScope divides it by the scale to get
     * the zoomed field of view.
     */
    private float tanbase;
    private final float[] camera;
    /**
     * The constructor registers this object as the base scope through setScope, and all view state
     * lives in it.
     */
    private final ScopeGlobal scopeVr;
    public static final Companion Companion;
    private static float SPHERE_RADIUS = 800.0f;
    private static float CAMERA_RADIUS = 120.0f;
    /**
     * Latitude is clamped to ±85 degrees so the eye never reaches the Y axis, where the view
     * direction would be parallel to setLookAtM's up vector.
     */
    private static float POLAR_CAMERA_GAP = 5.0f;
    private static float DEFAULT_FOV = 60.0f;
    private static float Z_NEAR = 1.0f;
    private static float Z_FAR = 1000.0f;
    /**
     * Scroll units per degree: scroll subtracts scroll*0.1 degrees, so 10 units move the view 1
     * degree, and the getScroll methods divide by it to go back.
     */
    private static float DRAG_FRICTION = 0.1f;
    /**
     * With 240×120 slices, the sphere has 241×121 = 29161 vertices and 240*120*6 = 172800 indices.
     */
    private static int X_SLICES = 240;
    private static int Y_SLICES = 120;
    private static float INITIAL_PITCH_DEGREES = 90.0f;

    @Override
    public ScopeGlobal cloneScope$senaoMediaPlayer3_release() {
        // Packs the current view and the current buffer references into a new scope. With zero
        // indices, the ScopeGlobal constructor attaches no GLBuffers, and a buffer set whose index
        // count matches can be copied by initBuffers instead of rebuilt.
        return new ScopeGlobal(this.scopeVr, getMTotalIndices(), getMIndices(), getMVertices(), getMVectors());
    }

    @Override
    public void deinitBuffers$senaoMediaPlayer3_release() {
        // Only drops the buffer references. Setting the index count to 0 makes the draw calls draw
        // nothing and makes cloneScope attach no buffers.
        if(getMVertices() != null) {
            if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy vertex buffer");
            }

            setMVertices(null);
        }

        if(getMVectors() != null) {
            if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy vector buffer");
            }

            setMVectors(null);
        }

        if(getMIndices() != null) {
            setMIndices(null);
        }

        setMTotalIndices(0);
    }

    @Override
    public boolean drawTexFrame$senaoMediaPlayer3_release(int[] texids) {
        Intrinsics.checkParameterIsNotNull(texids, "texids");
        clear$senaoMediaPlayer3_release();
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(36197, texids[0]);
        // Adds a +1 Y translation to the texture matrix. The v coordinates from initBuffers run
        // from 0 to -1, and this lifts them into 0 to 1.
        Matrix.translateM(getTransformMatrix$senaoMediaPlayer3_release(), 0, 0.0F, 1.0F, 0.0F);
        // The order P×V×M matters: multiplyMM uses column-major matrices, so a vertex is rotated
        // by the model matrix first, then by the camera view, then projected.
        Matrix.multiplyMM(this.pvMatrix, 0, this.projectMatrix, 0, this.viewMatrix, 0);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.pvMatrix, 0, this.modelMatrix, 0);
        GLES20.glUniformMatrix4fv(getUTextureMatrixLocation(), 1, false, getTransformMatrix$senaoMediaPlayer3_release(), 0);
        GLES20.glUniformMatrix4fv(getUMVPMatrixLocation(), 1, false, this.mvpMatrix, 0);
        // Draws GL_TRIANGLES (4) from the short index buffer (GL_UNSIGNED_SHORT, 5123), using the
        // count set by initBuffers.
        GLES20.glDrawElements(4, getMTotalIndices(), 5123, getMIndices());
        return true;
    }

    @Override
    public boolean drawTexImage$senaoMediaPlayer3_release(int[] texids) {
        Intrinsics.checkParameterIsNotNull(texids, "texids");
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
        Matrix.multiplyMM(this.pvMatrix, 0, this.projectMatrix, 0, this.viewMatrix, 0);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.pvMatrix, 0, this.modelMatrix, 0);
        GLES20.glUniformMatrix4fv(getUMVPMatrixLocation(), 1, false, this.mvpMatrix, 0);
        GLES20.glDrawElements(4, getMTotalIndices(), 5123, getMIndices());
        return true;
    }

    @Override
    public float getScaleX$senaoMediaPlayer3_release(float x, float y) {
        // One zoom value serves both axes, and the touch point is not used.
        return this.scopeVr.getScale();
    }

    @Override
    public float getScaleY$senaoMediaPlayer3_release(float x, float y) {
        return this.scopeVr.getScale();
    }

    @Override
    public float getScrollX$senaoMediaPlayer3_release(float x, float y) {
        // Reverses scroll's longitude update from the left edge of the view. For example, with lng
        // 0 and fov 60, the edge is -30 degrees, giving -300 scroll units. An edge at or below
        // -180 is wrapped up by 360.
        float mlng = this.scopeVr.getLng() - this.fov / (float)2;
        if(mlng <= (float)-180) {
            mlng += (float)360;
        }

        return mlng / DRAG_FRICTION;
    }

    @Override
    public float getScrollY$senaoMediaPlayer3_release(float x, float y) {
        // Measures latitude down from the north pole to the top edge of the view. For example,
        // with lat 0 and fov 60, this gives (90-0-30)/0.1 = 600.
        return ((float)90 - this.scopeVr.getLat() - this.fov / (float)2) / DRAG_FRICTION;
    }

    @Override
    public float[] getTransformMatrix$senaoMediaPlayer3_release() {
        return this.transformMatrix;
    }

    @Override
    public void initBuffers$senaoMediaPlayer3_release(SenaoMediaPlayer.GLBuffers buffers) {
        int i;
        if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] init buffers");
        }

        // One vertex per grid corner, so a row holds slicesX+1 vertices. The check below bounds
        // the vertex count, because indices are stored as shorts.
        int vcount = (this.slicesX + 1) * (this.slicesY + 1);
        if(vcount > '翿') {
            throw new RuntimeException("nSlices " + this.slicesX + 'x' + this.slicesY + " too big for vertex");
        } else {
            // Sizes in bytes: 3 floats of position and 2 floats of texture coordinate per vertex,
            // 4 bytes each, plus 6 shorts per quad for two triangles.
            setMVertices(ByteBuffer.allocateDirect(4 * (vcount * 3)).order(ByteOrder.nativeOrder()).asFloatBuffer());
            setMVectors(ByteBuffer.allocateDirect(4 * (vcount * 2)).order(ByteOrder.nativeOrder()).asFloatBuffer());
            setMTotalIndices(this.slicesX * this.slicesY * 6);
            setMIndices(ByteBuffer.allocateDirect(2 * getMTotalIndices()).order(ByteOrder.nativeOrder()).asShortBuffer());
            // A buffer set from an earlier scope with the same index count is copied instead of
            // recomputing the sphere. Each source is rewound first because put(buffer) copies from
            // the source position to its limit.
            if(buffers != null && getMTotalIndices() == buffers.getIndexnumber()) {
                if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] copy buffers: " + getMTotalIndices());
                }

                ShortBuffer sourceIndices = buffers.getIndices();
                if(sourceIndices == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else {
                    ((Buffer)sourceIndices).position(0);
                    FloatBuffer sourceVectors = buffers.getVectors();
                    if(sourceVectors == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    } else {
                        ((Buffer)sourceVectors).position(0);
                        FloatBuffer sourceVertices = buffers.getVertices();
                        if(sourceVertices == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        } else {
                            ((Buffer)sourceVertices).position(0);
                            ShortBuffer targetIndices = this.getMIndices();
                            if(targetIndices == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            } else {
                                targetIndices.put(buffers.getIndices());
                                FloatBuffer targetVertices = this.getMVertices();
                                if(targetVertices == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                } else {
                                    targetVertices.put(buffers.getVertices());
                                    FloatBuffer targetVectors = this.getMVectors();
                                    if(targetVectors == null) {
                                        Intrinsics.throwNpe();
                                        throw null;
                                    } else {
                                        targetVectors.put(buffers.getVectors());
                                        // put advanced the targets to their ends, so they are
                                        // rewound before the draw calls read them.
                                        FloatBuffer vertexBuffer = this.getMVertices();
                                        if(vertexBuffer == null) {
                                            Intrinsics.throwNpe();
                                            throw null;
                                        } else {
                                            ((Buffer)vertexBuffer).position(0);
                                            FloatBuffer vectorBuffer = this.getMVectors();
                                            if(vectorBuffer == null) {
                                                Intrinsics.throwNpe();
                                                throw null;
                                            } else {
                                                ((Buffer)vectorBuffer).position(0);
                                                ShortBuffer indexBuffer = this.getMIndices();
                                                if(indexBuffer == null) {
                                                    Intrinsics.throwNpe();
                                                    throw null;
                                                } else {
                                                    ((Buffer)indexBuffer).position(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Holds one row of the sphere at a time, which is appended to the direct buffers
                // after each stack.
                float[] vertices = new float[(this.slicesX + 1) * 3];
                float[] vectors = new float[(this.slicesX + 1) * 2];
                // Polar angle steps of π/slicesY cover pole to pole. Azimuth steps of 2π/slicesX
                // cover -π to π, so columns 0 and slicesX share a position but get different u
                // values, and the texture wraps without blending across the seam.
                double ratioy = 3.141592653589793 / (double)this.slicesY;
                double ratiox = 6.283185307179586 / (double)this.slicesX;

                int _x;
                int stack;
                double stacksAngle;
                float sinStacksAngle;
                float cosStacksAngle;
                // One row of sphere vertices and texture coordinates per stack, pole to pole
                for(stack = 0; stack <= this.slicesY; ++stack) {
                    stacksAngle = stack * ratioy;
                    sinStacksAngle = (float)Math.sin(stacksAngle);
                    cosStacksAngle = (float)Math.cos(stacksAngle);

                    for(_x = 0; _x <= this.slicesX; ++_x) {
                        int slicesAngle = _x * 3;
                        // Texture coordinates go in mirrored slots, so vertex j gets u = 1 -
                        // j/slicesX. With 240 slices, vertex 0 gets u=1 and vertex 240 gets u=0.
                        int vectorx = (this.slicesX - _x) * 2;
                        double slicesAngle1 = (double)_x * ratiox + -3.141592653589793;
                        float sinSlicesAngle = (float)Math.sin(slicesAngle1);
                        float cosSlicesAngle = (float)Math.cos(slicesAngle1);
                        // Spherical to Cartesian with the pole on Z: stack 0 lies at z = +radius
                        // and the last stack at z = -radius.
                        vertices[slicesAngle + 0] = this.sphereRadius * sinStacksAngle * sinSlicesAngle;
                        vertices[slicesAngle + 1] = this.sphereRadius * sinStacksAngle * cosSlicesAngle;
                        vertices[slicesAngle + 2] = this.sphereRadius * cosStacksAngle;
                        vectors[vectorx + 0] = (float)_x / (float)this.slicesX;
                        // v runs from 0 at the first stack down to -1 at the last, matching the +1
                        // texture translation in drawTexFrame.
                        vectors[vectorx + 1] = (float)(-stack) / (float)this.slicesY;
                    }

                    FloatBuffer vertexBuffer = this.getMVertices();
                    if(vertexBuffer == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    // Rows are appended in stack order, so the vertex at (stack, x) has index
                    // stack*(slicesX+1)+x, which is the formula the index loop below relies on.
                    vertexBuffer.put(vertices, 0, vertices.length);
                    FloatBuffer vectorBuffer = this.getMVectors();
                    if(vectorBuffer == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    vectorBuffer.put(vectors, 0, vectors.length);
                }

                int index = 0;
                short[] indices = new short[getMTotalIndices()];

                int stacksx = 0;
                // Two triangles for each quad of the grid
                for(int stackCount = this.slicesY; stacksx < stackCount; ++stacksx) {
                    int slicesx = 0;

                    for(int sliceCount = this.slicesX; slicesx < sliceCount; ++slicesx) {
                        // The array has exactly slicesX*slicesY*6 slots, so this only stops the
                        // loop after the last quad has filled it.
                        if(index >= getMTotalIndices()) {
                            break;
                        }

                        // a and b are adjacent corners on row stacksx, and a1 and b1 are the
                        // corners below them. With 240 slices, the first quad is a=0, b=1, a1=241,
                        // b1=242, giving triangles (0,241,242) and (0,242,1).
                        int a = stacksx * (this.slicesX + 1) + slicesx;
                        int b = stacksx * (this.slicesX + 1) + slicesx + 1;
                        int b1 = (stacksx + 1) * (this.slicesX + 1) + slicesx + 1;
                        int a1 = (stacksx + 1) * (this.slicesX + 1) + slicesx;
                        indices[index++] = (short)a;
                        indices[index++] = (short)a1;
                        indices[index++] = (short)b1;
                        indices[index++] = (short)a;
                        indices[index++] = (short)b1;
                        indices[index++] = (short)b;
                    }
                }

                ShortBuffer indexBuffer = this.getMIndices();
                if(indexBuffer == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                // Each index is put one at a time. Afterwards all three buffers are rewound to
                // position 0 so GL reads them from the start.
                for(i = 0; i < getMTotalIndices(); ++i) {
                    indexBuffer.put(indices[i]);
                }

                FloatBuffer vertexBuffer = this.getMVertices();
                if(vertexBuffer == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else {
                    ((Buffer)vertexBuffer).position(0);
                    FloatBuffer vectorBuffer = this.getMVectors();
                    if(vectorBuffer == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    } else {
                        ((Buffer)vectorBuffer).position(0);
                        ShortBuffer resetIndices = this.getMIndices();
                        if(resetIndices == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        } else {
                            ((Buffer)resetIndices).position(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean initParams$senaoMediaPlayer3_release(SenaoMediaPlayer.GLParams params) {
        this.sphereRadius = SPHERE_RADIUS;
        this.cameraRadius = CAMERA_RADIUS;
        // Also resets fov to 60, so tanbase is tan(30°) ≈ 0.577.
        this.tanbase = (float)Math.tan(Math.toRadians((double)(this.fov = DEFAULT_FOV) / (double)2));
        this.slicesX = X_SLICES;
        this.slicesY = Y_SLICES;
        return true;
    }

    @Override
    public void reset$senaoMediaPlayer3_release() {
        // Zeroes width and height and returns scale, lat and lng to 1, 0 and 0 through chained
        // getters, so the view faces longitude 0 on the equator.
        this.scopeVr.setH(0);
        this.scopeVr.setW(this.scopeVr.getH());
        this.scopeVr.setScale(1.0F);
        this.scopeVr.setLng(0.0F);
        this.scopeVr.setLat(this.scopeVr.getLng());
    }

    @Override
    public void resetViewport$senaoMediaPlayer3_release(int width, int height) {
        if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] reset view port " + width + 'x' + height);
        }

        // Each viewport change resets the view direction and zoom before the real size is stored.
        this.reset$senaoMediaPlayer3_release();
        this.scopeVr.setW(width);
        this.scopeVr.setH(height);
        GLES20.glViewport(0, 0, width, height);
        this.aspectRatio = (float)width / (float)height;
        this.fov = DEFAULT_FOV;
        // The far plane of 1000 covers the farthest point of the sphere from the eye, which is
        // 800+120 = 920 away.
        Matrix.perspectiveM(this.projectMatrix, 0, this.fov, this.aspectRatio, Z_NEAR, Z_FAR);
        Matrix.setIdentityM(this.viewMatrix, 0);
        Matrix.setRotateM(this.modelMatrix, 0, INITIAL_PITCH_DEGREES, 1.0F, 0.0F, 0.0F);
        this.updateCamera();
    }

    /**
     * Refuses the gesture until the scope has a nonzero size. Scrolling 50 units in x lowers lng
     * by 5 degrees, and updateCamera then clamps and wraps the result.
     */
    @Override
    public boolean scroll$senaoMediaPlayer3_release(float trashX, float trashY, float mscrollX, float mscrollY) {
        SenaoGLProgram.Scope scope = this.getScope();
        if(scope == null) {
            Intrinsics.throwNpe();
            throw null;
        } else if(scope.getW() != 0) {
            scope = this.getScope();
            if(scope == null) {
                Intrinsics.throwNpe();
                throw null;
            } else if(scope.getH() != 0) {
                this.scopeVr.setLng(this.scopeVr.getLng() - mscrollX * DRAG_FRICTION);
                this.scopeVr.setLat(this.scopeVr.getLat() - mscrollY * DRAG_FRICTION);
                if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] scroll (" + mscrollX + ", " + mscrollY + ") => lat=" + this.scopeVr.getLat() + " lng=" + this.scopeVr.getLng());
                }

                this.updateCamera();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void setupScope$senaoMediaPlayer3_release(SenaoGLProgram.Scope old) {
        Intrinsics.checkParameterIsNotNull(old, "old");

        ScopeGlobal oldScopeVr;
        try {
            oldScopeVr = (ScopeGlobal)old;
        } catch (ClassCastException e) {
            oldScopeVr = new ScopeGlobal(0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, old.getW(), old.getH());
        }

        int oldScropeWidth = oldScopeVr.getW();
        int oldScropeHeight = oldScopeVr.getH();
        if(oldScropeWidth != 0 && oldScropeHeight != 0) {
            if(this.scopeVr.getW() == 0) {
                SenaoGLProgram.Scope scope = this.getScope();
                if(scope == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                scope.setW(oldScropeWidth);
            }

            if(this.scopeVr.getH() == 0) {
                this.scopeVr.setH(oldScopeVr.getH());
            }

            this.setupScope(oldScopeVr.getLat(), oldScopeVr.getLng(), oldScopeVr.getScale());
        }

    }

    @Override
    public boolean setupScope$senaoMediaPlayer3_release(float cx, float cy, float scale, float rotation) {
        return this.setupScope(this.scopeVr.getLat(), this.scopeVr.getLng(), scale);
    }

    @Override
    public boolean updateScope$senaoMediaPlayer3_release(float cx, float cy, float scale, float rotation) {
        return this.updateScope(scale);
    }

    private boolean setupScope(float lat, float lng, float scale) {
        // Clamps lat to ±85 and lng to ±180, and maps -180 to 180 so the seam meridian has one
        // value.
        this.scopeVr.setLat(Math.max(-90 + POLAR_CAMERA_GAP, Math.min((float)90 - POLAR_CAMERA_GAP, lat)));
        this.scopeVr.setLng(Math.max((float)-180, Math.min((float)180, lng)));
        if(this.scopeVr.getLng() == (float)-180) {
            this.scopeVr.setLng(180.0F);
        }

        if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
            String scopeText = "" + this.scopeVr.getW() + 'x' + this.scopeVr.getH() + " lat=" + this.scopeVr.getLat() + " lng=" + this.scopeVr.getLng();
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] set scope: " + scopeText + " s=" + scale + ')');
        }

        // An unchanged scale leaves updateScope without a camera update; the new lat/lng need one.
        if(!this.updateScope(scale)) {
            this.updateCamera();
        }
        return true;
    }

    private void updateCamera() {
        // Wraps longitude: values below -180 gain 360, then % 360 keeps the sign. For example,
        // -200 becomes 160 and 400 becomes 40.
        this.scopeVr.setLat(Math.max(-90 + POLAR_CAMERA_GAP, Math.min((float)90 - POLAR_CAMERA_GAP, this.scopeVr.getLat())));

        while(this.scopeVr.getLng() < -180) {
            ScopeGlobal scope = this.scopeVr;
            scope.setLng(scope.getLng() + (float)360);
        }

        ScopeGlobal scope = this.scopeVr;
        scope.setLng(scope.getLng() % 360);
        // The polar angle is measured from the +Y pole. At lat 0 and lng 0, the polar angle is 90°
        // and the horizontal angle is 180°, so the eye sits at (-120, 0, 0) and looks along +X at
        // the far wall of the sphere.
        float mlng = this.scopeVr.getLng() + (float)180;
        float rPolar = (float)Math.toRadians((double)((float)90 - this.scopeVr.getLat()));
        float rHorizontal = (float)Math.toRadians((double)mlng);
        // Camera position on a sphere of radius cameraRadius, looking at the origin
        float[] camera = this.camera;
        double coordinate = (double)this.cameraRadius * Math.sin((double)rPolar) * Math.cos((double)rHorizontal);
        camera[0] = (float)coordinate;
        camera = this.camera;
        coordinate = (double)this.cameraRadius * Math.cos((double)rPolar);
        camera[1] = (float)coordinate;
        camera = this.camera;
        coordinate = (double)this.cameraRadius * Math.sin((double)rPolar) * Math.sin((double)rHorizontal);
        camera[2] = (float)coordinate;
        // The up vector is +Y. The latitude clamp above keeps the eye off the Y axis so this
        // look-at stays well defined.
        Matrix.setLookAtM(this.viewMatrix, 0, this.camera[0], this.camera[1], this.camera[2], 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
    }

    private boolean updateScope(float scale) {
        // Clamps the scale to the range MIN_SCALE to MAX_SCALE. Returns true only when the stored
        // scale changed, and only then rebuilds the projection and camera; on false, setupScope
        // updates the camera itself.
        float oldScope = this.scopeVr.getScale();
        if(scale <= SenaoGLProgram.Companion.getMIN_SCALE()) {
            this.scopeVr.setScale(SenaoGLProgram.Companion.getMIN_SCALE());
            if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] reach min scope");
            }
        } else {
            if(scale > SenaoGLProgram.Companion.getMAX_SCALE()) {
                scale = SenaoGLProgram.Companion.getMAX_SCALE();
            }

            this.scopeVr.setScale(scale);
        }

        if(oldScope != this.scopeVr.getScale()) {
            // fov = 2·atan(tanbase/scale). Scale 1 gives 60°, and scale 2 gives 2·atan(0.289) ≈
            // 32.2°.
            this.fov = (float)Math.toDegrees((double)2 * Math.atan((double)this.tanbase / (double)this.scopeVr.getScale()));
            if(SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] update scope " + oldScope + " >> " + this.scopeVr.getScale() + " (" + this.fov + ')');
            }

            Matrix.perspectiveM(this.projectMatrix, 0, this.fov, this.aspectRatio, Z_NEAR, Z_FAR);
            this.updateCamera();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The radii start at 1 until initParams sets them, and the scope object is shared with the
     * base class through setScope.
     */
    public SenaoGLProgramGlobal(boolean vrMode) {
        super(SenaoMediaPlayer.GLType.GLTYPE_EQUIRECT, "SenaoGLProgramGlobal");
        this.modelMatrix = new float[16];
        this.viewMatrix = new float[16];
        this.projectMatrix = new float[16];
        this.transformMatrix = new float[16];
        this.pvMatrix = new float[16];
        this.mvpMatrix = new float[16];
        this.sphereRadius = 1.0F;
        this.cameraRadius = 1.0F;
        this.aspectRatio = 1.0F;
        this.camera = new float[3];
        this.scopeVr = new ScopeGlobal(vrMode);
        this.setScope((SenaoGLProgram.Scope)this.scopeVr);
    }

    static {
        Companion = new Companion((DefaultConstructorMarker)null);

        Y_SLICES = 120;
        X_SLICES = 240;
        SPHERE_RADIUS = 800.0f;
        CAMERA_RADIUS = 120.0f;
        POLAR_CAMERA_GAP = 5.0f;
        DEFAULT_FOV = 60.0f;
        Z_NEAR = 1.0f;
        Z_FAR = 1000.0f;
        DRAG_FRICTION = 0.1f;
        INITIAL_PITCH_DEGREES = 90.0f;
    }

    /**
     * Adds a zoom scale and a view latitude and longitude in degrees to the base scope's width and
     * height.
     */
    public static final class ScopeGlobal extends SenaoGLProgram.Scope {
        private float scale;
        private float lat;
        private float lng;

        public final float getScale() {
            return this.scale;
        }

        public final void setScale(float scale) {
            this.scale = scale;
        }

        public final float getLat() {
            return this.lat;
        }

        public final void setLat(float lat) {
            this.lat = lat;
        }

        public final float getLng() {
            return this.lng;
        }

        public final void setLng(float lng) {
            this.lng = lng;
        }

        @Override
        public String getClassString() {
            return "ScopeGlobal";
        }

        public ScopeGlobal(float lat, float lng, float scale, float _x, float _y, float _r, int w, int h) {
            super(w, h);
            this.scale = scale;
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * Copies the view of old. Buffers are attached only when indexNumber is nonzero, so an
         * empty program yields a scope with none.
         */
        public ScopeGlobal(ScopeGlobal old, int indexNumber, ShortBuffer indices, FloatBuffer vertices, FloatBuffer vectors) {
            super(old);
            this.scale = old.scale;
            this.lat = old.lat;
            this.lng = old.lng;
            SenaoMediaPlayer.GLBuffers buffers = indexNumber == 0?null:new SenaoMediaPlayer.GLBuffers(indexNumber, indices, vertices, vectors);
            this.setBuffers(buffers);
        }

        /**
         * Starts at scale 1 facing lat 0, lng 0, with the base class's no-argument size.
         */
        public ScopeGlobal(boolean vrMode) {
            this.scale = 1.0F;
            this.lat = 0.0F;
            this.lng = 0.0F;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
