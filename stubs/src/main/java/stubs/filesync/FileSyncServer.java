package stubs.filesync;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the file-sync server the plugin fetches its ip databases, licence files and word
 * dictionary from (port 19038; see SyncRemoteFileUtil). A client sends {@code get <path>} with no
 * line end and keeps its side open; the server answers with the bytes of {@code <root>/<path>}
 * (nothing when the root holds no such file) and closes. It listens on loopback only.
 * <p>
 * Start: {@code java -cp target/classes stubs.filesync.FileSyncServer 19038 <root folder>}
 */
public final class FileSyncServer implements Closeable {
    private final ServerSocket serverSocket;
    private final Path root;

    public FileSyncServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "file-sync-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: FileSyncServer <port> <root folder>");
            System.exit(2);
        }
        FileSyncServer server = new FileSyncServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("file-sync stand-in serving " + server.root + " on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "file-sync-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed, or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            Path file = readRequest(socket);
            if (file != null) {
                Files.copy(file, socket.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            // the client sees the connection close
        }
    }

    /**
     * The request has no terminator, so it ends at a line break, at the end of input, as soon as it
     * names a file, or after half a second without more bytes.
     */
    private Path readRequest(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        socket.setSoTimeout(60 * 1000);
        while (true) {
            int n;
            try {
                n = in.read(buffer);
            } catch (SocketTimeoutException e) {
                break;
            }
            if (n < 0) {
                break;
            }
            request.write(buffer, 0, n);
            String text = request.toString(StandardCharsets.UTF_8);
            if (text.indexOf('\n') >= 0 || resolve(text) != null) {
                break;
            }
            socket.setSoTimeout(500);
        }
        return resolve(request.toString(StandardCharsets.UTF_8));
    }

    /**
     * The file a request names under the root, or null.
     */
    private Path resolve(String request) {
        String text = request.strip();
        if (!text.startsWith("get ")) {
            return null;
        }
        Path file = root.resolve(text.substring(4).strip().replaceFirst("^/+", "")).normalize();
        return file.startsWith(root) && Files.isRegularFile(file) ? file : null;
    }
}
