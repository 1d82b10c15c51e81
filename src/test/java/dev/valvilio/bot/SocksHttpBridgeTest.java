/*
 * Checks SocksHttpBridge, which accepts HTTP CONNECT on a local port and tunnels through a SOCKS5
 * proxy with a username and password. An external SOCKS5 server process is started with fixed
 * credentials, and a local echo server is the target. A CONNECT with the right password must get a
 * 200 reply followed by the echoed bytes, and a wrong password must get nothing.
 */
package dev.valvilio.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTTP CONNECT bridge to a real SOCKS5 server (Debian's microsocks) with a username and password. */
class SocksHttpBridgeTest {
    private static Process microsocks;
    private static InetSocketAddress socks;
    private static ServerSocket echo;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Finds a free port and releases it so the proxy process can listen on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        microsocks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port),
                "-u", "bot", "-P", "secret").inheritIO().start();
        socks = new InetSocketAddress("127.0.0.1", port);
        echo = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (!echo.isClosed()) {
                try (Socket c = echo.accept()) {
                    // Echoes each connection's bytes back until the client closes, serving one
                    // connection at a time.
                    c.getInputStream().transferTo(c.getOutputStream());
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        // The process starts asynchronously, so this waits up to 50 times 100 ms, 5 seconds, for
        // its port to accept, stopping at the first successful connect.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        microsocks.destroy();
        echo.close();
    }

    private static String connect(String password) throws Exception {
        try (SocksHttpBridge bridge = new SocksHttpBridge(socks, "bot", password);
             Socket client = new Socket("127.0.0.1", bridge.getPort())) {
            // A stalled bridge makes the read throw after 5 seconds instead of hanging the test.
            client.setSoTimeout(5000);
            OutputStream out = client.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // "ping" is written right after the header without waiting for the reply, so the
            // bridge must forward bytes that arrive together with the CONNECT request.
            out.write("ping".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = client.getInputStream();
            StringBuilder sb = new StringBuilder();
            int b;
            while (!sb.toString().endsWith("ping") && (b = in.read()) >= 0) sb.append((char) b);
            return sb.toString();
        }
    }

    @Test
    void connectPassesThroughSocksOnlyWithRightCredentials() throws Exception {
        String ok = connect("secret");
        assertTrue(ok.startsWith("HTTP/1.1 200 Connection Established"), ok);
        assertTrue(ok.endsWith("\r\n\r\nping"), ok);
        // With the wrong password the stream ends before any byte arrives, so the result is empty.
        assertEquals("", connect("wrong"));
    }
}
