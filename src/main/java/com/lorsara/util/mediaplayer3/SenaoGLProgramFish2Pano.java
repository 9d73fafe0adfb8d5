/*
 * Projects a circular fisheye video frame onto a flat panorama strip drawn with GLES 2.0, and lets
 * the user pan and zoom across it. initParams derives the strip geometry and the fisheye ellipse.
 * initBuffers builds a grid of vertices on the plane x = viewDistance, whose texture coordinates
 * sample the ellipse by latitude and yaw. resetViewport sets the projection, the 90° model tilt
 * and the camera. scroll, updateScope and setupScope then change offsetY, offsetZ and scale in the
 * shared ScopeFish2Pano, and updateCamera clamps them and rebuilds the view matrix that the draw
 * calls combine each frame. initParams has to run before initBuffers and resetViewport, because
 * both read the values it sets.
 */
package com.lorsara.util.mediaplayer3;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

//##################
//#
//# OpenGL Program for fisheye to panorama
//#
//#
public final class SenaoGLProgramFish2Pano extends SenaoGLProgram2
{
    public static final Companion Companion = new Companion();
    /**
     * Grid columns per full turn of yaw (deltay = 2π/240); initBuffers adds half as many again on
     * each side, so the strip covers two turns.
     */
    private static int X_SLICES = 240; // Longitude / Pan
    /**
     * Grid rows, spread evenly over the latitudes from LAT_POLAR_RANGE to latlimit.
     */
    private static int Y_SLICES = 60;  // Latitude / Tilt

    /**
     * Distance from the eye to the strip plane; with the 60° default fov the strip half-height is
     * fovZ0 = 800·tan30° ≈ 461.9.
     */
    private static float FAR_VIEW_DISTANCE = 800f;
    private static float DEFAULT_FOV       = 60f;
    private static float NEAR_Z            = 1f;
    /**
     * Far plane 1000 lies beyond the strip at 800, so the strip is not clipped; NEAR_Z also serves
     * as the look-at x target in updateCamera.
     */
    private static float FAR_Z             = 200f * 5f;

    /**
     * Degrees of rotation about X that resetViewport writes into modelMatrix.
     */
    private static float DEFAULT_TILT = 90f;
    /**
     * Rows stop this many degrees short of the fisheye centre, so the centre cap is never sampled.
     */
    private static float LAT_POLAR_RANGE = 15f; // pole area will be flat

    /**
     * Fisheye ellipse radii and centre in source pixels, checked or defaulted in initParams.
     */
    private float radiusX, radiusY;
    private float centerX, centerY;
    /**
     * Latitude in degrees spanned from the fisheye centre out to the rim row.
     */
    private float latlimit = 90f;

    private int slicesY;
    private int slicesZ;

    /**
     * Current vertical field of view in degrees; it narrows as scale grows.
     */
    private float fov;
    private double viewDistance;
    /**
     * Half-height of the visible strip at viewDistance for the current scale, equal to
     * fovZ0/scale.
     */
    private float fovZ;
    private float fovZ0;
    /**
     * Visible half-width at scale 1, fovZ0·aspectRatio.
     */
    private float fovY0;
    /**
     * Half of one full yaw turn in strip units, 6·fovZ0 ≈ 2771; offsetY wraps at ±rangeY0.
     */
    private float rangeY0;

    private float aspectRatio;
    /**
     * tan of half the default fov, ≈ 0.5774; zoom divides it by scale.
     */
    private double tanbase;
    private float viewWidth;
    private float viewHeight;

    /**
     * Lowest scale allowed by updateScope; set in initParams.
     */
    private float overviewScale = 1f;

    private final float[] modelMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectMatrix = new float[16];
    private final float[] transformMatrix = new float[16];
    private final float[] pvMatrix = new float[16]; // perspective & view
    private final float[] mvpMatrix = new float[16];
    private final float[] camera = new float[3];
    /**
     * The one scope registered with the base class in the constructor; every offset and scale this
     * class reads lives here.
     */
    private final ScopeFish2Pano scopeVr;

