// A plain stand-in for a DM database server, for the tests and the README's example: it speaks
// only the part of DM's wire protocol that the DM JDBC driver needs to log in, run
// "set schema NAME" and close. Start it alone with: java stubs/DmServer.java PORT SCHEMA...
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmServer {
    private static final Pattern SET_SCHEMA = Pattern.compile("(?i)set\\s+schema\\s+(\\S+)");

    /** Connections whose socket is still open. */
    public static final AtomicInteger OPEN = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    /** Listens on the loopback address (port 0: a free one); each connection gets a thread. */
    public static ServerSocket start(int port, String... schemas) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, schemas)).start();
                }
            } catch (IOException closed) {
                // the server socket was closed
            }
        }).start();
        return server;
    }

    private static void serve(Socket socket, String[] schemas) {
        String schema = null;
        OPEN.incrementAndGet();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[64];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer body = ByteBuffer.wrap(new byte[h.getInt(6)]).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(body.array());
                ByteBuffer reply = ByteBuffer.allocate(64 + 1024).order(ByteOrder.LITTLE_ENDIAN);
                reply.position(64);
                switch (h.getShort(4)) {
                    case 200: // startup: UTF-8, message version 1, no encryption; server version "8"
                        reply.putInt(28, 1).putShort(48, (short) 1).put(new byte[16]);
                        putString(reply, "8");
                        break;
                    case 1: // login: any user and password; the current schema is the user upper-cased
                        schema = getString(body).toUpperCase(Locale.ROOT);
                        reply.put(new byte[16]);
                        putString(reply, "");
                        putString(reply, schema);
                        reply.put(new byte[28]);
                        break;
                    case 5: // execute direct: the SQL text ends with a NUL byte
                        String sql = new String(body.array(), 0, body.limit() - 1, StandardCharsets.UTF_8);
                        Matcher m = SET_SCHEMA.matcher(sql);
                        if (m.matches() && !Arrays.asList(schemas).contains(m.group(1))) {
                            reply.putInt(10, -2103).put(new byte[12]);
                            putString(reply, "no schema " + m.group(1));
                        } else if (m.matches()) {
                            schema = m.group(1);
                            reply.putShort(20, (short) 153);
                            putString(reply, schema);
                        }
                        break;
                    default: // statement allocation and all else: a plain success
                }
                reply.putInt(6, reply.position() - 64);
                byte check = 0;
                for (int i = 0; i < 19; i++) {
                    check ^= reply.get(i);
                }
                reply.put(19, check);
                out.write(reply.array(), 0, reply.position());
            }
        } catch (IOException ended) {
            // the client closed the connection
        } finally {
            OPEN.decrementAndGet();
        }
    }

    private static String getString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void putString(ByteBuffer buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length).put(bytes);
    }
}
