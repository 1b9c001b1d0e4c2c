// Stand-in for the device: the Wi-Fi hotspot of a type-40 board (its TCP port at 192.168.4.1:9008), used by the tests and the start command.
package com.app.unito.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * While a {@link WaterSystem} with the Wi-Fi part built in has its hotspot open (openWifi 9 over
 * BLE), the phone reaches the board at the fixed address the app names. Nothing here connects
 * there: {@link #install} sets the JVM's ProxySelector so that a socket to that address goes
 * through a SOCKS5 server on 127.0.0.1, which answers as the board; every other address keeps
 * the selector it had. On the socket the board takes its frames in plain (the water system's
 * bootloader frames included) and the ESP image AES-encrypted: the chunk count (setESPOTA2), the
 * chunks, then the end (setESPOTA5), after which it runs the new image. It answers in plain,
 * a frame with ACK in byte 7 for each encrypted write.
 */
public final class WifiLink {

    static final String HOTSPOT = "192.168.4.1";
    static final int PORT = 9008;
    /** The version text in an ESP application image (esp_app_desc_t), after its magic word. */
    static final int VERSION_AT = 0x30, MAGIC_AT = 0x20;

    private static volatile WaterSystem board;
    private static ServerSocket server;

    private WifiLink() {
    }

    /** Puts the board's hotspot in reach of the phone (it answers while ws.wifiOpen); returns ws. */
    public static synchronized WaterSystem install(WaterSystem ws) {
        board = ws;
        if (server == null) {
            try {
                server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread accept = new Thread(WifiLink::accept, "wifi-hotspot");
            accept.setDaemon(true);
            accept.start();
            ProxySelector previous = ProxySelector.getDefault();
            SocketAddress socks = new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return HOTSPOT.equals(uri.getHost()) && uri.getPort() == PORT ? List.of(new Proxy(Proxy.Type.SOCKS, socks)) : previous.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                    previous.connectFailed(uri, sa, e);
                }
            });
        }
        return ws;
    }

    private static void accept() {
        while (true) {
            try {
                Socket phone = server.accept();
                Thread t = new Thread(() -> serve(phone), "wifi-phone");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The SOCKS5 greeting and CONNECT, refused unless the hotspot is open; then the board. */
    private static void serve(Socket phone) {
        try (phone) {
            InputStream in = phone.getInputStream();
            OutputStream out = phone.getOutputStream();
            byte[] greeting = in.readNBytes(2);
            in.readNBytes(greeting[1]);
            // This picks "no authentication" without checking that the phone offered it among its
            // methods, which a SOCKS5 server checks before choosing.
            out.write(new byte[]{5, 0});
            // Only a 10-byte CONNECT request with an IPv4 address is read. Unlike a full SOCKS5
            // server, the command, address and port in it are never checked, and a domain-name or
            // IPv6 request would be misread.
            byte[] request = in.readNBytes(10);
            WaterSystem ws = board;
            boolean open = ws != null && ws.wifiOpen && request[3] == 1;
            out.write(new byte[]{5, (byte) (open ? 0 : 5), 0, 1, 0, 0, 0, 0, 0, 0});
            if (open) {
                talk(ws, in, out);
            }
        } catch (IOException e) {
            // the phone closed the connection
        }
    }

    private static void talk(WaterSystem ws, InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream pending = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int n;
        while ((n = in.read(buffer)) > 0) {
            pending.write(buffer, 0, n);
            byte[] b = pending.toByteArray();
            if (b[0] == 0 || b[0] == 0x55 || b[0] == 0x66) {
                int length = b[0] != 0 ? (b.length < 4 ? -1 : 10 + (b[1] == 0x02 || b[1] == 0x66 ? (b[2] & 0xFF) | (b[3] & 0xFF) << 8 : 0))
                        : b.length < 7 ? -1 : 9 + (b[6] & 0xFF);
                if (length < 0 || b.length < length) {
                    continue;
                }
                pending.reset();
                pending.write(b, length, b.length - length);
                byte[] reply = ws.answer(Arrays.copyOf(b, length), false);
                if (reply != null) {
                    out.write(reply);
                }
                continue;
            }
            byte[] plain = b.length % 16 == 0 && in.available() == 0 ? ws.decrypt(b) : null;
            if (plain == null) {
                continue;
            }
            pending.reset();
            if (WaterSystem.isFrame(plain) && plain[3] == 0x38 && plain[4] == (byte) 0xFE && plain[7] == 0x02) {
                image.reset();
            } else if (WaterSystem.isFrame(plain) && plain[3] == 0x38 && plain[4] == (byte) 0xFE && plain[7] == 0x05) {
                run(ws, image.toByteArray());
            } else if (!WaterSystem.isFrame(plain)) {
                image.write(plain, 0, plain.length);
            }
            out.write(ack(plain));
        }
    }

    /** The board takes the image once it holds an application description with a version. */
    private static void run(WaterSystem ws, byte[] image) {
        synchronized (ws) {
            ws.hubImage = image;
            if (image.length > VERSION_AT + 7 && image[MAGIC_AT] == 0x32 && image[MAGIC_AT + 1] == 0x54) {
                String version = new String(image, VERSION_AT, 7, StandardCharsets.US_ASCII);
                if (version.chars().allMatch(Character::isDigit)) {
                    ws.hubVersion = version;
                }
            }
        }
    }

    /** A plain ACK frame from the board (the ESP OTA id), as the app reads it: byte 7 = 0x06. */
    private static byte[] ack(byte[] request) {
        byte[] r = {0, (byte) 0x07, (byte) WaterSystem.HUB, 0x38, (byte) 0xFE, 2, 1, WaterSystem.ACK, 0, (byte) 0xFF};
        if (WaterSystem.isFrame(request)) {
            r[1] = request[2];
            r[2] = request[1];
        }
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += r[i] & 0xFF;
        }
        r[8] = (byte) sum;
        return r;
    }
}