    /**
     * Pan/zoom state of one view: offsetY is the horizontal displacement along the strip's y,
     * offsetZ the vertical one along its z, both in unscaled strip units, and scale is the zoom
     * factor.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class ScopeFish2Pano extends SenaoGLProgram.Scope {
        // Compose the new pano scale parameters to define the viewport
        private boolean faceup = false;
        private float offsetY = 0.0F;
        private float offsetZ = 0.0F;
        private float scale = 1.0F;

        public ScopeFish2Pano() {
            super();
        }

        // constructor with explicit values
        public ScopeFish2Pano(boolean isfaceup, float y, float z, float scale, int w, int h) {
            super(w, h);
            this.faceup = isfaceup;
            this.scale = scale;
            this.offsetZ = z;
            this.offsetY = y;
        }

        // copy constructor
        public ScopeFish2Pano(ScopeFish2Pano old, int nIndices, ShortBuffer indices, FloatBuffer vertices, FloatBuffer vectors) {
            // An nIndices of 0 leaves the copy without buffers; otherwise it gets its own
            // GLBuffers built from the given buffers.
            super(old);
            this.faceup = old.faceup;
            this.scale = old.scale;
            this.offsetZ = old.offsetZ;
            this.offsetY = old.offsetY;
            // New a GLBuffer to let this scope be able to independently present a view.
            this.setBuffers(nIndices == 0 ? null : new SenaoMediaPlayer.GLBuffers(nIndices, indices, vertices, vectors));
        }
        public float getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(float mOffsetY) {
            offsetY = mOffsetY;
        }

        public float getOffsetZ() {
            return offsetZ;
        }

        public void setOffsetZ(float mOffsetZ) {
            offsetZ = mOffsetZ;
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float mScale) {
            scale = mScale;
        }

        public boolean getFaceup() {
            return faceup;
        }

        public void setFaceup(boolean covered) {
            faceup = covered;
        }

        @Override
        public String getClassString() { return "ScopeFish2Pano"; }
    }

    // base constructor
    public SenaoGLProgramFish2Pano()
    {
        super(SenaoMediaPlayer.GLType.GLTYPE_PANORAMA, "SenaoGLProgramFish2Pano");

        scopeVr = new ScopeFish2Pano();
        this.setScope(scopeVr);
    }

    /**
     * Offsets are stored unclamped; updateScope with force always reaches updateCamera, which
     * clamps them to the limits of the resulting scale even when the scale does not change.
     */
    private boolean setupScope2(float off_y, float off_z, float scale) {

        // set config'ed or default values
        scopeVr.setOffsetZ(off_z);
        scopeVr.setOffsetY(off_y);

        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release())
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] set scope: " + scopeVr.getW() + "x" + scopeVr.getH() +
                    " off=(" + scopeVr.getOffsetY() + ", " + scopeVr.getOffsetZ() + ") s=" + scale + ")");
        return updateScope(scale, true);
    }

    /**
     * Keeps the offsets inside the strip and aims the camera at them. Once resetViewport has set
     * the 90° tilt, strip y maps to world z and strip z to world -y, so camera (0, -offsetZ,
     * offsetY) looking along +X faces strip point (offsetY, offsetZ).
     */
    private void updateCamera() {

        // Vertical panning is only possible when zoomed in: at scale 2, fovZ ≈ 230.9, so offsetZ
        // is held within ±231 and the view never leaves z ∈ [-fovZ0, fovZ0]; at scale ≤ 1 the
        // limit is 0.
        float limitTcamZ = fovZ0 > fovZ ? fovZ0 - fovZ : 0;
        scopeVr.setOffsetZ(Math.max(-limitTcamZ, Math.min(limitTcamZ, scopeVr.getOffsetZ())));

        // bounce back when over-roll-around
        if (scopeVr.getOffsetY() <= -rangeY0) {
            // 2·rangeY0 is one full yaw turn, so the shifted view shows the same content and
            // panning wraps seamlessly, e.g. -3000 becomes -3000 + 5542.6 = 2542.6.
            scopeVr.setOffsetY(scopeVr.getOffsetY() + (rangeY0 * 2));
        } else if (scopeVr.getOffsetY() > rangeY0) {
            scopeVr.setOffsetY(scopeVr.getOffsetY() - (rangeY0 * 2));
        }
        // Clamp for jumps larger than one turn that one shift cannot bring back into range.
        scopeVr.setOffsetY(Math.max(-rangeY0, Math.min(rangeY0, scopeVr.getOffsetY())));

        camera[0] = 0;
        camera[1] = -scopeVr.getOffsetZ();	// offset is camera Z displacement
        camera[2] = +scopeVr.getOffsetY();  // offset is camera Y displacement

        // The camera looks along the +X axis from its displaced position
        Matrix.setLookAtM(viewMatrix, 0,
                camera[0], camera[1], camera[2], // eyeX, eyeY, eyeZ == camera position
                NEAR_Z,  // look up the +X axis
                -scopeVr.getOffsetZ(),
                +scopeVr.getOffsetY(),
                0f, 1f, 0f);
    }

    /**
     * Clamps scale to [overviewScale, MAX_SCALE] and returns true when the camera was refreshed. A
     * changed scale rebuilds the projection and the camera. An unchanged scale refreshes only the
     * camera, and only when force is set.
     */
    private boolean updateScope(float scale, boolean force) {
        float oldScale = scopeVr.getScale();
        if (scale < overviewScale) {
            scopeVr.setScale(overviewScale);
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release())
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] reach min scope");
        } else {
            scopeVr.setScale(scale > SenaoGLProgram.Companion.getMAX_SCALE() ? SenaoGLProgram.Companion.getMAX_SCALE() : scale);
        }

        if (oldScale != scopeVr.getScale()) {
            // Zoom narrows the half-angle tangent: at scale 2, radians = 0.5774/2 = 0.2887, fov =
            // 2·atan(0.2887) ≈ 32.2° and fovZ ≈ 230.9.
            double radians = tanbase / scopeVr.getScale();

            fov = (float)Math.toDegrees(2 * Math.atan(radians));
            fovZ = (float)(viewDistance * radians);

            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release())
                SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] update scope "
                        + oldScale + " >> " + scopeVr.getScale() + " (" + fov + ")");

            // simply adjust projection
            Matrix.perspectiveM(projectMatrix, 0, fov, aspectRatio, NEAR_Z, FAR_Z);
            // updateCamera overwrites viewMatrix right after, so this only resets it first.
            Matrix.setIdentityM(viewMatrix, 0);
            updateCamera();

            return true;
        } else if (force) {
            updateCamera(); // keep projection only refresh offset
            return true;
        }
        return false;
    }

    /**
     * Returns false and sets nothing when the params, their fisheye part, or a view dimension is
     * missing or zero.
     */
    @Override
    public boolean initParams$senaoMediaPlayer3_release(SenaoMediaPlayer.GLParams params /* fish args */) {
        if (params == null) return false;

        if (params.getParams() == null || params.getVw() == 0 || params.getVh() == 0) {
            return false;
        }

        viewDistance = FAR_VIEW_DISTANCE;
        fov = DEFAULT_FOV;
        // Uses the frame size from params, not the viewport passed to resetViewport.
        aspectRatio = (float)params.getW() / params.getH();
        tanbase = Math.tan(Math.toRadians((double)fov / 2d));

        float fwhRatio = 1f;
        fovZ0 = (float)(viewDistance * tanbase);
        fovZ = fovZ0;
        fovY0 = fovZ * aspectRatio;
        // One full yaw turn is 2·rangeY0 = 12·fovZ0 strip units wide.
        rangeY0 = 2 * 3 * fovZ;

        slicesY = X_SLICES;
        slicesZ = Y_SLICES;

        viewWidth = params.getVw();
        viewHeight = params.getVh();
        // At this scale the visible half-width fovZ·aspectRatio equals rangeY0, so the view shows
        // exactly one turn; for a 16:9 frame it is (16/9)/6 ≈ 0.296. MIN_SCALE caps it when it
        // would be larger.
        overviewScale = fovY0 / rangeY0;
        if (overviewScale > SenaoGLProgram.Companion.getMIN_SCALE()) overviewScale = SenaoGLProgram.Companion.getMIN_SCALE();
        // Any zero value, or an ellipse that does not fit in the view, is replaced by a circle
        // centred in the view with half its width and height as radii.
        if (params.getParams().getRx() == 0 || params.getParams().getRy() == 0 || params.getParams().getCx() == 0 || params.getParams().getCy() == 0
            || params.getParams().getRx() > params.getVw() / 2 || params.getParams().getRy() > params.getVh() / 2
            || (params.getParams().getRx() + params.getParams().getCx()) > params.getVw() || (params.getParams().getRy() + params.getParams().getCy()) > params.getVh()) {
            // set default
            SenaoMediaPlayer.LOG.INSTANCE.e(getTAG(),"illegal params, set default ones...");
			params.getParams().setCx(params.getVw() / 2);
			params.getParams().setCy(params.getVh() / 2);
			params.getParams().setRx(params.getVw() / 2);
			params.getParams().setRy(params.getVh() / 2);
        }
        radiusX = params.getParams().getRx() * fwhRatio;
        radiusY = params.getParams().getRy() * fwhRatio;
        centerX = params.getParams().getCx() * fwhRatio;
        centerY = params.getParams().getCy() * fwhRatio;
        latlimit = params.getParams().getLatlimit();
        scopeVr.setFaceup((params.getParams().getUp()));
        SenaoMediaPlayer.LOG.INSTANCE.i(getTAG(), "set params: R=(" + radiusX + "," + radiusY + "), at (" + centerX + "," + centerY + "), latlimit=" + latlimit + ", overview=" + overviewScale +
                ", " + viewWidth + "x" + viewHeight);

        return true;
    }

    /**
     * Fills the vertex (xyz), texture coordinate (st) and index buffers for a 61 × 481 vertex
     * grid. It computes them unless the given buffers have the same index count, in which case it
     * copies them, and it leaves all three buffers rewound for drawing.
     */
    @Override
    public void initBuffers$senaoMediaPlayer3_release(SenaoMediaPlayer.GLBuffers buffers /* nullable */) {

        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] init buffers: " + viewWidth + "x" + viewHeight +
                " R=(" + radiusX + "," + radiusY + ") at (" + centerX + "," + centerY + ")");

        // Given the available parameters, draw a sphere with lookorg in the center and
        // the set viewport/scope in the pano view.
        // Every vertex on pano chess board should be transformed by sin/cos wrt the given ellipse
        // Buffers are basically GL vertex/vector/index buffer data
        int pitchhalf = slicesY / 2;
        // With the defaults: 61 rows × (240 + 240 + 1) columns = 29341 vertices. The limit keeps
        // the last index within a signed short, as the short index buffer needs.
        int numVertices = (slicesZ + 1) * (pitchhalf * 2 + slicesY + 1);
        if (numVertices > 0x7fff) {
            throw new RuntimeException("nSlices: " + slicesY + "x" + slicesZ
                    + " (+" + pitchhalf + ") too big for vertex");
        }

        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release())
            SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "init buffers with vertices: " + slicesY + "x" + slicesZ + " (+" + pitchhalf + ")");

        // Initialize the buffers.
        setMVertices(ByteBuffer.allocateDirect(numVertices * 3
                * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer());
        setMVectors(ByteBuffer.allocateDirect(numVertices * 2
                * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());

        // 480 cells per row × 60 rows × 2 triangles × 3 indices = 172800 indices.
        setMTotalIndices((slicesY + pitchhalf * 2) * slicesZ * 2 * 3);
        // Caller buffers are only reused when their index count matches this total, i.e. when they
        // were built with the same slice counts.
        setMIndices(ByteBuffer.allocateDirect(getMTotalIndices() * 2).order(ByteOrder.nativeOrder()).asShortBuffer());

        // attach the given buffer if any
        if (buffers == null || getMTotalIndices() != buffers.getIndexnumber()) {
            // vertices: row-column
            float[] vtmp = new float[numVertices * 3];
            float[] vectmp = new float[numVertices * 2];

            double orgx = (double)centerX;
            double orgy = (double)centerY;
            // Rows run from z = fovZ0 down to -fovZ0, and step_y is one column's width so that 240
            // columns cover one turn of 2·rangeY0.
            float step_z = fovZ0 * 2 / (float) slicesZ;
            float step_y = rangeY0 * 2 / (float) slicesY;

            // CAUTION: pano plane grows along longitude. Lerp on latitude
            double zfrom = Math.toRadians(scopeVr.getFaceup() ? LAT_POLAR_RANGE : 180 - latlimit);
            // Face-up rows go from 15° out to latlimit, otherwise from 180 - latlimit to 165°;
            // with latlimit 90 each row advances 75°/60 = 1.25°.
            double deltaz = Math.toRadians(latlimit - LAT_POLAR_RANGE) / slicesZ;
            double deltay = 2 * Math.PI / slicesY;
            // Column 240 has yaw 0 and strip y 0; columns 0 and 480 reach yaw ∓2π at y =
            // ∓2·rangeY0.
            int origin = pitchhalf + slicesY / 2;

            //                     x
            // z(^)  y(-->)        |
            //                     o--y
            for (int i = 0, n_slice = 0; i <= slicesZ; i++) { // n_slice: vertex index
                // sin(z) scales the ellipse radius for this row: 1 at 90°, ≈ 0.259 at 15° or 165°.
                double z = zfrom + i * deltaz;
                double sz = Math.sin(z);

                for (int j = 0; j < slicesY + pitchhalf * 2 + 1; j++, n_slice++) {
                    int n_vtmp = n_slice * 3, n_tmp = n_slice * 2;

                    // yaw as longitude
                    double y = (j - origin) * deltay; // current yaw angle in radians
                    double sy = Math.sin(y);
                    double cy = Math.cos(y);

                    vtmp[n_vtmp + 0] = (float) viewDistance;	// +x
                    // j = 0 gives -120·step_y - rangeY0 = -2·rangeY0, and j = 480 gives
                    // +2·rangeY0.
                    vtmp[n_vtmp + 1] = (j - pitchhalf) * step_y - rangeY0;  // -y
                    vtmp[n_vtmp + 2] = fovZ0 - i * step_z;    // +z facing @x

                    // Point on the fisheye ellipse at latitude z and yaw y, normalised by the view
                    // size.
                    vectmp[n_tmp + 0] = (float)((orgx + radiusX * sz * sy) / viewWidth); // s
                    // t subtracts the centre instead of adding it, so yaw 0 lands at
                    // radiusY·sin(z) - centerY.
                    vectmp[n_tmp + 1] = (float)((radiusY * sz * cy - orgy) / viewHeight); // t; topNpole will hit (0,0)
                }
            }

            getMVertices().put(vtmp, 0, vtmp.length);
            getMVectors().put(vectmp, 0, vectmp.length);

            // setup indices in 2d grid, two triangles per cell
            short[] indices = new short[getMTotalIndices()];
            // Row stride is 481 vertices. Each cell (i, j) gives triangles (top-left, bottom-left,
            // bottom-right) and (top-left, bottom-right, top-right).
            for (int i = 0, n_indices = 0; i < slicesZ; i++) {
                for (int j = 0; j < pitchhalf * 2 + slicesY; j++) {
                    // With the default slice counts the loops produce exactly getMTotalIndices()
                    // entries, so this guard only matters if they were changed.
                    if (n_indices < getMTotalIndices()) {
                        indices[n_indices++] = (short)(j + i * (slicesY + pitchhalf * 2 + 1));
                        indices[n_indices++] = (short)(j + (i + 1) * (slicesY + pitchhalf * 2 + 1));
                        indices[n_indices++] = (short)(j + 1 + (i + 1) * (slicesY + pitchhalf * 2 + 1));

                        indices[n_indices++] = (short) (j + i * (slicesY + pitchhalf * 2 + 1));
                        indices[n_indices++] = (short) (j + 1 + (i + 1) * (slicesY + pitchhalf * 2 + 1));
                        indices[n_indices++] = (short)(j + 1 + i * (slicesY + pitchhalf * 2 + 1));
                    } else {
                        if (SenaoMediaPlayer.Companion.getVERBOSE$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.e(getTAG(), "[" + getJid() + "] put index buffer size overflow!");
                        break;
                    }
                }
            }

            getMIndices().put(indices, 0, getMTotalIndices());
        } else {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] copy buffers: " + getMTotalIndices());

            // Source buffers are rewound so that the relative puts copy them from their start.
            buffers.getIndices().position(0);
            buffers.getVectors().position(0);
            buffers.getVertices().position(0);

            getMIndices().put(buffers.getIndices());
            getMVertices().put(buffers.getVertices());
            getMVectors().put(buffers.getVectors());
        }

        // The puts advanced each position to its end; GL reads these client-side buffers from
        // their current position.
        getMVertices().position(0);
        getMVectors().position(0);
        getMIndices().position(0);
    }

    @Override
    public void deinitBuffers$senaoMediaPlayer3_release() {
        // Drops the index count and the buffer references; a draw after this issues zero indices.
        setMTotalIndices(0);
        if (getMVertices() != null) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy vertex buffer");
            setMVertices(null);
        }
        if (getMVectors() != null) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy vector buffer");
            setMVectors(null);
        }
        if (getMIndices() != null) {
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] destroy index buffer");
            setMIndices(null);
        }
    }

    /**
     * Carries another view's size, offsets and scale into this program. A scope of another type
     * contributes only its size, with scale 1 and zero offsets.
     */
    @Override
    public void setupScope$senaoMediaPlayer3_release(SenaoGLProgram.Scope oldscope) {
        ScopeFish2Pano old;
        try {
            old = (ScopeFish2Pano)oldscope;
        } catch (ClassCastException e) {
            old = new ScopeFish2Pano(false, 0f, 0f, 1, oldscope.getW(), oldscope.getH());
        }

        // Only a sized old scope is taken over, and its offsets are then clamped by setupScope2 to
        // this program's limits.
        if (old.getW() != 0 && old.getH() != 0) {
            // take over the old dimensions where not set yet
            if (scopeVr.getW() == 0) getScope().setW(old.getW());
            if (scopeVr.getH() == 0) scopeVr.setH(old.getH());
            setupScope2(old.getOffsetY(), old.getOffsetZ(), old.getScale());
        }
    }

    /**
     * Zeroes the size and offsets and sets scale back to 1; setW(getH()) reads the 0 just written.
     */
    @Override
    public void reset$senaoMediaPlayer3_release() {
        scopeVr.setH(0);
        scopeVr.setW(scopeVr.getH());
        scopeVr.setScale(1f);
        scopeVr.setOffsetY(0f);
        scopeVr.setOffsetZ(scopeVr.getOffsetY());
    }

    /**
     * Must run after initParams, because fovZ0 and aspectRatio come from there. It restores the
     * scale-1 projection (60° fov, fovZ = fovZ0) to match the reset scope.
     */
    @Override
    public void resetViewport$senaoMediaPlayer3_release(int width, int height) {
        if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] reset view port " + width + "x" + height);
        reset$senaoMediaPlayer3_release();

        scopeVr.setW(width);
        scopeVr.setH(height);
        GLES20.glViewport(0, 0, width, height);

        fov = DEFAULT_FOV;
        fovZ = fovZ0;
        Matrix.perspectiveM(projectMatrix, 0, fov, aspectRatio, NEAR_Z, FAR_Z);
        Matrix.setIdentityM(viewMatrix, 0);
        // Tilts the flat strip so that its y and z axes face the camera, as updateCamera assumes.
        Matrix.setRotateM(modelMatrix, 0, DEFAULT_TILT, 1, 0, 0);
        updateCamera();
    }

    @Override
    public float getScaleX$senaoMediaPlayer3_release(float focusx, float focusy) {
        // uniform scale regardless of (focusx,y)
        return scopeVr.getScale();
    }

    @Override
    public float getScaleY$senaoMediaPlayer3_release(float focusx, float focusy) {
        return scopeVr.getScale();
    }

    @Override
    public float getScrollX$senaoMediaPlayer3_release(float focusx, float focusy) {
        // Scroll position from the strip's left edge, scaled: at scale 1 with offset 0 it is (0 +
        // 2771 - 462)·1 ≈ 2309.6.
        return (scopeVr.getOffsetY() + rangeY0 - fovZ) * scopeVr.getScale();
    }

    @Override
    public float getScrollY$senaoMediaPlayer3_release(float focusx, float focusy) {
        // 0 at the top offset limit, growing downward: at scale 2, offsetZ = 231 gives 0 and
        // offsetZ = -231 gives (461.9 - 230.9 + 231)·2 ≈ 924.
        return (fovZ0 - fovZ - scopeVr.getOffsetZ()) * scopeVr.getScale();
    }

    @Override
    public boolean updateScope$senaoMediaPlayer3_release(float focusx, float focusy, float scale, float duration) {
        return updateScope(scale, false);
    }

    /**
     * A scale of 1 recentres: the offsets are zeroed and the old scale is kept, so updateScope(1,
     * true) rebuilds the projection only if the scale was not already 1. Other scales zoom without
     * a forced camera refresh. It always returns true.
     */
    @Override
    public boolean setupScope$senaoMediaPlayer3_release(float x, float y, float scale, float duration) {
        // TODO: apply x, y, duration
        if (scale == 1f) {
            float oldscale = scopeVr.getScale();
            scopeVr.setOffsetY(0f);
            scopeVr.setOffsetZ(scopeVr.getOffsetY());
            scopeVr.setScale(oldscale);
            updateScope(1f, true);
        } else {
            updateScope(scale, false);
        }
        return true;
    }

    /**
     * Converts screen drag deltas into strip units by dividing by scale and subtracting them, so
     * the strip follows the finger; ignored until the scope has a size.
     */
    @Override
    public boolean scroll$senaoMediaPlayer3_release(float off_x, float off_y, float off_xs, float off_ys) {
        if (getScope().getW() != 0 && getScope().getH() != 0) {
            scopeVr.setOffsetY(-off_xs / scopeVr.getScale() + scopeVr.getOffsetY());
            scopeVr.setOffsetZ(-off_ys / scopeVr.getScale() + scopeVr.getOffsetZ());
            updateCamera();
            if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) SenaoMediaPlayer.LOG.INSTANCE.d(getTAG(), "[" + getJid() + "] scroll (" + off_xs + ", " + off_ys +
                    ") => off=(" + scopeVr.getOffsetY() + ", " + scopeVr.getOffsetZ() + ")");
            return true;
        }
        return false;
    }

    /**
     * Draws a planar YUV frame: textures 0 to 2 go on units 0 to 2 for the Y, U and V samplers,
     * then the grid is drawn with the current MVP matrix.
     */
    @Override
    public boolean drawTexImage$senaoMediaPlayer3_release(int[] textures) {
        // Bind textures
        clear$senaoMediaPlayer3_release();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(getYHandler(), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glUniform1i(getUHandler(), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2]);
        GLES20.glUniform1i(getVHandler(), 2);

        // Draw video frame texture.
        Matrix.multiplyMM(pvMatrix, 0, projectMatrix, 0, viewMatrix, 0);
        // MVP = projection · view · model, so the 90° tilt is applied to the vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, pvMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(getUMVPMatrixLocation(), 1, false, mvpMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, getMTotalIndices(), GLES20.GL_UNSIGNED_SHORT, getMIndices());
        return true;
    }

    /**
     * Draws a frame from an external OES texture on unit 0. The texture matrix is shifted one unit
     * along t before upload, alongside the same MVP as drawTexImage.
     */
    @Override
    public boolean drawTexFrame$senaoMediaPlayer3_release(int[] textures) {
        // Bind the texture.
        clear$senaoMediaPlayer3_release();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);

        // translate the texture matrix along y
        Matrix.translateM(getTransformMatrix$senaoMediaPlayer3_release(), 0, 0.f, 1f, 0.f);

        // Draw video frame texture.
        Matrix.multiplyMM(pvMatrix, 0, projectMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, pvMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(getUTextureMatrixLocation(), 1, false, getTransformMatrix$senaoMediaPlayer3_release(), 0);
        GLES20.glUniformMatrix4fv(getUMVPMatrixLocation(), 1, false, mvpMatrix, 0);

        // draw anyway
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, getMTotalIndices(), GLES20.GL_UNSIGNED_SHORT, getMIndices());
        return true;
    }

    @Override
    public float[] getTransformMatrix$senaoMediaPlayer3_release() {
        return transformMatrix;
    }

    @Override
    public ScopeFish2Pano cloneScope$senaoMediaPlayer3_release() {
        // The clone gets the current scope values and buffers built from this program's buffers
        // and index count, so it can draw a view independently.
        return new ScopeFish2Pano(scopeVr, getMTotalIndices(), getMIndices(), getMVertices(), getMVectors());
    }

    @SuppressWarnings("KotlinInternalInJava")
    public static final class Companion {
        private Companion() {
        }
    }
}
