/*
 * Shows a live stream from the shared StreamController, either on a GLSurfaceView drawn by
 * VideoRenderer or on a WFImageView. onCreate makes this activity the controller's DataListener,
 * hands it the renderer, sets UDP as the RTSP transport and starts the stream. The controller's
 * onStatus and onData callbacks become mHandler messages, so every view switch and setUrl call
 * from them runs on the main thread. The first onData call picks the display mode, and type 1 data
 * carries a host and port that become a new HTTP URL. NetworkChangeReceiver stops the stream when
 * Wi-Fi drops and sets MyApplication.serverUrl again when Wi-Fi returns with the expected DHCP
 * server.
 */
package com.melbelio.jinxingda.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.d.DialogHelper;
import com.melbelio.jinxingda.d.IpAddressHelper;
import com.melbelio.jinxingda.util.StreamController;
import com.melbelio.jinxingda.view.VideoRenderer;
import com.melbelio.jinxingda.view.WFImageView;
import com.melbelio.jjrc.R;
import com.zennora.DataListener;

// 用于接收数据的展示界面
public class OsdActivity extends BaseActivity implements View.OnClickListener, DataListener {

    private GLSurfaceView glSurfaceView;
    private WFImageView imageView;

    private StreamController streamController;
    private VideoRenderer renderer;
    /**
     * Set by the first onData call so the display mode is chosen only once per activity instance.
     */
    private boolean initialized = false;
    private boolean rtspMode = false;
    /**
     * Set right after start() in onCreate; on Wi-Fi loss it decides whether stopCapture is called
     * before stop.
     */
    private boolean streamStarted = false;

    private NetworkChangeReceiver networkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g58);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Views, including the renderer, are created before the controller is configured, because
        // setRenderer below needs the renderer.
        initViews();

        streamController = StreamController.getInstance();
        StreamController.setHandler(null);
        streamController.setDataListener(this);

        streamController.setRenderer(renderer);
        // The transport option is set before start() is called.
        streamController.setOption("rtsp_transport", "udp");

        streamController.start();
        streamStarted = true;
        // 注册网络广播
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    // UI init
    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.WfSurfaceView);
        glSurfaceView.setVisibility(View.VISIBLE);
        renderer = new VideoRenderer(glSurfaceView);
        glSurfaceView.setRenderer(renderer);
        imageView = (WFImageView) findViewById(R.id.WfImageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }


    @Override
    protected void onDestroy() {
        // Pending messages are dropped first, so handleMessage cannot touch views or the
        // controller during or after teardown.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(networkReceiver);
        if (renderer != null) {
            renderer.release();
        }
        // The image view is detached and this listener removed before capture and the stream are
        // stopped and released. The last step releases every controller through the static
        // releaseAll.
        imageView.detach(streamController);
        streamController.removeDataListener(this);
        streamController.stopCapture();
        streamController.stop();
        streamController.release();
        StreamController.releaseAll();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onStatus(int statusType, int intValue) {
        // Any status update switches back to the GL surface, whatever its type or value.
        mHandler.sendEmptyMessage(MSG_SHOW_SURFACE);
    }

    @Override
    public void onData(int dataType, byte[] data, int length) {
        // Only the first packet decides the mode. Data type 8 switches to the image view and
        // attaches it to the controller; any other type leaves the GL surface showing.
        if (!initialized) {
            initialized = true;
            if (dataType == 8) {
                rtspMode = true;
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_SHOW_IMAGE;
                mHandler.sendMessage(msg);
            } else {
                rtspMode = false;
            }
        }

        if (dataType == 1) {
            // A null packet, or one shorter than its declared length, is ignored.
            if (data == null || data.length < length) {
                return;
            }
            // Bytes 4 to 7 form the dotted host, and bytes 8 and 9 form a little-endian port. For
            // example, bytes 0x90 and 0x1F give 0x1F90 = 8080, which is appended after a colon.
            int port = (data[8] & 0xff) | ((data[9] & 0xff) << 8);
            String url = String.format("http://%d.%d.%d.%d:%d", data[4] & 0xff, data[5] & 0xff, data[6] & 0xff, data[7] & 0xff, port);

            // Handed to mHandler so the view changes and setUrl() run on the main thread.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SHOW_URL;
            msg.obj = url;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Codes routed through mHandler; the switch in handleMessage tells them apart only by value.
     */
    private final int MSG_SHOW_SURFACE = 0x04000001;
    private final int MSG_SHOW_URL = 0x00001002;
    private final int MSG_SHOW_IMAGE = 0x04000002;

    // switches between the GL surface and the image view
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // A new URL shows the image view, attaches it to the controller, stops the current
                // stream and only then sets the new URL.
                case MSG_SHOW_URL:
                    imageView.setVisibility(View.VISIBLE);
                    glSurfaceView.setVisibility(View.GONE);
                    imageView.attach(streamController);
                    streamController.stop();
                    String url = (String) msg.obj;
                    streamController.setUrl(url);
                    break;

                case MSG_SHOW_SURFACE:
                    imageView.setVisibility(View.GONE);
                    glSurfaceView.setVisibility(View.VISIBLE);
                    break;

                case MSG_SHOW_IMAGE:
                    imageView.setVisibility(View.VISIBLE);
                    glSurfaceView.setVisibility(View.GONE);
                    imageView.attach(streamController);
                    break;
            }
        }
    };

    // network state broadcast
    private class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Cleared at the first matching Wi-Fi connection, so only later reconnects show the
         * reconnect dialog.
         */
        private boolean firstConnect = true;
        /**
         * Holds the Wi-Fi lost dialog so that a later matching reconnect can dismiss it.
         */
        private AlertDialog dialog;

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo info = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState()
                            && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            // 当前所连接wifi的DHCP服务器地址
                            final int ip = ((WifiManager) MyApplication.getInstance()
                                    .getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE))
                                    .getDhcpInfo().serverAddress;
                            // The DHCP server address comes as an int; longToIp turns it into a
                            // string for comparison with MyApplication.serverHost.
                            String ipStr = IpAddressHelper.longToIp(ip);
                            // The stream reopens only when the Wi-Fi DHCP server address equals
                            // MyApplication.serverHost.
                            if (ipStr.equals(MyApplication.serverHost)) {
                                streamController.setUrl(MyApplication.serverUrl);
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // CONNECTIVITY_ACTION is a sticky broadcast, so registering in
                                // onCreate delivers the current state at once. That first match
                                // counts as the initial connection and shows no dialog.
                                if (firstConnect) {
                                    firstConnect = false;
                                } else {
                                    DialogHelper
                                            .showDialog(OsdActivity.this,
                                                    getString(R.string.tips),
                                                    getString(R.string.reconnect),
                                                    getString(R.string.dialog_ok),
                                                    null, null, null);
                                }
                            }
                        }
                    } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        // Any Wi-Fi info that is not both connected and available stops the stream
                        // and shows the lost dialog. Each such broadcast replaces the stored
                        // dialog reference.
                        if (streamStarted) {
                            streamController.stopCapture();
                        }
                        streamController.stop();
                        dialog = DialogHelper.showDialog(
                                OsdActivity.this,
                                getString(R.string.tips),
                                getString(R.string.wifi_disconnect),
                                getString(R.string.dialog_ok), null, null, null);
                    }
                }
            }
        }
    }
}
