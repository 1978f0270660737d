/*
 * Runs the camera link as a singleton driven by start, stop and setUrl. start launches two workers
 * tagged with a generation number. One is a command connect on a single-thread executor, which
 * then spawns a reader that forwards each answer packet to the static handler. The other is a
 * stream thread that sends an HTTP/1.0 GET to the current URL, decodes kinds 8 and 2 of the body's
 * packets as JPEG frames for display, saving and recording, and hands every packet to the
 * DataListeners. stop bumps the generation and closes both sockets, so workers from an earlier
 * start exit without touching a later session.
 */
package com.melbelio.jinxingda.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.view.VideoRenderer;
import com.melbelio.jinxingda.view.WFImageView;
import com.zennora.DataListener;
import com.zennora.PacketHeaders;
import com.zennora.PacketInfo;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera link: a command socket to the host and port of serverSocketUrl, and the packet
 * stream read from the body of an HTTP GET of the current URL. Frames go to the attached
 * WFImageView, else to the renderer, and can be saved or recorded into an MP4.
 */
public class StreamController {
    private static final String TAG = "StreamController";
    private static StreamController instance;
    private static volatile Handler handler;

    /**
     * Copy-on-write because the stream thread iterates it while other threads add and remove
     * listeners.
     */
    private final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();
    private final Map<String, String> options = new HashMap<String, String>();
    /**
     * One thread runs both the command connect and every sendCommand. Commands queued just after
     * start therefore wait until the connect attempt has finished, and sequence is only touched
     * from this thread.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    private String url = MyApplication.serverUrl;
    private volatile VideoRenderer renderer;
    private volatile WFImageView imageView;
    private volatile boolean connected;
    /**
     * Bumped by every start and stop; each worker keeps the value it was started with and stops
     * acting once the two differ.
     */
    private volatile int generation;
    private boolean started;
    private Socket commandSocket;
    private Socket streamSocket;
    private int sequence;
    /**
     * Raw bytes of the last frame that decoded, so saveFile writes the JPEG as received without
     * re-encoding it.
     */
    private volatile byte[] lastJpeg;

    private String videoFile;
    private FileChannelWrapper videoChannel;
    private MP4Muxer muxer;
    private MuxerTrack track;
    private long videoStart;
    private long lastPts;
    private int frameNo;

    /**
     * Lazy singleton guarded by the class lock, the same lock release takes to clear the instance.
     */
    public static synchronized StreamController getInstance() {
        if (instance == null) {
            instance = new StreamController();
        }
        return instance;
    }

    /** Answers go to this handler as message 143923; with none, they are dropped. */
    public static void setHandler(Handler h) {
        handler = h;
    }

    public static void releaseAll() {
        StreamController controller = instance;
        if (controller != null) {
            controller.release();
        }
        handler = null;
    }

