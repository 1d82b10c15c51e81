/*
 * Opens TCP connections through a SOCKS5 proxy, using the username and password held by this
 * factory. Every createSocket variant ends in the anonymous Socket subclass. Its connect dials the
 * proxy, then runs the greeting, the optional login and the CONNECT exchange before it returns.
 * The timeout given to connect bounds the TCP connect and each handshake read; after the
 * handshake, reads block with no limit. Local address and port arguments are ignored.
 */
package dev.valvilio.bot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * Сокеты через SOCKS5 с логином и паролем (RFC 1928, RFC 1929) этой фабрики, без общего
 * java.net.Authenticator. createSocket() даёт неподключённый сокет; connect(target, timeout)
 * подключается к прокси и просит его соединить с target.
 */
final class AuthenticatedSocksSocketFactory extends SocketFactory {

    /**
     * Address of the proxy itself; the endpoint passed to connect travels only inside the CONNECT
     * request.
     */
    private final InetSocketAddress socksAddress;
    private final String username;
    private final String password;

    AuthenticatedSocksSocketFactory(InetSocketAddress socksAddress, String username, String password) {
        this.socksAddress = socksAddress;
        this.username = username;
        this.password = password;
    }

    @Override
    public Socket createSocket() {
        // Returned unconnected; a caller that connects later gets the proxy dial and the handshake
        // inside its own connect call.
        return new Socket() {
            @Override
            public void connect(SocketAddress endpoint, int timeout) throws IOException {
                super.connect(socksAddress, timeout);
                // A timeout of 0, which connected() uses, means no limit on either the connect or
                // the handshake reads.
                setSoTimeout(timeout);
                // The endpoint must be an InetSocketAddress; any other SocketAddress type fails
                // here with a ClassCastException.
                handshake(this, (InetSocketAddress) endpoint);
                // Reset so that the handshake timeout does not cut off the caller's own reads
                // later.
                setSoTimeout(0);
            }
        };
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connected(new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        // The local address and port are dropped; the socket binds wherever the system chooses.
        return connected(new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connected(new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connected(new InetSocketAddress(address, port));
    }

    private Socket connected(InetSocketAddress target) throws IOException {
        Socket socket = createSocket();
        // A timeout of 0 means the proxy connect and the handshake wait indefinitely.
        socket.connect(target, 0);
        return socket;
    }

    private void handshake(Socket socket, InetSocketAddress target) throws IOException {
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // A null or empty username selects the no-authentication method, and the password is then
        // never sent.
        boolean auth = username != null && !username.isEmpty();

        // Приветствие: предлагаем только логин/пароль (0x02) или только «без аутентификации» (0x00)
        out.write(new byte[]{5, 1, (byte) (auth ? 2 : 0)});
        out.flush();
        if (in.readByte() != 5) throw new IOException("SOCKS5: неверная версия ответа");
        int method = in.readUnsignedByte();
        // The proxy must pick exactly the method offered; a refusal (0xFF) or any other code
        // aborts the connection.
        if (method != (auth ? 2 : 0)) throw new IOException("SOCKS5: прокси не принял способ входа " + method);

        if (auth) {
            byte[] user = username.getBytes(StandardCharsets.UTF_8);
            byte[] pass = (password != null ? password : "").getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            // RFC 1929 subnegotiation version 1, then the user and password, each prefixed by a
            // single length byte, so each must fit in 255 UTF-8 bytes.
            msg.write(1);
            msg.write(user.length);
            msg.write(user);
            msg.write(pass.length);
            msg.write(pass);
            send(out, msg);
            // The subnegotiation version byte is skipped; only the status byte after it decides
            // success.
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) throw new IOException("SOCKS5: неверный логин или пароль");
        }

        // CONNECT: имя хоста отдаём прокси, если адрес не разрешён локально
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // Version 5, command 1 (CONNECT), then a reserved zero byte.
        msg.write(new byte[]{5, 1, 0});
        // An unresolved address is sent as address type 3 with its host name, so the proxy does
        // the DNS lookup instead of this machine.
        if (target.isUnresolved()) {
            byte[] host = target.getHostString().getBytes(StandardCharsets.US_ASCII);
            msg.write(3);
            msg.write(host.length);
            msg.write(host);
        } else {
            byte[] addr = target.getAddress().getAddress();
            // A 4-byte address is sent as type 1 (IPv4) and a 16-byte address as type 4 (IPv6).
            msg.write(addr.length == 4 ? 1 : 4);
            msg.write(addr);
        }
        // The port goes big-endian; for example, 443 is sent as 0x01 then 0xBB.
        msg.write(target.getPort() >> 8);
        msg.write(target.getPort() & 0xFF);
        send(out, msg);

        // Skips the reply's version byte.
        in.readUnsignedByte();
        int reply = in.readUnsignedByte();
        if (reply != 0) throw new IOException("SOCKS5: CONNECT отклонён, код " + reply);
        // Skips the reserved byte; the next byte is the type of the bound address.
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        // The bound address is 4 bytes for IPv4, 16 for IPv6, or, for a domain, the length given
        // in the next byte; 2 port bytes follow. For example, a domain of length 9 consumes 11
        // bytes. After this, the stream carries only data from the target.
        int skip = type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte();
        in.readFully(new byte[skip + 2]);
    }

    /** Каждое сообщение — одной записью: простые SOCKS5-серверы читают его одним recv */
    private static void send(OutputStream out, ByteArrayOutputStream msg) throws IOException {
        msg.writeTo(out);
        out.flush();
    }
}
