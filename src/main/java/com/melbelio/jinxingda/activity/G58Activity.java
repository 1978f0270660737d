/*
 * Shows the live preview from a Wi-Fi connected device as either a video surface or an image view,
 * and overlays its telemetry: battery, distances, flight time, speed gear and a low-voltage
 * warning. StreamController and SocketClient report back through mHandler on the main thread.
 * onData and onStatus turn stream events into handler messages, and handleMessage decodes sensor
 * frames and passes command replies to handleResponse, which may send follow-up commands. Flags
 * such as recording, noSdcard, distanceBelowLimit and stopped are shared between the click
 * handlers, the handler and the connectivity receiver. onCreate wires the stream client, onStart
 * opens the socket, onStop closes it and clears pending messages, and onDestroy releases
 * everything.
 */
package com.melbelio.jinxingda.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.c.SocketClient;
import com.melbelio.jinxingda.d.AppInitializer;
import com.melbelio.jinxingda.d.BitmapLoader;
import com.melbelio.jinxingda.d.NumberUtils;
import com.melbelio.jinxingda.d.DialogHelper;
import com.melbelio.jinxingda.d.IpAddressHelper;
import com.melbelio.jinxingda.d.SoundUtils;
import com.melbelio.jinxingda.util.StreamController;
import com.melbelio.jinxingda.view.OritationView;
import com.melbelio.jinxingda.view.VideoRenderer;
import com.melbelio.jinxingda.view.WFImageView;
import com.melbelio.jjrc.R;
import com.zennora.DataListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * G58设备界面
 */
