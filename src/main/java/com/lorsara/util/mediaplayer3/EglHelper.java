/*
 * Runs a dedicated render thread that owns one EGL display, context and window surface, and passes
 * all GL work through an event queue guarded by a lock. Public calls such as start, probe, redraw,
 * capture and stop mainly enqueue a GlEvent through signal. The thread in run takes events one at
 * a time and dispatches them in handleGlEvent, which calls into the GlEventHandler and then
 * reports through the RendererEventCallback. start must come first, since it binds the surface and
 * callback and queues GLInit; GLInit sets up EGL with a GLES 3 context or falls back to GLES 2.
 * stop queues EGL teardown and keeps the thread alive, while exit ends the loop and the thread
 * tears everything down on its way out.
 */
package com.lorsara.util.mediaplayer3;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * Implements Runnable so the constructor can hand itself to its own thread. Every EGL and renderer
 * call made by handleGlEvent and run happens on that thread, while the public methods run on the
 * caller's thread.
 */
public final class EglHelper implements Runnable {
    public static final Companion Companion;
    private static int EGL_RECORDABLE_ANDROID;
    private static String TAG;
    /**
     * Set by signal(GLDeinit) and by exit, and cleared once EGL teardown finishes. While it is
     * set, capture and cache refuse to queue and stopping reports true.
     */
    private boolean deiniting;
    private final GlEventHandler glRenderer;
    /**
     * Tag supplied by the caller to start and used only in log lines; it is -1 until start runs.
     */
    private int id;
    /**
     * True while handleGlEvent is processing an event on the render thread.
     */
    private boolean inProgress;
    /**
     * Written only on the render thread. It becomes true once GLInit or GLReload succeeds and
     * gates draw, clear, capture, probe and reload.
     */
    private boolean inited;
    /**
     * FIFO queue of pending events, guarded by lock; signal appends at the end and run removes
     * index 0.
     */
    private final ArrayList<GlEvent> eventList;
    /**
     * Monitor for eventList and for the wait/notify handshake between signal or exit and run.
     */
    private final Object lock;
    /**
     * null before the first init and EGL_NO_DISPLAY after a deinit; stopped and initEGL treat both
     * as "no EGL".
     */
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    /**
     * Holds the requested GLES version until initEGL runs, then the version actually created (3 or
     * 2), and -1 when there is none.
     */
    private int eglVersion;
    private boolean recordable;
    private boolean rgb565;
    private RendererEventCallback renderCallback;
    /**
     * reloading and probing are set on the caller thread by start and probe. They are cleared when
     * the render thread handles the matching event, or by clearEvents.
     */
    private boolean reloading;
    private boolean probing;
    /**
     * Loop condition of run; true from construction until exit clears it under the lock.
     */
    private boolean running;
    /**
     * Only one of surfaceTexture and surfaceHolder is bound at a time. start rejects the other
     * kind, and deinitEGL clears both so the next start can bind either.
     */
    private SurfaceTexture surfaceTexture;
    private SurfaceHolder surfaceHolder;
    private final Thread thisthread;

    /**
     * Work items for the render thread. GLDraw and GLRedraw share one branch, as do GLCapture and
     * GLCache.
     */
    enum GlEvent {
        GLInit,
        GLDeinit,
        GLReload,
        GLProbe,
        GLClear,
        GLDraw,
        GLRedraw,
        GLCapture,
        GLCache
    }

    /**
     * Implemented by the renderer; each method runs on the render thread from handleGlEvent or
     * run.
     */
    public interface GlEventHandler {
        /**
         * Called on GLInit once EGL is up. Returning true makes inited true and fires
         * onRendererReady; returning false fires onRendererFailed(false).
         */
        boolean onGLInit();

        /**
         * Returning false skips the buffer swap and the onRendererDrawn callback for that event.
         */
        boolean onGLDraw();

        /**
         * Called on GLReload while inited is temporarily false. Returning false leaves inited
         * false and reports onRendererFailed(true).
         */
        boolean onGLReload();

        /**
         * Only reached when inited is true. Returning false sends no callback and leaves probing
         * set.
         */
        boolean onGLProbe();

