/*
 * Robolectric tests that drive SenaoMediaPlayer over a SenaoTextureView, following the call order
 * of a live stream view. setUp reports GLES 2 support, mounts external storage and routes
 * MediaStore writes to MediaFiles, which keeps files in a temp folder. It then lays out the view,
 * gets the single-view player and hands the view a SurfaceTexture. Listener callbacks are recorded
 * in two synchronized lists, because waitFor polls them while idling the main looper. startStream
 * sets the source, surface size and decode and preview flags, then starts, unpauses and waits for
 * MSG_PLAY_START.
 */
package com.lorsara.util.mediaplayer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorsara.util.mediaplayer3.SenaoMediaPlayer.GLType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The live player as StreamViewActivity drives it, on the native stand-in (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class SenaoMediaPlayerTest {
    /** MediaStore as the player uses it: rows inserted, files written under a folder. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Set to a fresh temp directory in each setUp. Each row's file is named by the row's last
         * path segment.
         */
        static File dir;
        /**
         * Never cleared here. The recording test reads the last row added.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Row ids come from the list size, so the third insert returns the given URI plus /3 and
         * its file is dir/3. Registering an output-stream supplier with the shadow resolver makes
         * an openOutputStream on that row write to that file.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row;
            synchronized (rows) {
                rows.add(values);
                row = ContentUris.withAppendedId(uri, rows.size());
            }
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file(row));
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            });
            return row;
        }
        static File file(Uri uri) { return new File(dir, uri.getLastPathSegment()); }
        /**
         * Returns 1 only when the file was actually removed.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return file(uri).delete() ? 1 : 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<String> events = new ArrayList<>();
    private final List<Uri> results = new ArrayList<>();
    private SenaoTextureView view;
    private SenaoMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles = new ConfigurationInfo();
        // 0x20000 encodes GLES version 2.0, major in the high 16 bits and minor in the low 16.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaFiles.dir = java.nio.file.Files.createTempDirectory("media").toFile();
        // Registering under MediaStore.AUTHORITY makes the player's MediaStore inserts land in
        // MediaFiles.
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);

        view = new SenaoTextureView(context);
        // Gives the view a 640x480 size before the player and surface are attached.
        view.layout(0, 0, 640, 480);
        player = SenaoMediaPlayer.getInstance(context, view, SenaoMediaPlayer.PLAYER_ID_SINGLEVIEW);
        player.setSenaoMediaPlayEventListener(new SenaoMediaPlayerEventListener() {
            public void onPlayerProgressUpdate(long p, long d, boolean a, boolean b, SenaoMediaPlayer mp) { }
            // Each event is stored as "code message", so received() can match by prefix, for
            // example MSG_VIDEO_CHANGE + " 640x360".
            public void onPlayerEventReceived(int event, String message, SenaoMediaPlayer mp) {
                synchronized (events) { events.add(event + " " + message); }
            }
            // Recordings and snapshots share one queue, which nextResult takes oldest first.
            public void onPlayerRecordingFinished(Uri uri) { synchronized (results) { results.add(uri); } }
            public void onPlayerSnapshotFinished(Uri uri) { synchronized (results) { results.add(uri); } }
            public void onPlayerScreenMask(boolean masked) { }
        });
        // The platform hands the view its SurfaceTexture once laid out.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    }

    @After
    public void tearDown() {
        // The player is released before the view.
        SenaoMediaPlayer.releaseInstance(player);
        view.release();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times, about 5 s with 10 ms sleeps, running the main looper's pending
        // tasks each round. The final assert fails the test if the condition never became true.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private boolean received(String prefix) {
        // Callers end the prefix with a space, so a code such as 1 does not also match 10.
        synchronized (events) { return events.stream().anyMatch(e -> e.startsWith(prefix)); }
    }

    private Uri nextResult() throws Exception {
        waitFor(() -> { synchronized (results) { return !results.isEmpty(); } });
        synchronized (results) { return results.remove(0); }
    }

    private void startStream() throws Exception {
        player.prepare(true);
        player.enableFisheyeModel(false);
        // The stream is 640x360 while the surface is 640x480, so the reported video size must come
        // from the data source.
        player.setDataSource("rtsp://127.0.0.1:8554/stream1", 640, 360);
        player.resizeSurface(640, 480);
        player.enableDecode(true);
        player.enablePreview(true);
        player.start();
        player.pause(false);
        waitFor(() -> received(SenaoMediaPlayer.MSG_PLAY_START + " "));
    }

    @Test
    public void streamPlaysWithItsVideoSize() throws Exception {
        startStream();
        assertTrue(player.isPlaying());
        assertTrue(received(SenaoMediaPlayer.MSG_VIDEO_CHANGE + " 640x360"));
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
        waitFor(() -> received(SenaoMediaPlayer.MSG_RENDERER_READY + " "));
    }

    @Test
    public void snapshotAndRecordingEachWriteAFile() throws Exception {
        startStream();
        waitFor(() -> received(SenaoMediaPlayer.MSG_RENDERER_READY + " "));

        // Taken after MSG_RENDERER_READY, the condition the previous line waits for.
        player.snapshot("IPCamViewer", "snap1.jpg");
        Uri snapshot = nextResult();
        assertNotNull(snapshot);
        assertTrue(MediaFiles.file(snapshot).length() > 0);

        long begin = System.currentTimeMillis();
        assertTrue(player.startRecording("IPCamViewer", "rec1.avi"));
        // Keeps the recording open for 300 ms before stopping it.
        Thread.sleep(300);
        player.stopRecording();
        Uri recording = nextResult();
        assertNotNull(recording);
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(MediaFiles.file(recording))) {
            assertEquals(12, in.read(head));
        }
        // AVI files begin with "RIFF", then a 4-byte size, then "AVI ", which explains the 12
        // bytes read.
        assertEquals("RIFF", new String(head, 0, 4));
        assertEquals("AVI ", new String(head, 8, 4));
        // 640 * 360 * 3 / 2 is 345600 bytes, one 640x360 frame at 12 bits per pixel, so the file
        // must hold more than that.
        assertTrue(MediaFiles.file(recording).length() > 640 * 360 * 3 / 2);
        ContentValues row = MediaFiles.rows.get(MediaFiles.rows.size() - 1);
        assertEquals("video/avi", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // begin is taken before startRecording, and DATE_TAKEN must fall within 2 s of it.
        assertEquals(begin, row.getAsLong(MediaStore.MediaColumns.DATE_TAKEN), 2000);
    }

    @Test
    public void glTypesSwitchOnlyWithinTheirModel() {
        // Fisheye types are refused until the fisheye model is on. With it on, panorama is
        // accepted, but equirect and unknown are not. Once the equirect model is on, equirect is
        // accepted, fisheye is refused and plain is accepted.
        assertFalse(player.switchGLType(GLType.GLTYPE_FISHEYE, false));
        player.enableFisheyeModel(true);
        assertTrue(player.switchGLType(GLType.GLTYPE_PANORAMA, false));
        assertEquals(GLType.GLTYPE_PANORAMA, player.getGlType());
        assertFalse(player.switchGLType(GLType.GLTYPE_EQUIRECT, false));
        assertFalse(player.switchGLType(GLType.GLTYPE_UNKNOWN, false));
        player.enableEquirectangularModel(true);
        assertTrue(player.switchGLType(GLType.GLTYPE_EQUIRECT, false));
        assertFalse(player.switchGLType(GLType.GLTYPE_FISHEYE, false));
        assertTrue(player.switchGLType(GLType.GLTYPE_PLAIN, false));
        assertEquals(GLType.GLTYPE_PLAIN, player.getGlType());
    }
}
