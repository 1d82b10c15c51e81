/*
 * Exposes a local HTTP CONNECT proxy on a free loopback port and carries each tunnel through an
 * upstream SOCKS proxy that needs a username and password. The constructor binds the socket and
 * starts acceptLoop on a daemon pool; each accepted client is handled on that pool, which reads
 * the CONNECT header, opens the upstream socket, replies 200 and then starts two pipe threads that
 * copy bytes in each direction until either side closes. matches lets a caller check whether a
 * running bridge already serves the same upstream and credentials. close stops accepting and
 * interrupts the pool.
 */
package dev.valvilio.bot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SocksHttpBridge implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocksHttpBridge.class);
    private static final int CONNECT_HEADER_TIMEOUT_MS = 10_000;
    private static final int UPSTREAM_CONNECT_TIMEOUT_MS = 15_000;
    /**
     * Caps the CONNECT header at 16 KiB so a client that never sends the blank line cannot grow
     * the buffer without limit.
     */
    private static final int MAX_CONNECT_HEADER_BYTES = 16 * 1024;
    private static final int SOCKET_BUFFER_BYTES = 64 * 1024;

    private final InetSocketAddress socksAddress;
    private final String username;
    private final String password;
    private final ServerSocket serverSocket;
    private final ExecutorService executor;
    private final AtomicBoolean running = new AtomicBoolean(true);

    SocksHttpBridge(InetSocketAddress socksAddress, String username, String password) throws IOException {
        this.socksAddress = socksAddress;
        this.username = username;
        this.password = password;
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        // Port 0 lets the OS pick a free port, which getPort reads back; 50 is the accept backlog.
        this.serverSocket.bind(new InetSocketAddress("127.0.0.1", 0), 50);

        // Daemon threads keep the bridge from holding the JVM open; each live tunnel uses one pool
        // thread plus two pipe threads.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ValviLio-SocksHttpBridge");
            t.setDaemon(true);
            return t;
        });
        this.executor.execute(this::acceptLoop);

        LOGGER.info("[SocksHttpBridge] Listening on 127.0.0.1:{} -> SOCKS5 {}:{}",
                getPort(), socksAddress.getHostString(), socksAddress.getPort());
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Hosts are compared case-insensitively by host string, ports and credentials exactly.
     */
    boolean matches(InetSocketAddress address, String username, String password) {
        return this.socksAddress.getHostString().equalsIgnoreCase(address.getHostString())
                && this.socksAddress.getPort() == address.getPort()
                && this.username.equals(username)
                && this.password.equals(password);
    }

    boolean isRunning() {
        return running.get() && !serverSocket.isClosed();
    }

    private void acceptLoop() {
        // After close sets running to false, the blocked accept throws because the socket closed,
        // and the loop exits without logging it.
        while (running.get()) {
            try {
                Socket client = serverSocket.accept();
                executor.execute(() -> handle(client));
            } catch (IOException e) {
                if (running.get()) {
                    LOGGER.warn("[SocksHttpBridge] Accept failed: {}", e.getMessage());
                }
            }
        }
    }

    private void handle(Socket client) {
        try (Socket clientSocket = client) {
            tuneSocket(clientSocket);
            // A client that connects but sends no complete header gives up its thread after ten
            // seconds.
            clientSocket.setSoTimeout(CONNECT_HEADER_TIMEOUT_MS);
            String headers = readConnectHeaders(clientSocket);
            String firstLine = headers.split("\\r?\\n", 2)[0];
            if (firstLine == null || !firstLine.toUpperCase(Locale.ROOT).startsWith("CONNECT ")) {
                writeResponse(clientSocket, "HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n");
                return;
            }

            // For "CONNECT api.example.org:443 HTTP/1.1" the target is "api.example.org:443";
            // lastIndexOf splits on the final colon.
            String target = firstLine.split("\\s+", 3)[1];
            int colon = target.lastIndexOf(':');
            // Rejects targets with no host (":443"), no colon, or an empty port ("host:").
            if (colon <= 0 || colon == target.length() - 1) {
                writeResponse(clientSocket, "HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n");
                return;
            }

            String host = target.substring(0, colon);
            // A non-numeric port throws here; the outer catch logs it and the client socket is
            // closed with no response.
            int port = Integer.parseInt(target.substring(colon + 1));
            SocketFactory socksFactory = new AuthenticatedSocksSocketFactory(socksAddress, username, password);

            try (Socket upstream = socksFactory.createSocket()) {
                tuneSocket(upstream);
                upstream.connect(new InetSocketAddress(host, port), UPSTREAM_CONNECT_TIMEOUT_MS);
                // Read timeouts are cleared only after the upstream connects, so long idle tunnels
                // are not cut off.
                upstream.setSoTimeout(0);
                clientSocket.setSoTimeout(0);
                // The 200 is sent only after the upstream connection succeeds; before that, any
                // failure just closes the client.
                writeResponse(clientSocket, "HTTP/1.1 200 Connection Established\r\nProxy-Agent: ValviLio\r\n\r\n");
                pipeBoth(clientSocket, upstream);
            }
        } catch (Exception e) {
            LOGGER.debug("[SocksHttpBridge] CONNECT failed: {}", e.getMessage());
        }
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed; bytes the client sends
     * after the header stay in the socket for the pipe.
     */
    private static String readConnectHeaders(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
        int last4 = 0;
        int last2 = 0;
        boolean complete = false;
        int value;
        while ((value = in.read()) >= 0) {
            buffer.write(value);
            if (buffer.size() > MAX_CONNECT_HEADER_BYTES) {
                throw new IOException("CONNECT header is too large");
            }
            // The int keeps the last four bytes as older ones shift out; last2 is masked to keep
            // only the last two.
            last4 = (last4 << 8) | (value & 0xFF);
            last2 = ((last2 << 8) | (value & 0xFF)) & 0xFFFF;
            // Headers end at "\r\n\r\n" or at "\n\n"
            if (last4 == 0x0D0A0D0A || last2 == 0x0A0A) {
                complete = true;
                break;
            }
        }
        if (buffer.size() == 0) {
            throw new IOException("Empty CONNECT request");
        }
        if (!complete) {
            throw new IOException("Incomplete CONNECT request");
        }
        // ISO-8859-1 maps each byte to one char, so the header text is exact whatever the bytes
        // are.
        return buffer.toString(StandardCharsets.ISO_8859_1);
    }

    private static void tuneSocket(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setReceiveBufferSize(SOCKET_BUFFER_BYTES);
        socket.setSendBufferSize(SOCKET_BUFFER_BYTES);
    }

    private static void writeResponse(Socket socket, String response) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Blocks the handling thread until both directions end, so the try-with-resources in handle
     * does not close the sockets early.
     */
    private void pipeBoth(Socket left, Socket right) throws InterruptedException {
        Thread a = pipe(left, right);
        Thread b = pipe(right, left);
        a.join();
        b.join();
    }

    private Thread pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                // Closing both sockets when one direction ends makes the opposite pipe's blocked
                // read fail, so both threads finish.
                closeQuietly(from);
                closeQuietly(to);
            }
        }, "ValviLio-SocksHttpBridge-Pipe");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        running.set(false);
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // Interrupts pool threads; pipe threads are not in the pool and run until their sockets
        // close.
        executor.shutdownNow();
    }
}