        /**
         * Called for GLCapture and GLCache only when inited is true and a callback is bound; the
         * result goes to onRendererCaptured.
         */
        Bitmap onGLCapture();

        /**
         * Called on GLClear after eglSwapBuffers has already presented the current frame.
         */
        void onGLClear();

        /**
         * Called on GLDeinit and again when the thread loop exits, each time before the EGL
         * context and surface are destroyed.
         */
        void onGLDeinit();
    }

    /**
     * Receives the outcome of each handled event on the render thread, not on the caller's thread.
     */
    public interface RendererEventCallback {
        void onRendererReady();

        void onRendererReloaded();

        /**
         * drawn is the result of eglSwapBuffers after a successful onGLDraw.
         */
        void onRendererDrawn(boolean drawn);

        /**
         * bitmap is null when the renderer was not inited.
         */
        void onRendererCaptured(Bitmap bitmap);

        /**
         * reload is true only after a failed onGLReload. Init failures, and probe or reload
         * attempted before init, report false.
         */
        void onRendererFailed(boolean reload);

        void onRendererProbed();

        /**
         * Fired on GLDeinit and on thread exit, before EGL teardown.
         */
        void onRendererReleased();

        void onSurfaceAvailable();

        void onSurfaceDestroyed();

        void onWindowAttached();

        void onWindowDetached();
    }

    /**
     * Starts the render thread at once, and the thread blocks in run until the first signal.
     * running must already be true when the thread starts, or run would skip its loop and tear
     * down immediately.
     */
    public EglHelper(GlEventHandler glRenderer) {
        this.glRenderer = glRenderer;
        this.id = -1;
        this.eventList = new ArrayList<>();
        this.lock = new Object();
        this.eglDisplay = null;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.eglVersion = -1;
        this.recordable = false;
        this.rgb565 = false;
        this.renderCallback = null;
        this.running = true;
        this.surfaceTexture = null;
        this.surfaceHolder = null;
        this.thisthread = new Thread(this);
        this.thisthread.start();
    }

    public final boolean getInProgress() {
        return this.inProgress;
    }

    public final void setInProgress(boolean value) {
        this.inProgress = value;
    }

    public final boolean getRgb565() {
        return this.rgb565;
    }

    public final void setRgb565(boolean rgb565) {
        this.rgb565 = rgb565;
    }

    public final boolean getRecordable() {
        return this.recordable;
    }

    public final void setRecordable(boolean recordable) {
        this.recordable = recordable;
    }

    public final int getEglVersion() {
        return this.eglVersion;
    }

    public final boolean stopping() {
        return this.deiniting;
    }

    /**
     * True only when no teardown is pending and no display exists. For example, after run exits,
     * eglDisplay is null and deiniting is false, so this returns true. Between stop and the
     * handling of GLDeinit it returns false.
     */
    public final boolean stopped() {
        return !this.deiniting && (this.eglDisplay == null || this.eglDisplay == EGL14.EGL_NO_DISPLAY);
    }

    public final boolean running() {
        return this.running;
    }

    public final boolean probing() {
        return this.probing;
    }

    public final boolean reloading() {
        return this.reloading;
    }