public class G58Activity extends BaseActivity implements View.OnClickListener,
        DataListener {

    /**
     * 切换到视频显示
     */
    private static final int showVideoMsg = 0x04000001;
    /**
     * 显示图片的url
     */
    private static final int showUrlMsg = 0x1002;
    /**
     * 切换到图片显示
     */
    private static final int showImageMsg = 0x04000002;
    /**
     * Tips提示框隐藏
     */
    private static final int hideTipMsg = 0x04000004;

    /**
     * Slid up or down by exactly its own height when arrowCheckBox is toggled.
     */
    private View topView;
    private GLSurfaceView videoSurface;// 视频显示区
    private WFImageView imageView;
    private ImageView noSdcardIcon;

    private TextView recTimeText;// 录像的时间
    private ImageView recButton;// 录像的那个图标
    private ImageView speedIcon;
    private TextView testText;
    private TextView moonCountText;
    private TextView batteryText;
    private ImageView batteryIcon;
    private TextView verDistanceText;
    private TextView horDistanceText;
    private TextView tipText;
    private TextView flyTimeText;

    private ImageView backAirIcon;
    private CheckBox arrowCheckBox;
    /**
     * Shared singleton from StreamController.getInstance(); it is configured in onCreate and
     * stopped and released in onDestroy.
     */
    private StreamController client;
    private VideoRenderer renderer;
    private ConnectivityReceiver connectivityReceiver; // 无线网络改变的通知
    /**
     * True between onStop and the next onStart; while it is set, handleResponse ignores device
     * replies.
     */
    private boolean stopped;
    private WifiManager wifiManager;
    private OritationView orientationView; // 姿态视图

    /**
     * Only the first sensor frame is used to capture statusBit0/1; the low-voltage bit is checked
     * from the second frame on.
     */
    private boolean firstPacket = true;
    private View lowPressureIcon;

    private boolean isType8 = false;
    /**
     * Makes onData inspect the packet type of the first packet only.
     */
    private boolean started = false;
    /**
     * Timestamps are appended directly to this value, so files land inside the folder only if it
     * ends with a separator.
     */
    private String savePath;
    /**
     * Set to true by a successful 0x51 reply and to false by a failed one; while it is true, the
     * photo and record buttons send device commands (0xD2, 0x1D) instead of saving locally.
     */
    private boolean noSdcard;
    private boolean recording = false;
    private RecordTimer recordTimer;


    private byte statusBit0;
    private byte statusBit1;
    /**
     * Bits 2 and 3 of status byte 3 of each sensor frame; together they choose the speed icon.
     */
    private byte speedBit0;
    private byte speedBit1;

    private SimpleDateFormat timeFormat;
    private AlphaAnimation blinkAnimation;

    /**
     * Starts at 0, so a first frame reporting 100 m or more counts as an upward crossing and sends
     * 0x37.
     */
    private short lastHorDistance;
    /**
     * Battery value at the last icon change. It starts at 0, so the first frame updates the icon
     * only if it reports at least 2.
     */
    private float lastBattery;
    /**
     * Overwritten by every sensor frame before it is read.
     */
    private float batteryLevel = 8;

    /**
     * 0 电量
     * 1 未使用
     * 2 水平距离
     * 3 垂直距离
     * 4 飞行时间(秒)
     */
    private short[] sensorValues = new short[5];

    private boolean ready = true;

    /**
     * Keeps the last reconnect or disconnect dialog so that a new one replaces it instead of
     * stacking on top.
     */
    private AlertDialog alertDialog;

    /**
     * Set by the distance crossings in handleMessage and read by the 0x38 reply to choose which
     * address bytes go out with 0x39.
     */
    private boolean distanceBelowLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_g58_backup);
        // Keeps the display awake for as long as this preview window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Storage folder saved under "path", falling back to the application root dir.
        savePath = AppInitializer.getString("path", MyApplication.rootDir);
        wifiManager = (WifiManager) MyApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // The GMT zone makes a millisecond duration print as minutes:seconds, e.g. 125 s gives
        // 125000 ms, which prints "02:05"; hours are not shown, so 3600 s prints "00:00".
        timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));// 设置时区不然时间不一样

        // Must run before the client setup, because setRenderer below uses the renderer that
        // initViews creates.
        initViews(); // 初始化界面View
        initAnimations();
        client = StreamController.getInstance(); // 视频拉流控制器
        // The handler, listener and renderer are attached before start() so that the controller's
        // first output has somewhere to go.
        StreamController.setHandler(mHandler); // 给视频拉流器设置 callback Handler
        client.setDataListener(this);
        client.setRenderer(renderer); // 设置视频渲染器
        client.setOption("rtsp_transport", "udp"); // 视频以udp方式拉流
        client.start();

        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Delay 1000ms query disk space.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                client.sendCommand(0x50, null);//发送查询disk space
            }
        }, 1000);
    }

    private void initAnimations() {
        // Pulses alpha between 0.3 and 0.8, 500 ms each way, reversing without end, so one full
        // blink takes 1 s; it is used for the low-voltage icon.
        blinkAnimation = new AlphaAnimation(0.3f, 0.8f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_file).setOnClickListener(this);

        speedIcon = (ImageView) findViewById(R.id.iv_speed);

        arrowCheckBox = (CheckBox) findViewById(R.id.iv_arrow);
        arrowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The height is read at toggle time, after layout; checked slides the bar from 0
                // to -height, fully out of view, and unchecked slides it back.
                int height = topView.getHeight();
                if (isChecked) {
                    ObjectAnimator.ofFloat(topView, "translationY", 0, -height).setDuration(300).start();
                } else {
                    ObjectAnimator.ofFloat(topView, "translationY", -height, 0).setDuration(300).start();
                }
            }
        });

        testText = (TextView) findViewById(R.id.test);
        tipText = (TextView) findViewById(R.id.tv_save_pic);
        recTimeText = (TextView) findViewById(R.id.tv_rec_time);
        moonCountText = (TextView) findViewById(R.id.tv_moon_count);
        flyTimeText = (TextView) findViewById(R.id.tv_fly_time);
        batteryText = (TextView) findViewById(R.id.tv_battery);
        batteryIcon = (ImageView) findViewById(R.id.iv_battery);
        verDistanceText = (TextView) findViewById(R.id.tv_ver_distance);
        horDistanceText = (TextView) findViewById(R.id.tv_hor_distance);

        orientationView = (OritationView) findViewById(R.id.my_oritation);

        videoSurface = (GLSurfaceView) findViewById(R.id.WfSurfaceView);
        // The renderer is given both to the GL surface here and to the stream client in onCreate.
        renderer = new VideoRenderer(videoSurface);
        videoSurface.setRenderer(renderer);

        imageView = (WFImageView) findViewById(R.id.WfImageView);
        // Stretches each frame to fill the view, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        lowPressureIcon = findViewById(R.id.iv_low_pressure);

        backAirIcon = (ImageView) findViewById(R.id.iv_back_air);

        recButton = (ImageView) findViewById(R.id.iv_rec);
        recButton.setOnClickListener(this);
        findViewById(R.id.iv_pic).setOnClickListener(this);

        noSdcardIcon = (ImageView) findViewById(R.id.iv_no_sdcard);

        topView = findViewById(R.id.top_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the command/telemetry socket each time the screen becomes visible; its messages
        // arrive through mHandler.
        SocketClient.getInstance().connect(mHandler);
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This drops every pending message and runnable, including the delayed disk query, the
        // tip-hide message and the re-enable of the record button, which is enabled here instead.
        mHandler.removeCallbacksAndMessages(null);
        recButton.setEnabled(true);
        tipText.setVisibility(View.GONE);
        SocketClient.getInstance().close();
        stopped = true;
        // Ends an active recording when the screen is hidden; this also cancels the record timer.
        if (recording) stopRecording();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink animation before teardown.
        lowPressureIcon.clearAnimation();
        unregisterReceiver(connectivityReceiver);
        if (renderer != null) {
            renderer.release();// 释放视频渲染
        }
        // The image view and data listener are detached before the client is stopped, released and
        // all controllers freed.
        imageView.detach(client);
        client.removeDataListener(this);
        client.stopCapture();// 停止录像
        client.stop();
        client.release(); // 释放资源
        StreamController.releaseAll();
        super.onDestroy();
    }

    // 主线程Handler，用来更新UI状态
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the main thread, so the views can be updated directly.
            switch (msg.what) {
                // Sensor frame: needs at least 14 bytes, since indexes 2 to 13 are read.
                case 144179: // 传感器状态数据
                    byte[] values = (byte[]) msg.obj;
                    // Each value is a 16-bit little-endian pair: the low byte is at the even index
                    // and the high byte at the odd one, e.g. values[4]=0x58 and values[5]=0x00
                    // give 88.
                    sensorValues[0] = toShort(values[5], values[4]);
                    sensorValues[1] = toShort(values[7], values[6]);
                    sensorValues[2] = toShort(values[9], values[8]);
                    sensorValues[3] = toShort(values[11], values[10]);
                    sensorValues[4] = toShort(values[13], values[12]);

                    batteryLevel = sensorValues[0];
                    batteryText.setText(sensorValues[0] + "%");
                    // The icon is swapped only when the level moves by more than 1 from the last
                    // swap, e.g. 80 to 79 keeps it and 80 to 78 updates it. The bands are 100 or
                    // more, 76-99, 51-75, 26-50 and everything lower.
                    if (Math.abs(batteryLevel - lastBattery) > 1) {
                        lastBattery = batteryLevel;
                        if (batteryLevel >= 100) {
                            batteryIcon.setImageResource(R.drawable.battary_1);
                        } else if (batteryLevel > 75) {
                            batteryIcon.setImageResource(R.drawable.battary_2);
                        } else if (batteryLevel > 50) {
                            batteryIcon.setImageResource(R.drawable.battary_3);
                        } else if (batteryLevel > 25) {
                            batteryIcon.setImageResource(R.drawable.battary_4);
                        } else {
                            batteryIcon.setImageResource(R.drawable.battary_5);
                        }
                    }
                    // Byte 2 is shown as its raw signed value.
                    moonCountText.setText(String.valueOf(values[2]));
                    horDistanceText.setText(sensorValues[2] + "m");
                    verDistanceText.setText(sensorValues[3] + "m");

                    // Seconds times 1000 formatted as mm:ss, e.g. 75 gives "01:15".
                    flyTimeText.setText(timeFormat.format(sensorValues[4] * 1000));

                    // Hysteresis: 0x37 with first byte 1 is sent when the distance rises to 100 or
                    // more from below, or drops under 90 from 90 or above; moves inside 90-99 send
                    // nothing. E.g. 95 to 101 sends and clears the flag, 101 to 95 does nothing,
                    // and 95 to 85 sends and sets it.
                    if (sensorValues[2] >= 100 && lastHorDistance < 100) {
                        byte[] data = new byte[8];
                        data[0] = 1;
                        client.sendCommand(0x37, data);
                        distanceBelowLimit = false;
                    } else if (sensorValues[2] < 90 && lastHorDistance >= 90) {
                        byte[] data = new byte[8];
                        data[0] = 1;
                        client.sendCommand(0x37, data);
                        distanceBelowLimit = true;
                    }

                    // lastHorDistance holds the previous horizontal distance and is used only for
                    // the crossing test above.
                    lastHorDistance = sensorValues[2];

                    // The first frame only records bits 0 and 1 of byte 3; bit 5, the low-voltage
                    // flag, is evaluated on later frames.
                    if (firstPacket) {
                        firstPacket = false;
                        statusBit0 = (byte) (values[3] & 0x01);
                        statusBit1 = (byte) ((values[3] >> 1) & 0x01);
                    } else {
                        byte lowVoltageByte = (byte) ((values[3] >> 5) & 0x01);
                        if (lowVoltageByte == 1) {
                            // The visibility check starts the blink once, instead of restarting it
                            // on every frame while the flag stays on.
                            if (lowPressureIcon.getVisibility() != View.VISIBLE) {
                                lowPressureIcon.startAnimation(blinkAnimation);
                                lowPressureIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (lowPressureIcon.getVisibility() == View.VISIBLE) {
                                lowPressureIcon.clearAnimation();
                                lowPressureIcon.setVisibility(View.GONE);
                            }
                        }
                    }

                    // 速度档位
                    speedBit0 = (byte) ((values[3] >> 2) & 0x01);
                    // 00 gives the 30 icon, bit3 alone gives the 60 icon, and any frame with bit2
                    // set gives the 100 icon; e.g. byte 3 = 0x08 gives speed_60.
                    speedBit1 = (byte) ((values[3] >> 3) & 0x01);
                    if (speedBit0 == 0 && speedBit1 == 0) {
                        speedIcon.setImageResource(R.drawable.speed_30);
                    } else {
                        if (speedBit0 == 0 && speedBit1 == 1) {
                            speedIcon.setImageResource(R.drawable.speed_60);
                        } else {
                            speedIcon.setImageResource(R.drawable.speed_100);
                        }
                    }
                    break;
                case 143923: // 设备命令应答
                    // msg.obj must be a Pair whose first item is the command id and whose second
                    // item is the reply payload.
                    Pair<Integer, byte[]> pair = (Pair<Integer, byte[]>) msg.obj;

                    handleResponse(pair);

                    break;
                // Posted by onData when the first packet has type 8; attaching lets the image view
                // draw frames from the client.
                case showImageMsg:
                    imageView.setVisibility(View.VISIBLE);
                    videoSurface.setVisibility(View.GONE);
                    imageView.attach(client);
                    break;
                // Stops the current stream and points the client at the URL built in onData;
                // nothing in this case restarts it.
                case showUrlMsg:// 切换到显示预览的视频的图片地址
                    imageView.setVisibility(View.VISIBLE);
                    videoSurface.setVisibility(View.GONE);
                    imageView.attach(client);
                    client.stop();

                    String newUrl = (String) msg.obj;
                    client.setUrl(newUrl);
                    break;
                // Posted by onStatus for any status report.
                case showVideoMsg:
                    imageView.setVisibility(View.GONE);
                    videoSurface.setVisibility(View.VISIBLE);
                    break;
                case hideTipMsg:
                    // INVISIBLE keeps the tip's layout space; onStop uses GONE instead.
                    tipText.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    private short toShort(byte high, byte low) {
        // Masking with 0xFF prevents sign extension before the bytes are combined, e.g. high 0x01
        // and low 0xF4 give 500, and 0xFF/0xFF gives -1 after the cast.
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: // 退回
                // While recording, only a 1 s tip is shown; removing the pending hide message
                // first makes a repeated tap restart the full second.
                if (recording) {
                    tipText.setText(getString(R.string.stop_record));
                    tipText.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(hideTipMsg);
                    mHandler.sendEmptyMessageDelayed(hideTipMsg, 1000);
                } else {
                    finish(); // 关闭当前界面
                }
                break;
            case R.id.iv_pic: // 拍照
                // Taps are ignored while the client is not connected.
                if (client.isConnected()) {
                    if (noSdcard) {
                        client.sendCommand(0xD2, null);
                    } else {
                        takePicture();
                    }
                }
                break;
            case R.id.iv_rec: // 录像
                if (client.isConnected()) {
                    if (noSdcard) {
                        client.sendCommand(0x1D, null);
                    } else {
                        if (recording) {
                            stopRecording();
                        } else {
                            startRecording();
                        }
                    }
                }
                break;
            case R.id.btn_file:
                if (recording) {
                    tipText.setText(getString(R.string.stop_record));
                    tipText.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(hideTipMsg);
                    mHandler.sendEmptyMessageDelayed(hideTipMsg, 1000);
                } else {
                    Intent intent = new Intent(this, BrowseSelActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Back follows the same rule as the back icon: no exit while recording.
     */
    @Override
    public void onBackPressed() {
        if (recording) {
            tipText.setText(getString(R.string.stop_record));
            tipText.setVisibility(View.VISIBLE);
            mHandler.removeMessages(hideTipMsg);
            mHandler.sendEmptyMessageDelayed(hideTipMsg, 1000);
        } else {
            super.onBackPressed();
        }
    }

    private void startRecording() {
        recording = true;
        // The button is disabled for 1 s, so a second tap cannot stop the recording right after it
        // starts.
        recButton.setEnabled(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recButton.setEnabled(true);
            }
        }, 1000);
        // The video target is set before the thumbnail is saved, each with its own timestamp call.
        String filePath = savePath + BitmapLoader.getTimeStamp();
        client.setVideoFile(filePath + ".mp4");
        client.saveFile(savePath + BitmapLoader.getTimeStamp() + ".thm");
        // One timer is created and reused; stopRecording resets its count to 0.
        if (recordTimer == null) {
            recordTimer = new RecordTimer(0);
        }
        recordTimer.start();
        SoundUtils.loadSound(getApplicationContext(), R.raw.video);
    }

    private void stopRecording() {
        recording = false;
        client.stopCapture();
        // cancel() only stops the ticks, so reset() is needed to clear the blink state and show
        // "00:00".
        recordTimer.cancel();
        recordTimer.reset();
        tipText.setText(getString(R.string.video_saved));
        tipText.setVisibility(View.VISIBLE);
        mHandler.removeMessages(hideTipMsg);
        mHandler.sendEmptyMessageDelayed(hideTipMsg, 1000);
        SoundUtils.loadSound(getApplicationContext(), R.raw.video);
    }

    /**
     * 拍照
     */
    private void takePicture() {
        SoundUtils.loadSound(getApplicationContext(), R.raw.camera_click);
        String picturePath = savePath + BitmapLoader.getTimeStamp() + ".jpg";
        client.saveFile(picturePath);
        // The media-scanner broadcast makes the new file show up in gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(picturePath)));
        sendBroadcast(intent);// 发送广播通知系统有新图片.
        tipText.setText(getString(R.string.pic_saved));
        tipText.setVisibility(View.VISIBLE);
        mHandler.removeMessages(hideTipMsg);
        mHandler.sendEmptyMessageDelayed(hideTipMsg, 1000);
    }

    // 无线网络变化的通知
    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Registering for CONNECTIVITY_ACTION delivers the current state at once as a sticky
         * broadcast; this flag skips that first event, whether it reports a connection or a
         * disconnection.
         */
        private boolean initialEvent = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (null != networkInfo) {
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState()
                            && networkInfo.isAvailable()) {// 联网程序
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // The DHCP server of the joined network identifies the device; only a
                            // match with serverHost resets the stream URL.
                            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                            String address = IpAddressHelper.longToIp(dhcpInfo.serverAddress);
                            /** 网络连接成功的处理 */
                            if (address.equals(MyApplication.serverHost)) {
                                client.setUrl(MyApplication.serverUrl);
                                if (initialEvent) { // 连接事件,如果是第一次启动,则去掉这个事件
                                    initialEvent = false;
                                } else {
                                    // The previous dialog is dismissed first, so only one tips
                                    // dialog is shown at a time.
                                    if (alertDialog != null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    alertDialog = DialogHelper.showDialog(G58Activity.this, getString(R.string.tips),
                                            getString(R.string.reconnect), getString(R.string.dialog_ok),
                                            null, null, null);
                                    // Reopens the socket that the disconnect branch closed.
                                    SocketClient.getInstance().connect(mHandler);
                                }
                            }
                        }
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) { // 连接断开的处理
                        if (initialEvent) {
                            initialEvent = false;
                        } else {
                            if (recording) stopRecording();
                            client.stop();
                            SocketClient.getInstance().close();
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            alertDialog = DialogHelper.showDialog(G58Activity.this, getString(R.string.tips),
                                    getString(R.string.wifi_disconnect), getString(R.string.dialog_ok),
                                    null, null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * A countdown of Long.MAX_VALUE works as an open-ended ticker every 500 ms. The count advances
     * only on alternate ticks, so time counts seconds and the record button blinks once per
     * second.
     */
    private class RecordTimer extends CountDownTimer {
        int time;// 单位 s
        private final SimpleDateFormat timeFormat;

        public RecordTimer(int startTime) {
            super(Long.MAX_VALUE, 500);
            time = startTime;
            timeFormat = new SimpleDateFormat("mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (recButton.isSelected()) {
                recButton.setSelected(false);
            } else {
                recButton.setSelected(true);
                recTimeText.setText(timeFormat.format(time * 1000));
                time++;
            }
        }

        @Override
        public void onFinish() {
            // Nothing to do.
        }

        /**
         * Does not stop the ticks; stopRecording cancels the timer before calling this.
         */
        public void reset() {
            recButton.setSelected(false);
            time = 0;
            recTimeText.setText("00:00");
        }
    }

    @Override
    public void onStatus(int statusType, int extraData) {
        // Any status report, whatever its type, switches the display to the video surface.
        mHandler.sendEmptyMessage(showVideoMsg);
    }

    @Override
    public void onData(int packetType, byte[] data, int packetSize) {
        // Views are never touched here; every UI change is posted to mHandler.
        if (!started) {
            started = true;

            if (packetType == 8) {
                isType8 = true;
                Message msg = mHandler.obtainMessage();
                msg.what = showImageMsg;
                mHandler.sendMessage(msg);
            } else {
                isType8 = false;
            }
        }

        // 类型1的数据包中带有图片地址和端口
        if (packetType == 1) {
            // Reads bytes 4 to 9, so a shorter packet would throw; the check also requires at
            // least packetSize bytes.
            if (data != null && data.length >= packetSize) {
                int port = (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
                String url = String.format("http://%d.%d.%d.%d:%d", data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF,
                        data[7] & 0xFF, port);
                Message msg = mHandler.obtainMessage();
                msg.what = showUrlMsg;
                msg.obj = url;
                mHandler.sendMessage(msg);
            }
        }
    }

    private void handleResponse(Pair<Integer, byte[]> pair) {
        // Replies that arrive after onStop are dropped.
        if (stopped) return;
        byte[] data = pair.second;
        // Byte 0 equal to 1 marks success; otherwise the whole payload is read as an error code.
        boolean success = data[0] == 1;
        if (!success) {
            int code = NumberUtils.bytesToInt(data);//返回错误提示信息
            // Only code -6007 shows a toast; other error codes are ignored here.
            if (code == -6007) {
                Toast.makeText(this, getString(R.string.insufficient_memory), Toast.LENGTH_SHORT).show();
            }
            switch (pair.first) {
                case 0x51:
                    noSdcard = false;
                    noSdcardIcon.setImageResource(R.drawable.no_sdcard1);
                    break;
            }
        } else {
            switch (pair.first) {
                case 0x02:
                    Log.d("G58Activity", "播放视频成功");
                    break;
                case 0x51:
                    noSdcard = true;
                    // Remaining space is read from bytes 12 to 15; a value under 102400 shows a
                    // formatted warning toast.
                    byte[] bytes = new byte[4];
                    System.arraycopy(data, 12, bytes, 0, bytes.length);//字节数组复制
                    int remainSpace = NumberUtils.bytesToInt(bytes);
                    if (remainSpace < 102400) {
                        Toast.makeText(this, getString(R.string.available_memory) + NumberUtils.formatSize(remainSpace),
                                Toast.LENGTH_SHORT).show();
                    }
                    noSdcardIcon.setImageResource(R.drawable.no_sdcard2);
                    break;
                case 0x1E:
                    // Byte 4 of the reply chooses the follow-up command: 0x1f when it is 1, 0x1b
                    // otherwise.
                    if (data[4] == 1) {
                        client.sendCommand(0x1f, null);
                    } else {
                        client.sendCommand(0x1b, null);
                    }
                    break;
                case 0x38:
                    // The payload after the 4-byte header is copied into a 24-byte buffer, so
                    // replies longer than 28 bytes would throw.
                    byte[] ipBytes = new byte[24];
                    System.arraycopy(data, 4, ipBytes, 0, data.length - 4);
                    if (distanceBelowLimit) {
                        // Nothing cached yet means the address was never swapped: it stays as sent.
                        if (MyApplication.cachedBytes != null) {
                            ipBytes[4] = MyApplication.cachedBytes[0];
                            ipBytes[5] = MyApplication.cachedBytes[1];
                            ipBytes[6] = MyApplication.cachedBytes[2];
                            ipBytes[7] = MyApplication.cachedBytes[3];
                        }
                    } else {
                        // The original bytes 4-7 are cached app-wide only the first time; later
                        // replies do not overwrite the cache, so the value restored below the
                        // limit is always the first one seen.
                        if (MyApplication.cachedBytes == null) {
                            MyApplication.cachedBytes = new byte[4];
                            System.arraycopy(ipBytes, 4, MyApplication.cachedBytes, 0, 4);
                        }
                        ipBytes[4] = 0;
                        ipBytes[5] = 2;
                        ipBytes[6] = 0;
                        ipBytes[7] = 0;
                    }
                    client.sendCommand(0x39, ipBytes);
                    break;
                case 0x1C:
                    Log.d("G58Activity", "开始录像:");
                    // A successful 0x1C toggles local recording, the same as a tap when saving to
                    // the phone.
                    if (recording) {
                        recording = false;
                        stopRecording();
                    } else {
                        recording = true;
                        startRecording();
                    }
                    break;
                case 0x20:
                    Log.d("G58Activity", "停止录像:");
                    if (recording) {
                        recording = false;
                        stopRecording();
                    }
                    break;
                case 0x2C:
                    Log.d("G58Activity", "设置时间成功");
                    break;
                case 0xC9:
                    Log.d("G58Activity", "获取文件列表成功，返回数据长度:" + data.length);
                    break;
                case 0xff:
                    Log.d("G58Activity", "获得设备类型成功");
                    break;
                // This reply saves a picture locally, just as a tap on the photo button does.
                case 0xD3:
                    takePicture();
                    break;
            }
        }
    }
}
