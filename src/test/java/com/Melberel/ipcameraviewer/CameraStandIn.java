/*
 * The constructor blocks until the script's first output line begins with ready, and throws with
 * that line otherwise, including at end of stream. The script gets the user, the password, a new
 * temporary folder and UDP port 0.
 */
package com.Melberel.ipcameraviewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Runs stubs/camera/camera.py on a free port for a test; stop() ends it. */
public final class CameraStandIn {
    public final int port;
    private final Process process;

    public CameraStandIn(String user, String password) throws Exception {
        // Opened on port 0 only to learn a free port, and closed before the script binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File folder = Files.createTempDirectory("camera").toFile();
        process = new ProcessBuilder("python3", "stubs/camera/camera.py", "--port", "" + port,
                "--user", user, "--password", password, "--folder", folder.getPath(), "--udp-port", "0")
                .redirectErrorStream(true).start();
        // Error output is merged into this stream, so an early error line fails the check and
        // appears in the exception.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("ready")) throw new IllegalStateException("stand-in: " + line);
    }

    public void stop() {
        process.destroy();
    }
}