    // EGL config attribute list; channel sizes are RGB565 or RGBA8888
    private final int[] getAttributes(boolean rgb565, int eglVersion, boolean recordable) {
        // rgb565 selects 5/6/5 bits with no alpha, otherwise 8/8/8/8. For example, rgb565=true
        // yields red 5, green 6, blue 5 and alpha 0.
        int red = rgb565 ? 5 : 8;
        int green = rgb565 ? 6 : 8;
        int blue = rgb565 ? 5 : 8;
        int alpha = rgb565 ? 0 : 8;

        int[] attributes;
        // Only requests for eglVersion 3 or more can carry the recordable attribute; below 3 the
        // recordable argument does not change the list.
        if (eglVersion >= 3) {
            if (recordable) {
                attributes = new int[]{
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_RED_SIZE, red,
                        EGL14.EGL_GREEN_SIZE, green,
                        EGL14.EGL_BLUE_SIZE, blue,
                        EGL14.EGL_ALPHA_SIZE, alpha,
                        EGL14.EGL_RENDERABLE_TYPE, 68,
                        EGL_RECORDABLE_ANDROID, 1,
                        EGL14.EGL_NONE
                };
            } else {
                attributes = new int[]{
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_RED_SIZE, red,
                        EGL14.EGL_GREEN_SIZE, green,
                        EGL14.EGL_BLUE_SIZE, blue,
                        EGL14.EGL_ALPHA_SIZE, alpha,
                        EGL14.EGL_RENDERABLE_TYPE, 68,
                        EGL14.EGL_NONE
                };
            }
        } else {
            attributes = new int[]{
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, red,
                    EGL14.EGL_GREEN_SIZE, green,
                    EGL14.EGL_BLUE_SIZE, blue,
                    EGL14.EGL_ALPHA_SIZE, alpha,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
            };
        }

        // Every list ends with EGL_NONE, which eglChooseConfig uses to find the end of the
        // key/value pairs.
        return attributes;
    }

    /**
     * Maps each event to a log label; both callers use it only when VERBOSE logging is on.
     */
    private final String getGlEventString(GlEvent event) {
        switch (event) {
            case GLInit:
                return "GlInit";
            case GLDeinit:
                return "GlDeinit";
            case GLProbe:
                return "GlProbe";
            case GLReload:
                return "GlReload";
            case GLClear:
                return "GlClear";
            case GLDraw:
                return "GlDraw";
            case GLRedraw:
                return "GlRedraw";
            case GLCapture:
                return "GlCapture";
            case GLCache:
                return "GlCache";
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Asks EGL for at most one matching config and returns configs[0]. It returns null when
     * eglChooseConfig reports failure.
     */
    private final EGLConfig chooseEglConfig(int eglVersion, boolean recordable) {
        int[] numConfigs = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int[] attributes = this.getAttributes(this.rgb565, eglVersion, recordable);
        if (!EGL14.eglChooseConfig(this.eglDisplay, attributes, 0, configs, 0, 1, numConfigs, 0)) {
            Log.w(EglHelper.TAG, "unable to find RGB565 / " + eglVersion + " EGLConfig");
            return null;
        } else {
            return configs[0];
        }
    }

    /**
     * Creates a context of the given client version with no shared context. initEGL judges success
     * by reading eglGetError right after this call.
     */
    private final EGLContext createContext(EGLDisplay eglDisplay, EGLConfig eglConfig, int eglVersion) {
        int[] eglContextAttribs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, eglVersion, EGL14.EGL_NONE};
        return EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, eglContextAttribs, 0);
    }

