/*
 * start() gives each of the four loopback listeners a daemon accept thread, and each accepted
 * connection gets its own daemon worker. stop() clears the running flag and closes the listeners
 * and every accepted socket, so blocked reads and accepts fail and the threads end. A port given
 * as 0 is chosen by the system and read back through the port getters, while the flight port is
 * fixed. Commands, replies and stream frames share the layout built by packet: a 36-byte
 * little-endian header with the id at byte 0 and the payload length at byte 16, then the payload.
 * A reply's id is the command id plus one, except 0x1F, which is answered with 0x20. Both stream
 * sources take frame numbers from one counter under a lock, so their numbers interleave.
 */
package drone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the drone, a device that is not rebuilt. On 127.0.0.1 it sends 17-byte flight
 * frames on port 2001 from values that can be set, answers commands on its command port from
 * state that can be set, and streams JPEG frames that it draws and encodes (a counter in bits)
 * over HTTP at /ch1, and at a second picture address that a kind-1 packet can name.
 */
public class Drone {
    public static final int FLIGHT_PORT = 2001;

    /** A command the app sent: its id and payload. */
    public record Command(int id, byte[] payload) {
    }

    public volatile int satellites = 9, status, battery = 100, horizontal, vertical, flightSeconds;
    public volatile boolean cardPresent, recording, announcePicture;
    public volatile int freeSpace = 8 << 20;
    /** 8 for picture frames, 2 for video frames at /ch1; the picture address always sends 8. */
    public volatile int streamKind = 8;
    public volatile int frameMillis = 100;
    public final byte[] address = {127, 0, 0, 1};
    public final List<Command> received = new CopyOnWriteArrayList<>();

    private final ServerSocket flight, commands, stream, picture;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<OutputStream> flightClients = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private int counter;

    public Drone(int commandPort, int streamPort, int picturePort) throws IOException {
        flight = server(FLIGHT_PORT);
        commands = server(commandPort);
        stream = server(streamPort);
        picture = server(picturePort);
    }

    private static ServerSocket server(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    public int commandPort() {
        return commands.getLocalPort();
    }

    public int streamPort() {
        return stream.getLocalPort();
    }

    public int picturePort() {
        return picture.getLocalPort();
    }

    /** How many apps hold the flight link. */
    public int flightLinks() {
        return flightClients.size();
    }

    public void start() {
        running = true;
        accept(flight, socket -> flightClients.add(socket.getOutputStream()));
        accept(commands, this::serveCommands);
        accept(stream, socket -> serveStream(socket, false));
        accept(picture, socket -> serveStream(socket, true));
    }

    public void stop() {
        running = false;
        for (Closeable c : List.of(flight, commands, stream, picture)) {
            closeQuietly(c);
        }
        open.forEach(Drone::closeQuietly);
    }

    private interface Serve {
        void run(Socket socket) throws IOException;
    }

    private void accept(ServerSocket server, Serve serve) {
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    Thread worker = new Thread(() -> {
                        try {
                            serve.run(socket);
                        } catch (IOException ignored) {
                            closeQuietly(socket);
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends the current flight values to every connected app; a bad checksum when asked. */
    public void sendFlight(boolean goodChecksum) {
        byte[] frame = new byte[17];
        frame[0] = 0x66;
        frame[2] = (byte) satellites;
        frame[3] = (byte) status;
        ByteBuffer values = ByteBuffer.wrap(frame, 4, 10).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : new int[]{battery, 0, horizontal, vertical, flightSeconds}) {
            values.putShort((short) value);
        }
        byte sum = 0;
        for (int i = 1; i < 15; i++) {
            sum += frame[i];
        }
        frame[15] = (byte) (goodChecksum ? sum : sum + 1);
        for (OutputStream out : flightClients) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                flightClients.remove(out);
            }
        }
    }

    private static byte[] packet(int id, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(36 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) id).position(12);
        packet.putInt(0).putInt(payload.length).putInt((int) System.currentTimeMillis());
        packet.position(36);
        packet.put(payload);
        return packet.array();
    }

    private static byte[] status(int code, int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array();
    }

    /** The drone's answer to a command, from its state; null for a command it does not answer. */
    byte[] answer(int id, byte[] payload) {
        int storage = !cardPresent ? -1 : freeSpace <= 0 ? -6007 : 1;
        switch (id) {
            case 0x2B:
            case 0x39:
                return status(1, 4);
            case 0x50:
                byte[] disk = status(storage, storage == 1 ? 16 : 4);
                if (storage == 1) {
                    ByteBuffer.wrap(disk).order(ByteOrder.LITTLE_ENDIAN).putInt(12, freeSpace);
                }
                return disk;
            case 0xD2:
                return status(storage, 4);
            case 0x1B:
                recording |= storage == 1;
                return status(storage, 4);
            case 0x1D:
                byte[] state = status(1, 8);
                state[4] = (byte) (recording ? 1 : 0);
                return state;
            case 0x1F:
                recording = false;
                return status(1, 4);
            case 0x37:
                byte[] block = status(1, 12);
                System.arraycopy(address, 0, block, 8, 4);
                return block;
            default:
                return null;
        }
    }

    private void serveCommands(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        byte[] header = new byte[12], info = new byte[24];
        while (running) {
            in.readFully(header);
            in.readFully(info);
            byte[] payload = new byte[ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
            in.readFully(payload);
            int id = header[0] & 0xFF;
            received.add(new Command(id, payload));
            byte[] answer = answer(id, payload);
            if (answer != null) {
                out.write(packet(id == 0x1F ? 0x20 : id + 1, answer));
                out.flush();
            }
        }
    }

    /** Draws frame n: a background by source and a row of blocks that spell n in binary. */
    static byte[] jpeg(int n, boolean second) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(second ? new Color(40, 110, 60) : new Color(40, 60, 120));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        for (int bit = 0; bit < 8; bit++) {
            if ((n >> bit & 1) == 1) {
                g.fillRect(56 - bit * 8, 20, 7, 8);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void serveStream(Socket socket, boolean second) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        String request = in.readLine();
        while (!in.readLine().isEmpty()) {
            // request headers are not needed
        }
        OutputStream out = socket.getOutputStream();
        if (!second && (request == null || !request.startsWith("GET /ch1 "))) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
            socket.close();
            return;
        }
        out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
        if (!second && announcePicture) {
            byte[] where = new byte[12];
            System.arraycopy(address, 0, where, 4, 4);
            where[8] = (byte) picturePort();
            where[9] = (byte) (picturePort() >> 8);
            out.write(packet(1, where));
        }
        while (running) {
            int n;
            synchronized (this) {
                n = ++counter;
            }
            out.write(packet(second ? 8 : streamKind, jpeg(n, second)));
            out.flush();
            try {
                Thread.sleep(frameMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Runs the stand-in on its default ports, sending a flight frame every half second. */
    public static void main(String[] args) throws Exception {
        Drone drone = new Drone(54188, 8080, 8081);
        drone.start();
        System.out.println("drone stand-in on 127.0.0.1: flight 2001, commands 54188, stream 8080/ch1, picture 8081");
        while (true) {
            Thread.sleep(500);
            drone.flightSeconds++;
            drone.sendFlight(true);
        }
    }
}
