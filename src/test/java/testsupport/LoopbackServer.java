/*
 * Runs a one-thread HTTP server on loopback for tests, serving connections one at a time. Each
 * request head is recorded in requests and passed to the handler, and close ends the accept loop.
 * A connection that the handler leaves open is never read again, which lets a test leave a
 * response hanging.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A raw HTTP server on 127.0.0.1 for tests: each request's head is recorded and handed to the
 * handler, which writes the response bytes exactly as given.
 */
public class LoopbackServer implements AutoCloseable {

    public interface Handler {
        /** Writes the response; returns true to close the connection afterwards. */
        boolean respond(String requestHead, OutputStream out) throws IOException;
    }

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final ServerSocket server;

    public LoopbackServer(final Handler handler) throws IOException {
        // Port 0 takes any free port, which url reads back. The server uses a backlog of 50 and
        // listens on loopback only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        String head = readHead(s.getInputStream());
                        requests.add(head);
                        // Only one request is served per connection: the head is read once, and
                        // the socket is not read again.
                        if (handler.respond(head, s.getOutputStream())) {
                            s.close();
                        }
                        s.getOutputStream().flush();
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int ch;
        // Reads byte by byte up to the blank line that ends the head, so no body bytes are taken.
        // At end of stream it returns whatever was read.
        while ((ch = in.read()) != -1) {
            bos.write(ch);
            if (bos.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                break;
            }
        }
        return bos.toString("ISO-8859-1");
    }

    @Override
    public void close() throws IOException {
        // Closing makes the pending accept throw, and the loop then stops because the socket is
        // closed.
        server.close();
    }
}