    /**
     * Both overloads create a window surface with default attributes, from either a SurfaceTexture
     * or a SurfaceHolder as the native window.
     */
    private final EGLSurface createSurface(EGLDisplay eglDisplay, EGLConfig eglConfig, SurfaceTexture surface) {
        int[] surfaceAttribs = new int[]{EGL14.EGL_NONE};
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);
    }

    private final EGLSurface createSurface(EGLDisplay eglDisplay, EGLConfig eglConfig, SurfaceHolder surface) {
        int[] surfaceAttribs = new int[]{EGL14.EGL_NONE};
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);
    }

    /**
     * Returns false without queuing while a teardown is pending; otherwise it returns whether
     * signal queued the event.
     */
    public final boolean capture() {
        return this.deiniting ? false : this.signal(GlEvent.GLCapture);
    }

    public final boolean cache() {
        return this.deiniting ? false : this.signal(GlEvent.GLCache);
    }

    /**
     * Builds the display, context and surface in that order and makes them current on the render
     * thread. It returns false when a display already exists or when any step throws; in the
     * throwing case deinitEGL undoes whatever was created.
     */
    private final boolean initEGL() {
        if (this.eglDisplay != null && this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
            SenaoMediaPlayer.LOG.INSTANCE.w(EglHelper.TAG, "[" + this.id + "] EGL already inited");
            return false;
        } else {
            try {
                SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] EGL init...");
                this.eglDisplay = EGL14.eglGetDisplay(0);
                if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
                    throw new RuntimeException("GL no display: " + EGL14.eglGetError());
                }

                int[] version = new int[2];
                // version receives the major and minor EGL version in slots 0 and 1; they are only
                // logged.
                EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1);
                if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] EGL version: " + version[0] + "." + version[1]);
                }

                EGLConfig eglConfig = null;
                // A GLES 3 attempt is made only when at least 3 was requested. Success is judged
                // by eglGetError rather than by the returned context.
                if (this.eglVersion >= 3) {
                    eglConfig = this.chooseEglConfig(this.eglVersion, this.recordable);
                    if (eglConfig != null) {
                        EGLContext context = this.createContext(this.eglDisplay, eglConfig, 3);
                        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                            this.eglContext = context;
                            this.eglVersion = 3;
                        }
                    }
                }

                // fall back to a GLES 2 context
                if (this.eglContext == EGL14.EGL_NO_CONTEXT) {
                    // Example: GLES 3 is requested but unsupported, so the context stays unset.
                    // eglVersion then drops to 2 and a GLES 2 config and context are tried. If
                    // that also reports an error, eglVersion becomes -1 and the check below
                    // throws.
                    this.eglVersion = 2;
                    eglConfig = this.chooseEglConfig(2, this.recordable);
                    if (eglConfig != null) {
                        this.eglContext = this.createContext(this.eglDisplay, eglConfig, 2);
                    }

                    if (EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
                        this.eglVersion = -1;
                    }
                }

                if (this.eglVersion < 0 || this.eglContext == EGL14.EGL_NO_CONTEXT) {
                    throw new RuntimeException("GL no context: " + EGL14.eglGetError());
                }

                // eglConfig is the config that produced the context, so the surface matches it.
                // The texture wins when both targets are set.
                if (this.surfaceTexture != null) {
                    this.eglSurface = this.createSurface(this.eglDisplay, eglConfig, this.surfaceTexture);
                } else if (this.surfaceHolder != null) {
                    this.eglSurface = this.createSurface(this.eglDisplay, eglConfig, this.surfaceHolder);
                }

                // With neither target bound, eglSurface stays EGL_NO_SURFACE and init fails here.
                if (this.eglSurface == null || this.eglSurface == EGL14.EGL_NO_SURFACE) {
                    throw new RuntimeException("GL no surface: " + EGL14.eglGetError());
                }

                // The same surface is bound for draw and read, so later eglSwapBuffers calls
                // present it.
                if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                    throw new RuntimeException("GL make current error: " + EGL14.eglGetError());
                }

                // These queries only feed the log line below.
                int[] oglApiVersion = new int[1];
                EGL14.eglQueryContext(this.eglDisplay, this.eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, oglApiVersion, 0);
                String vendor = EGL14.eglQueryString(this.eglDisplay, EGL14.EGL_VENDOR);
                String eglVersionName = EGL14.eglQueryString(this.eglDisplay, EGL14.EGL_VERSION);
                SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, (new StringBuilder()).append("[").append(this.id).append("] EGL init OK (").append(this.eglVersion).append("), client version ").append(oglApiVersion[0]).append(", by ").append(vendor).append(" v").append(eglVersionName).append(this.recordable ? " recordable" : "").append(" (").append(this.rgb565 ? "RGB565" : "RGBA8888").append(").").toString());
                return true;
            } catch (Exception e) {
                // On any failure the partial EGL state is released; deinitEGL also drops the bound
                // surface target.
                SenaoMediaPlayer.LOG.INSTANCE.printStackTrace(EglHelper.TAG, e);
                this.deinitEGL();
                return false;
            }
        }
    }

    /**
     * Handles a partly built state: the context and surface are destroyed only if they exist,
     * after the current binding is released, and a display that was never obtained stays null.
     */
    private final void deinitEGL() {
        SenaoMediaPlayer.LOG.INSTANCE.d(TAG, "[" + this.id + "] EGL deinit...");
        if (this.eglDisplay != null) {
            if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                EGL14.eglMakeCurrent(this.eglDisplay, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
                if (this.eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
                }

                if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
                }

                EGL14.eglTerminate(this.eglDisplay);
            }

            // Sets EGL_NO_DISPLAY rather than null, so the next initEGL sees no display and
            // rebuilds it.
            this.eglDisplay = EGL14.EGL_NO_DISPLAY;
            this.eglContext = EGL14.EGL_NO_CONTEXT;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
        }

        this.eglVersion = -1;
        // Clearing the targets means start must be called again with a surface before another init
        // can succeed.
        this.surfaceTexture = null;
        this.surfaceHolder = null;
        SenaoMediaPlayer.LOG.INSTANCE.d(TAG, "[" + this.id + "] EGL deinit OK.");
    }

    // queues an event for the render thread and wakes it when the queue was empty
    private final boolean signal(GlEvent event) {
        synchronized (this.lock) {
            // Once exit has cleared running, events are refused and false is returned.
            if (!this.running) {
                return false;
            }

            // deiniting is raised when the event is queued, so capture and cache are refused even
            // before the render thread reaches the teardown.
            if (event == EglHelper.GlEvent.GLDeinit) {
                this.deiniting = true;
            }

            if (SenaoMediaPlayer.Companion.getVERBOSE$senaoMediaPlayer3_release()) {
                SenaoMediaPlayer.LOG.INSTANCE.i(TAG, "[" + this.id + "] signal " + this.getGlEventString(event));
            }

            this.eventList.add(event);
            // run waits only when the queue is empty, so only the first event added to an empty
            // queue needs a notify.
            if (this.eventList.size() == 1) {
                this.lock.notify();
            }
        }

        return true;
    }

    /**
     * Handles one event on the render thread. Callbacks are invoked synchronously here, so a slow
     * callback delays every later event.
     */
    private final void handleGlEvent(GlEvent event) {
        this.inProgress = true;
        SenaoMediaPlayer.Companion companion = SenaoMediaPlayer.Companion;
        if (companion.getVERBOSE$senaoMediaPlayer3_release()) {
            SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] handle event: " + this.getGlEventString(event));
        }

        RendererEventCallback callback;
        switch (event) {
            case GLCache:
            case GLCapture:
                // Without a bound callback the capture is skipped entirely, because there is
                // nowhere to deliver the bitmap.
                if (this.renderCallback != null) {
                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] GLCapture starts...");
                    }

                    Bitmap btm = null;
                    if (this.inited) {
                        btm = this.glRenderer.onGLCapture();
                    }

                    callback = this.renderCallback;
                    callback.onRendererCaptured(btm);
                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] GLCapture done.");
                    }
                }
                break;
            case GLClear:
                if (this.inited) {
                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " starts...");
                    }

                    // The swap happens before onGLClear runs, so whatever onGLClear renders is
                    // presented by a later swap, not this one.
                    EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
                    this.glRenderer.onGLClear();
                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " done.");
                    }
                } else if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "no clear since not inited.");
                }
                break;
            case GLDeinit:
                if (!this.inited) {
                    SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "not inited, try deinit anyway...");
                }

                // inited drops first so that events queued after the teardown are skipped as not
                // inited.
                this.inited = false;
                if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " starts...");
                }

                // The renderer releases its resources while the context is still current, and only
                // then is EGL destroyed.
                this.glRenderer.onGLDeinit();
                callback = this.renderCallback;
                if (callback != null) {
                    callback.onRendererReleased();
                }

                this.deinitEGL();
                this.renderCallback = null;
                // Clearing deiniting lets capture and cache queue again and lets stopped report
                // true.
                this.deiniting = false;
                if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " done.");
                }
                break;
            case GLDraw:
            case GLRedraw:
                if (this.inited) {
                    boolean drawed = false;

                    try {
                        if (companion.getVERBOSE$senaoMediaPlayer3_release()) {
                            SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] GLDraw starts...");
                        }

                        // A false return from onGLDraw means nothing new was drawn, so the frame
                        // is neither swapped nor reported.
                        if (this.glRenderer.onGLDraw()) {
                            drawed = EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
                            callback = this.renderCallback;
                            if (callback != null) {
                                callback.onRendererDrawn(drawed);
                            }
                        } else if (companion.getVERBOSE$senaoMediaPlayer3_release()) {
                            SenaoMediaPlayer.LOG.INSTANCE.w(EglHelper.TAG, "redraw aborted.");
                        }

                        if (companion.getVERBOSE$senaoMediaPlayer3_release()) {
                            SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] GLDraw done.");
                        }
                    } catch (Exception e) {
                        // Exceptions from the draw are logged and swallowed, and inProgress is
                        // still reset below.
                        SenaoMediaPlayer.LOG.INSTANCE.printStackTrace(EglHelper.TAG, e);
                    }
                } else if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.w(EglHelper.TAG, "no redraw since not inited.");
                }
                break;
            case GLInit:
                if (this.inited) {
                    SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "already inited.");
                } else {
                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " starts...");
                    }

                    // inited becomes true only when EGL is up (set up now, or kept from an earlier
                    // init whose onGLInit failed) and onGLInit succeeds. On failure the callback
                    // gets onRendererFailed(false).
                    boolean eglUp = this.initEGL() || (this.eglDisplay != null && this.eglDisplay != EGL14.EGL_NO_DISPLAY);
                    if (eglUp && this.glRenderer.onGLInit()) {
                        callback = this.renderCallback;
                        if (callback != null) {
                            callback.onRendererReady();
                        }

                        this.inited = true;
                    } else {
                        callback = this.renderCallback;
                        if (callback != null) {
                            callback.onRendererFailed(false);
                        }
                    }

                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " done.");
                    }
                }
                break;
            case GLProbe:
                if (!this.inited) {
                    // A probe before init reports a non-reload failure, then falls through to
                    // clear probing.
                    SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "not inited, try probe failed.");
                    callback = this.renderCallback;
                    if (callback != null) {
                        callback.onRendererFailed(false);
                    }
                } else if (this.glRenderer.onGLProbe()) {
                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " starts...");
                    }

                    callback = this.renderCallback;
                    if (callback != null) {
                        callback.onRendererProbed();
                    }

                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " done.");
                    }
                } else {
                    // This break skips the probing reset below, so probing stays true after
                    // onGLProbe returns false.
                    break;
                }

                this.probing = false;
                break;
            case GLReload:
                if (!this.inited) {
                    SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "not inited, try reload failed.");
                    callback = this.renderCallback;
                    if (callback != null) {
                        callback.onRendererFailed(false);
                    }
                } else {
                    // inited is false while onGLReload runs and becomes true again only if the
                    // reload succeeds.
                    this.inited = false;
                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " starts...");
                    }

                    if (this.glRenderer.onGLReload()) {
                        callback = this.renderCallback;
                        if (callback != null) {
                            callback.onRendererReloaded();
                        }

                        this.inited = true;
                    } else {
                        callback = this.renderCallback;
                        if (callback != null) {
                            callback.onRendererFailed(true);
                        }
                    }

                    if (companion.getDEBUG$senaoMediaPlayer3_release()) {
                        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] " + event.name() + " done.");
                    }
                }

                // reloading is cleared whether or not the reload ran.
                this.reloading = false;
        }

        this.inProgress = false;
    }

    public final boolean clear() {
        return this.signal(EglHelper.GlEvent.GLClear);
    }

    /**
     * GLDraw and GLRedraw go through the same branch; both calls return false only after exit.
     */
    public final boolean enableDraw() {
        return this.signal(EglHelper.GlEvent.GLDraw);
    }

    /**
     * Reads the queue under the lock because signal and run modify it from other threads.
     */
    public final boolean hasEvents() {
        synchronized (this.lock) {
            return !this.eventList.isEmpty();
        }
    }

    public final boolean redraw() {
        return this.signal(EglHelper.GlEvent.GLRedraw);
    }

    /**
     * Event loop: waits under the lock for a queued event, takes the oldest, and handles it
     * outside the lock so signal callers are not blocked by GL work.
     */
    @Override
    public void run() {
        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] thread started...");

        while (this.running) {
            GlEvent event;
            try {
                synchronized (this.lock) {
                    if (this.eventList.isEmpty()) {
                        // The lock is released during wait, and signal or exit wakes it. An
                        // interrupt, or a remove on a list that is still empty after waking,
                        // throws into the catch, and the loop checks running again.
                        this.lock.wait();
                    }

                    // After exit, remaining events are dropped rather than handled.
                    if (this.running) {
                        event = this.eventList.remove(0);
                    } else {
                        event = null;
                    }
                }
            } catch (Exception ignored) {
                continue;
            }

            if (event != null) {
                this.handleGlEvent(event);
            }
        }

        // Teardown on exit mirrors GLDeinit but sets eglDisplay to null afterwards.
        this.inited = false;
        synchronized (this.lock) {
            // Pending events are discarded because no thread will handle them.
            this.eventList.clear();
        }

        SenaoMediaPlayer.LOG.INSTANCE.d(EglHelper.TAG, "[" + this.id + "] loop exited, OpenGL deinit...");
        this.glRenderer.onGLDeinit();
        RendererEventCallback callback = this.renderCallback;
        if (callback != null) {
            callback.onRendererReleased();
        }

        this.deinitEGL();
        this.eglDisplay = null;
        this.renderCallback = null;
        this.deiniting = false;
        SenaoMediaPlayer.LOG.INSTANCE.d(TAG, "[" + this.id + "] thread exited.");
    }

    /**
     * Requires the state left by start: exactly one bound target and a callback. For example,
     * after stop, deinitEGL has cleared both targets, so probe throws until start binds a surface
     * again.
     */
    public final void probe() {
        if (!this.running) {
            SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "[" + this.id + "] probe a dead thread!");
        } else if ((this.surfaceTexture == null && this.surfaceHolder == null) || (this.surfaceTexture != null && this.surfaceHolder != null)) {
            throw new RuntimeException("EglHelper should probe with valid SurfaceView or TextureView");
        } else if (this.renderCallback == null) {
            throw new RuntimeException("EglHelper should probe with valid callback");
        } else {
            SenaoMediaPlayer.LOG.INSTANCE.i(EglHelper.TAG, "[" + this.id + "] probe EGL helper...");
            this.probing = true;
            this.signal(GlEvent.GLProbe);
        }
    }

    /**
     * The first call binds the holder and callback and queues GLInit. A later call while inited
     * must pass the same holder and callback, and queues GLReload instead. Example: start(H, C),
     * then after init start(H, C) reloads, while start(H2, C) throws.
     */
    public final void start(int id, int eglVersion, boolean rgb565, boolean recordable, SurfaceHolder surfaceHolder, RendererEventCallback callback) {
        if (!this.running) {
            SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "[" + id + "] wake up a dead thread!");
        } else {
            this.id = id;
            // The requested version is kept only before init, so a reload reuses the version that
            // was actually created.
            if (!this.inited) {
                this.eglVersion = eglVersion;
            }
            // recordable and rgb565 are stored even on reload, but they affect the EGL config only
            // at the next initEGL.
            this.recordable = recordable;
            this.rgb565 = rgb565;
            // These checks run after id and the format fields are updated, so a rejected call
            // still changes those fields.
            if (surfaceHolder == null) {
                throw new RuntimeException("EglHelper should start with valid SurfaceView and callback");
            } else if (this.surfaceTexture != null) {
                throw new RuntimeException("EglHelper should start with either SurfaceView or TextureView");
            } else if (!this.inited || (surfaceHolder == this.surfaceHolder && callback == this.renderCallback)) {
                GlEvent event;
                // inited is written by the render thread, so whether this call becomes a reload
                // depends on whether GLInit has already been handled.
                if (this.inited) {
                    SenaoMediaPlayer.LOG.INSTANCE.i(TAG, "[" + id + "] reload EGL helper...surface (" + (this.rgb565 ? "RGB565" : "RGBA8888") + ")");
                    this.reloading = true;
                    event = GlEvent.GLReload;
                } else {
                    SenaoMediaPlayer.LOG.INSTANCE.i(TAG, "[" + id + "] start EGL helper...surface (" + (this.rgb565 ? "RGB565" : "RGBA8888") + ")");
                    this.surfaceHolder = surfaceHolder;
                    this.renderCallback = callback;
                    event = GlEvent.GLInit;
                }

                this.signal(event);
            } else {
                throw new RuntimeException("EglHelper should bind to same MediaPlayer and SurfaceView");
            }
        }
    }

    /**
     * Same rules as the SurfaceHolder overload, with the texture as the bound target.
     */
    public final void start(int id, int eglVersion, boolean rgb565, boolean recordable, SurfaceTexture surfaceTexture, RendererEventCallback callback) {
        if (!this.running) {
            SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "[" + id + "] wake up a dead thread!");
        } else {
            this.id = id;
            if (!this.inited) {
                this.eglVersion = eglVersion;
            }
            this.recordable = recordable;
            this.rgb565 = rgb565;
            if (surfaceTexture == null) {
                throw new RuntimeException("EglHelper should start with valid TextureView and callback");
            } else if (this.surfaceHolder != null) {
                throw new RuntimeException("EglHelper should start with either SurfaceView or TextureView");
            } else if (!this.inited || (surfaceTexture == this.surfaceTexture && callback == this.renderCallback)) {
                if (this.inited) {
                    SenaoMediaPlayer.LOG.INSTANCE.i(TAG, "[" + id + "] reload EGL helper...texture (" + (this.rgb565 ? "RGB565" : "RGBA8888") + ")");
                    this.reloading = true;
                    this.signal(GlEvent.GLReload);
                } else {
                    SenaoMediaPlayer.LOG.INSTANCE.i(TAG, "[" + id + "] start EGL helper...texture (" + (this.rgb565 ? "RGB565" : "RGBA8888") + ")");
                    this.surfaceTexture = surfaceTexture;
                    this.renderCallback = callback;
                    this.signal(GlEvent.GLInit);
                }
            } else {
                throw new RuntimeException("EglHelper should bind to same MediaPlayer and TextureView");
            }
        }
    }

    /**
     * Queues EGL teardown but keeps the thread, so start can init again later. It does nothing
     * after exit.
     */
    public final void stop() {
        if (this.running) {
            SenaoMediaPlayer.LOG.INSTANCE.i(EglHelper.TAG, "[" + this.id + "] stop EGL helper...");
            this.signal(GlEvent.GLDeinit);
        }
    }

    /**
     * Drops all pending events and resets the flags those events would have cleared; an event
     * already being handled still completes.
     */
    public final void clearEvents() {
        synchronized (this.lock) {
            this.eventList.clear();
            this.reloading = false;
            this.probing = false;
        }
    }

    /**
     * running goes false under the lock and the waiting thread is notified; run then discards the
     * queue and tears down EGL itself. Without the notify, a thread waiting on an empty queue
     * would never wake.
     */
    public final void exit() {
        synchronized (this.lock) {
            if (this.running) {
                if (SenaoMediaPlayer.Companion.getDEBUG$senaoMediaPlayer3_release()) {
                    SenaoMediaPlayer.LOG.INSTANCE.d(TAG, "[" + this.id + "] exit now...");
                }
                this.deiniting = true;
                this.running = false;
                this.lock.notify();
            }
        }
    }

    @Override
    protected final void finalize() {
        if (this.running) {
            SenaoMediaPlayer.LOG.INSTANCE.e(EglHelper.TAG, "[" + this.id + "] finalize without release!");
            this.exit();
        }
    }

    static {
        // EGL_RECORDABLE_ANDROID from EGLExt is the key getAttributes adds for recordable GLES 3
        // configs.
        EGL_RECORDABLE_ANDROID = EGLExt.EGL_RECORDABLE_ANDROID;
        TAG = "SenaoEglHelper";
        Companion = new Companion();
        EGL_RECORDABLE_ANDROID = EGLExt.EGL_RECORDABLE_ANDROID;
        TAG = "SenaoEglHelper";
    }

    /**
     * Has no members beyond its private constructor; the single instance is held in the static
     * field Companion.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