    public void setDataListener(DataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDataListener(DataListener listener) {
        listeners.remove(listener);
    }

    public void setRenderer(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setImageView(WFImageView view) {
        imageView = view;
    }

    public void setOption(String key, String value) {
        options.put(key, value);
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void setUrl(String url) {
        this.url = url;
        stop();
        start();
    }

    /** Opens the command link and the stream of the current URL, each on a thread of its own. */
    public synchronized void start() {
        // A second start without a stop in between does nothing, so one session never gets two
        // stream threads.
        if (started) {
            return;
        }
        started = true;
        final int gen = ++generation;
        // Captured now so a later setUrl cannot change the address a running thread uses.
        final String target = url;
        commands.execute(new Runnable() {
            @Override
            public void run() {
                openCommandLink(gen);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                readStream(target, gen);
            }
        }, "stream").start();
    }

    public synchronized void stop() {
        started = false;
        generation++;
        connected = false;
        // Closing the sockets makes workers blocked in connect or read fail with an IOException
        // and exit. Nulling the fields keeps sendCommand from writing to a closed link.
        closeQuietly(streamSocket);
        closeQuietly(commandSocket);
        streamSocket = null;
        commandSocket = null;
    }

    public void release() {
        stop();
        stopCapture();
        listeners.clear();
        imageView = null;
        renderer = null;
        // Clears the singleton only if it is still this one, so getInstance builds a fresh
        // controller afterwards.
        synchronized (StreamController.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Sends a command packet with the given payload (none for null) on the command link. */
    public void sendCommand(final int id, final byte[] payload) {
        commands.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket;
                // Read under the controller lock because stop and openCommandLink change the link
                // from other threads.
                synchronized (StreamController.this) {
                    socket = commandSocket;
                }
                if (socket == null) {
                    Log.w(TAG, "no command link for " + id);
                    return;
                }
                try {
                    writePacket(socket.getOutputStream(), id, payload);
                } catch (IOException e) {
                    Log.w(TAG, "command " + id + " not sent", e);
                }
            }
        });
    }

    private void writePacket(OutputStream out, int id, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        // The block holds three little-endian ints: the sequence number, the payload length, and
        // the low 32 bits of the current time in ms. Its last 12 bytes stay zero. For a 5-byte
        // payload the packet is the header, then the block with length 5, then the 5 bytes.
        ByteBuffer info = ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        info.putInt(sequence++).putInt(length).putInt((int) System.currentTimeMillis());
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(PacketHeaders.createHeader(id, 0, 0));
        packet.write(info.array());
        if (payload != null) {
            packet.write(payload);
        }
        out.write(packet.toByteArray());
        out.flush();
    }

    private void openCommandLink(int gen) {
        try {
            URI uri = URI.create(MyApplication.serverSocketUrl);
            final Socket socket = new Socket();
            // Host and port come from serverSocketUrl, not from the stream URL; the attempt gives
            // up after 3 s.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
            synchronized (this) {
                // A stop or restart during the connect makes this socket stale, so it is closed
                // instead of replacing the current link.
                if (gen != generation) {
                    socket.close();
                    return;
                }
                commandSocket = socket;
            }
            // Command 0x2B with a timestamp block is the first packet on each new link, sent
            // before the answer reader starts.
            writePacket(socket.getOutputStream(), 0x2B, PacketHeaders.createTimestampBlock());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readAnswers(socket);
                }
            }, "commands").start();
        } catch (IOException e) {
            Log.w(TAG, "command link failed", e);
        }
    }

    /**
     * Reads one packet as a 12-byte header, a 24-byte info block, and the payload whose length
     * PacketInfo takes from that block. The id, the header's first byte read unsigned, comes back
     * through id[0]. readFully throws EOFException if the stream ends early.
     */
    private static byte[] readPacket(DataInputStream in, int[] id) throws IOException {
        byte[] header = new byte[12];
        byte[] block = new byte[24];
        in.readFully(header);
        in.readFully(block);
        PacketInfo info = new PacketInfo();
        info.setData(block);
        byte[] payload = new byte[info.getLength()];
        in.readFully(payload);
        id[0] = header[0] & 0xFF;
        return payload;
    }

    private void readAnswers(Socket socket) {
        int[] id = new int[1];
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                byte[] payload = readPacket(in, id);
                // The volatile handler is read once per packet, since releaseAll can clear it at
                // any time; the message object is a Pair of id and payload.
                Handler h = handler;
                if (h != null) {
                    h.obtainMessage(143923, Pair.create(id[0], payload)).sendToTarget();
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "command link closed");
        }
    }

    private void readStream(String target, int gen) {
        // Registered before connecting, so that stop can close the socket and abort a connect
        // still in progress.
        Socket socket = new Socket();
        try {
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                streamSocket = socket;
            }
            URI uri = URI.create(target);
            // A URL without a port uses 80, and an empty path becomes /.
            int port = uri.getPort() < 0 ? 80 : uri.getPort();
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost()
                    + "\r\n\r\n").getBytes("ASCII"));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String status = readLine(in);
            // Any status line without " 200", such as "HTTP/1.0 404 Not Found", ends the thread
            // through the catch.
            if (!status.contains(" 200")) {
                throw new IOException(status);
            }
            while (!readLine(in).isEmpty()) {
                // headers are not needed
            }
            connected = gen == generation;
            boolean firstVideo = true;
            int[] kind = new int[1];
            while (gen == generation) {
                byte[] payload = readPacket(in, kind);
                // Kinds 8 and 2 carry frames. For kind 2, the width of the first frame that
                // decodes is reported once per session as onStatus(1, width).
                if (kind[0] == 8 || kind[0] == 2) {
                    Bitmap frame = showFrame(payload);
                    if (kind[0] == 2 && firstVideo && frame != null) {
                        firstVideo = false;
                        for (DataListener listener : listeners) {
                            listener.onStatus(1, frame.getWidth());
                        }
                    }
                }
                for (DataListener listener : listeners) {
                    listener.onData(kind[0], payload, payload.length);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "stream closed: " + e.getMessage());
        } finally {
            // A stale thread leaves the flag alone, since it now belongs to a later session.
            if (gen == generation) {
                connected = false;
            }
            closeQuietly(socket);
        }
    }

    /**
     * Reads bytes up to a line feed and drops carriage returns. "HTTP/1.0 200 OK\r\n" thus yields
     * "HTTP/1.0 200 OK", and the blank line that ends the headers yields an empty string. End of
     * stream before the line feed throws.
     */
    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("stream ended");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Decodes a JPEG frame once, keeps it for saving and recording, and shows it. */
    private Bitmap showFrame(byte[] jpeg) {
        // Bytes that do not decode are neither kept, recorded nor shown, and the null return stops
        // the width report.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return null;
        }
        lastJpeg = jpeg;
        record(jpeg, bitmap);
        // Each volatile view is read once into a local, so a concurrent detach cannot null it
        // between the check and the call. The image view wins when both are set.
        WFImageView view = imageView;
        VideoRenderer videoRenderer = renderer;
        if (view != null) {
            view.showFrame(bitmap);
        } else if (videoRenderer != null) {
            videoRenderer.setFrame(bitmap);
        }
        return bitmap;
    }

    /** Writes the latest frame's JPEG bytes; false when there is none or it can't be written. */
    public boolean saveFile(String path) {
        byte[] jpeg = lastJpeg;
        if (jpeg == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "not saved: " + path, e);
            return false;
        }
    }

    /** Records every following frame into an MP4 at path until stopCapture. */
    public synchronized void setVideoFile(String path) {
        stopCapture();
        videoFile = path;
        frameNo = 0;
    }

    private synchronized void record(byte[] jpeg, Bitmap bitmap) {
        if (videoFile == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // The muxer and its track are created on the first frame after setVideoFile, sized
            // from that frame.
            if (muxer == null) {
                videoChannel = NIOUtils.writableChannel(new File(videoFile));
                muxer = MP4Muxer.createMP4MuxerToChannel(videoChannel);
                track = muxer.addVideoTrack(Codec.JPEG, VideoCodecMeta.createSimpleVideoCodecMeta(
                        new Size(bitmap.getWidth(), bitmap.getHeight()), ColorSpace.YUV420J));
                videoStart = now;
                // Starting at -100 gives the first frame a duration of 100 ms.
                lastPts = -100;
            }
            long pts = now - videoStart;
            // Timestamps are in ms on a timescale of 1000. Duration is the gap since the last
            // frame, at least 1, so frames at 0, 40 and 40 ms last 100, 40 and 1 ms. Each JPEG is
            // a key frame.
            track.addFrame(Packet.createPacket(ByteBuffer.wrap(jpeg), pts, 1000,
                    Math.max(1, pts - lastPts), frameNo++, Packet.FrameType.KEY, null));
            lastPts = pts;
        } catch (IOException e) {
            Log.w(TAG, "recording failed", e);
            videoFile = null;
        }
    }

    public synchronized void stopCapture() {
        videoFile = null;
        if (muxer != null) {
            try {
                // finish writes the MP4's closing metadata; the channel is closed even when finish
                // fails.
                muxer.finish();
            } catch (IOException e) {
                Log.w(TAG, "recording not finished", e);
            } finally {
                NIOUtils.closeQuietly(videoChannel);
                muxer = null;
                track = null;
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
