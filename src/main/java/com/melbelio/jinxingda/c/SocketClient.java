/*
 * Singleton TCP client that connects on the application's shared single-thread executor and then
 * reads fixed 17-byte frames on that same thread. Each frame starts with 0x66, and its byte 15
 * must equal the byte sum of bytes 1 to 14. Valid frames are posted to the handler given to
 * connect as message 144179, with the buffer as obj. A failed connect, the end of the stream or a
 * read error posts 144180 after 6 seconds. close resets the streams, socket, handler and
 * singleton, so the next getInstance builds a fresh client.
 */
package com.melbelio.jinxingda.c;

import android.os.Handler;
import android.util.Log;

import com.melbelio.jinxingda.base.MyApplication;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

public class SocketClient {
    /**
     * Static, so the flag is shared by every instance and keeps its value when close drops the
     * singleton.
     */
    public static boolean connected = false;
    public Handler mHandler;
    private final String host;
    private final int port = 2001;
    private final ExecutorService executor;
    private Socket socket = null;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * One array is reused for every frame. connect sets index 0 to 0x66, and the handler receives
     * this same array each time.
     */
    private byte[] buffer = new byte[17];
    private byte checksum;
    private static SocketClient instance;

    /**
     * Host and executor are copied at construction, so MyApplication.onCreate must already have
     * run.
     */
    private SocketClient() {
        host = MyApplication.serverHost;
        executor = MyApplication.executor;
    }

    public static SocketClient getInstance() {
        if (instance == null) {
            synchronized (SocketClient.class) {
                if (instance == null) {
                    instance = new SocketClient();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks on the socket until connected turns false, the stream ends or a read throws; the last
     * two clear connected and post 144180 after 6 s.
     */
    public void readLoop() {
        try {
            boolean validHead;
            boolean validSum;
            inputStream = socket.getInputStream();
            while (connected) {
                if (inputStream == null) {
                    return;
                }
                int head = inputStream.read();
                if (head < 0) {
                    throw new EOFException();
                }
                // Any byte other than the header is skipped, one per loop pass, until a 0x66
                // arrives; this is how the reader resynchronises with the next frame.
                if ((byte) head == 0x66) {
                    validHead = true;
                    validSum = false;
                    checksum = 0;
                    // Reads bytes 1 to 16. Only indices 1 to 14 feed the sum, because index 15
                    // holds the expected sum and index 16 is left out.
                    for (int i = 1; i < buffer.length; i++) {
                        buffer[i] = (byte) inputStream.read();
                        if (i < buffer.length - 2) {
                            checksum += buffer[i];
                        }
                    }
                    // The byte sum wraps modulo 256. For example, fourteen bytes of 0x10 sum to
                    // 224, which is 0xE0 as a byte, so byte 15 must be 0xE0.
                    if (checksum == buffer[15]) {
                        validSum = true;
                    }
                    if (mHandler != null && validHead && validSum) {
                        // 数据已正确获取
                        mHandler.obtainMessage(144179, buffer).sendToTarget();
                    }
                }
            }
            // Reached when close has cleared connected; no 144180 message is sent on this path.
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            connected = false;
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(144180, 6000);
            }
        }
    }

    public void connect(final Handler handler) {
        // Ignored while connected, so a second call never opens a second socket.
        if (!connected) {
            Log.d("socketlog", "在开线程:");
            mHandler = handler;
            buffer[0] = 0x66;
            Runnable connectRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        SocketClient.this.socket = new Socket();
                        socket.connect(new InetSocketAddress(host, port));
                        // A read that waits more than 10 s throws, and readLoop treats that like a
                        // lost connection.
                        socket.setSoTimeout(10000);
                        connected = true;
                        outputStream = socket.getOutputStream();
                        // Without a handler no read loop runs, and the socket is only used through
                        // outputStream.
                        if (handler != null) {
                            // Runs on the executor thread, which stays busy until the loop ends,
                            // so any other task queued on that executor waits.
                            readLoop();
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        if (SocketClient.this.mHandler != null) {
                            SocketClient.this.mHandler.sendEmptyMessageDelayed(144180, 6000);
                        }
                    }
                }
            };
            executor.execute(connectRunnable);
        }
    }

    public void close() {
        connected = false;
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            // After the singleton is dropped, callers that still hold the old reference keep a
            // closed client.
            if (instance != null) {
                instance = null;
            }
            mHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
