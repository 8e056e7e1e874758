package priravan;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Shuts the launcher down when the JVM exits, and sends the shutdown command to a running server.
 */
public class ShutdownHook extends Thread {

    private final Launcher launcher;

    public ShutdownHook(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {
        launcher.shutdown();
    }

    /**
     * Sends the embedded server's default shutdown command to the control port on the loopback
     * address.
     */
    public static void shutdown(int port) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            out.write("SHUTDOWN".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
