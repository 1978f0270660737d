/*
 * Shows live telemetry from a flying device. A broadcast receiver takes raw byte frames delivered
 * with the data-available action, checks their length and checksum, and posts each accepted frame
 * to a main-thread handler. The handler decodes the frame and updates the battery, satellite,
 * distance, height, flight-time, heading, radar-distance and low-pressure views. It keeps state
 * between frames (the last voltage shown, the previous status bits and the radar base distance),
 * so several indicators change only when a value moves. The receiver is registered in onCreate and
 * unregistered in onDestroy, so frames are handled only while the activity exists.
 */
package com.melbelio.jinxingda.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.d.DisplayUtil;
import com.melbelio.jinxingda.view.OritationView;
import com.melbelio.jjrc.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class BlutoothActivity extends AppCompatActivity implements
        View.OnClickListener {
    private DataReceiver dataReceiver;

    private TextView infoText;
    private ImageView picImage;
    private ImageView recImage;
    private TextView recTimeText;
    private TextView moonCountText;
    private TextView flyTimeText;
    private ImageView speedImage;
    private TextView batteryText;
    private ImageView batteryImage;
    private TextView verDistanceText;
    private TextView horDistanceText;
    private OritationView orientationView;
    private View lowPressureView;
    private ImageView backAirImage;

    private AlphaAnimation blinkAnimation; // 低电压闪烁

    /**
     * Index 0 holds battery voltage in hundredths of a volt, 1 the heading before division by 10,
     * 2 horizontal distance, 3 vertical height and 4 flight time in seconds; each is rebuilt from
     * two frame bytes on every accepted frame.
     */
    private short[] sensorValues = new short[5];// 各种数据值
    /**
     * Running sum of frame bytes kept as a byte, so it wraps modulo 256 as it accumulates.
     */
    private byte checksum;// 校验码

    private byte statusBit0;// 状态bit0
    private byte statusBit1;// 状态bit1
    /**
     * While true, the next frame only records status bits as a baseline, so no status indicator
     * toggles on the first frame.
     */
    private boolean firstFrame = true;// 是否是第一组数据

    private SimpleDateFormat flyTimeFormat;

    /**
     * Last voltage applied to the battery icon; because it starts at 0, the first frame above 0.1
     * V always sets the icon.
     */
    private float batteryVoltage;// 电池电压
    private byte lowPressureFlag;// 低气压报警标志位bit7

    /**
     * True until the radar bit is seen; the first radar frame copies the horizontal distance into
     * baseDistance, and losing the radar bit sets this back to true.
     */
    private boolean needBaseDistance = true;// 是否需要设置基准值
    private short baseDistance;// 基准值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blutooth);
        //防止手机休眠
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Formatting as mm:ss in GMT turns a count of milliseconds into elapsed time with no local
        // zone shift; 125 seconds shows as 02:05.
        flyTimeFormat = new SimpleDateFormat("mm:ss");
        flyTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));// 设置为标准时区
        initViews();
        initAnimation();
        dataReceiver = new DataReceiver();
        // Registered only after initViews, so the handler never gets a frame before its view
        // fields are set; onDestroy unregisters it.
        registerReceiver(dataReceiver, new IntentFilter(
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"));

    }

    private void initAnimation() {
        // Fades between 80% and 30% opacity, reversing each second without end; the low-voltage
        // and low-pressure warnings share it on the same view.
        blinkAnimation = new AlphaAnimation(0.8f, 0.3f);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);

        infoText = (TextView) findViewById(R.id.test);
        picImage = (ImageView) findViewById(R.id.iv_pic);
        recImage = (ImageView) findViewById(R.id.iv_rec);
        recTimeText = (TextView) findViewById(R.id.tv_rec_time);
        moonCountText = (TextView) findViewById(R.id.tv_moon_count);
        flyTimeText = (TextView) findViewById(R.id.tv_fly_time);
        speedImage = (ImageView) findViewById(R.id.iv_speed);
        batteryText = (TextView) findViewById(R.id.tv_battery);
        batteryImage = (ImageView) findViewById(R.id.iv_battery);
        verDistanceText = (TextView) findViewById(R.id.tv_ver_distance);
        horDistanceText = (TextView) findViewById(R.id.tv_hor_distance);
        orientationView = (OritationView) findViewById(R.id.my_oritation);
        lowPressureView = findViewById(R.id.iv_low_pressure);
        backAirImage = (ImageView) findViewById(R.id.iv_back_air);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Created without a Looper argument while the activity is built on the main thread, so
     * handleMessage runs there and may touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Same what-code the receiver uses when it posts a checked frame; other codes are
                // ignored.
                case 144179:
                    byte[] val = (byte[]) msg.obj;
                    // Each value is stored low byte first: the byte at the higher index is the
                    // high byte, so bytes 3 and 4 give value 0, up to bytes 11 and 12 for value 4.
                    sensorValues[0] = bytesToShort(val[4], val[3]);
                    sensorValues[1] = bytesToShort(val[6], val[5]);
                    sensorValues[2] = bytesToShort(val[8], val[7]);
                    sensorValues[3] = bytesToShort(val[10], val[9]);
                    sensorValues[4] = bytesToShort(val[12], val[11]);
                    // 电压
                    float vol = sensorValues[0] / 100f;
                    // Maps 7.2 V to 0% and 8.4 V to 100% in a straight line; a raw value of 780
                    // gives 7.8 V and (1 - 0.6 / 1.2) * 100 = 50%.
                    batteryText
                            .setText((int) ((1 - ((8.4f - vol) / 1.2f)) * 100)
                                    + "%");
                    // The icon changes only when the voltage moves more than 0.1 V from the last
                    // applied value, so small swings around a threshold do not switch it on every
                    // frame.
                    if (Math.abs(vol - batteryVoltage) > 0.1) {
                        batteryVoltage = vol;
                        if (vol > 8) {
                            batteryImage.setImageResource(R.drawable.battary_1);
                        } else if (vol > 7.8) {
                            batteryImage.setImageResource(R.drawable.battary_2);
                        } else if (vol > 7.6) {
                            batteryImage.setImageResource(R.drawable.battary_3);
                        } else if (vol > 7.4) {
                            batteryImage.setImageResource(R.drawable.battary_4);
                        } else {
                            // At 7.4 V or less the shared warning view starts blinking; a later
                            // change of the pressure flag to 0 hides it again.
                            lowPressureView.setVisibility(View.VISIBLE);
                            lowPressureView.startAnimation(blinkAnimation);
                            batteryImage.setImageResource(R.drawable.battary_5);
                        }
                    }

                    // 卫星数
                    moonCountText.setText(String.valueOf(val[2]));
                    // 水平距离
                    horDistanceText.setText(String.valueOf(sensorValues[2]));
                    // 垂直高度
                    verDistanceText.setText(String.valueOf(sensorValues[3]));

                    // 飞行时间
                    flyTimeText
                            .setText(flyTimeFormat.format(sensorValues[4] * 1000));

                    // 航向
                    int orientationInt = sensorValues[1] / 10;
                    // Integer division truncates toward zero, then 45-wide sectors pick one of
                    // eight directions; raw 900 gives 90 and direction 2, raw -900 gives -90 and
                    // direction 6, and 157 or more or -157 or less give 4.
                    if (orientationInt >= 0) {
                        if (orientationInt < 22) {
                            orientationView.setOritation(0);
                        } else if (orientationInt < 67) {
                            orientationView.setOritation(1);
                        } else if (orientationInt < 112) {
                            orientationView.setOritation(2);
                        } else if (orientationInt < 157) {
                            orientationView.setOritation(3);
                        } else {
                            orientationView.setOritation(4);
                        }
                    } else {
                        if (orientationInt > -22) {
                            orientationView.setOritation(0);
                        } else if (orientationInt > -67) {
                            orientationView.setOritation(7);
                        } else if (orientationInt > -112) {
                            orientationView.setOritation(6);
                        } else if (orientationInt > -157) {
                            orientationView.setOritation(5);
                        } else {
                            orientationView.setOritation(4);
                        }
                    }

                    // Bits 0, 1 and 7 of byte 17 are status flags; the first frame only stores
                    // them so later frames have a previous value to compare against.
                    if (firstFrame) {
                        firstFrame = false;
                        statusBit0 = (byte) (val[17] & 1);
                        statusBit1 = (byte) ((val[17] >> 1) & 1);
                        lowPressureFlag = (byte) ((val[17] >> 7) & 1);
                    } else {
                        byte takePicFlag = (byte) (val[17] & 1);
                        if (takePicFlag != statusBit0) {
                            statusBit0 = takePicFlag;
                        }
                        // 设置基准距离
                        byte hasRadar = (byte) ((val[17] >> 5) & 1);
                        // While bit 5 is set, the margin of the back-distance image tracks the
                        // current horizontal distance against the base taken at the first such
                        // frame.
                        if (hasRadar == 1) {
                            if (needBaseDistance) {
                                needBaseDistance = false;
                                baseDistance = sensorValues[2];
                            }// 设置后不需要重新设置
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backAirImage
                                    .getLayoutParams();
                            // Margin is 5 + 90 * (1 - current/base) dp. For example, base 200 and
                            // current 100 give 50 dp; equal values, or a base of 0, give 5 dp.
                            float ratio = baseDistance == 0 ? 1 : sensorValues[2] / (float) baseDistance;
                            params.setMargins(
                                    0,
                                    0,
                                    DisplayUtil.dpToPx(MyApplication.getInstance(),
                                            5 + (90 * (1 - ratio))), 0);
                            backAirImage.setLayoutParams(params);

                        } else if (!needBaseDistance) {
                            needBaseDistance = true;
                            baseDistance = 0;
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backAirImage
                                    .getLayoutParams();
                            params.setMargins(
                                    0,
                                    0,
                                    DisplayUtil.dpToPx(MyApplication.getInstance(),
                                            5), 0);
                            backAirImage.setLayoutParams(params);
                        }
                        byte takeRecFlag = (byte) ((val[17] >> 1) & 1);

                        if (takeRecFlag != statusBit1) {
                            statusBit1 = takeRecFlag;
                        }
                        // 低气压报警
                        byte pressureFlag = (byte) ((val[17] >> 7) & 1);
                        // Only a change of bit 7 starts or stops the blink, so frames that repeat
                        // the same flag do not restart the animation.
                        if (pressureFlag != lowPressureFlag) {
                            lowPressureFlag = pressureFlag;
                            if (pressureFlag == 1) {
                                lowPressureView.startAnimation(blinkAnimation);
                                lowPressureView.setVisibility(View.VISIBLE);
                            } else {
                                lowPressureView.clearAnimation();
                                lowPressureView.setVisibility(View.GONE);
                            }
                        }

                    }
                    // Text summary of the decoded values; the heading is shown after the division
                    // by 10.
                    infoText.setText("卫星数：" + val[2] + "\n电池电压：" + vol
                            + "\n航向：" + orientationInt + "\n水平距离："
                            + sensorValues[2] + "\n垂直高度：" + sensorValues[3]);
                    break;

                default:
                    break;
            }

        }

    };

    // 高字节在前，将两个字节合成short
    private short bytesToShort(byte high, byte low) {
        // Masking with 0xFF stops sign extension of negative bytes; high 0x01 and low 0xF4 give
        // 256 + 244 = 500, and results above 32767 wrap to negative shorts.
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    private class DataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(intent
                    .getAction())) {
                byte[] data = intent
                        .getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Accepts only frames longer than 18 bytes whose byte 1 equals the array length,
                // so every index up to 18 used here and in the handler exists.
                if (data != null && data.length > 18 && data.length == data[1]) {
                    checksum = 0;
                    // Sums every byte except the last two, wrapping at byte size, and the sum must
                    // equal byte 18; for a 20-byte frame the loop covers bytes 0 to 17.
                    for (int i = 0; i < data.length - 2; i++) {
                        checksum += data[i];
                    }
                    if (checksum == data[18]) {
                        // The frame array itself goes into the message as its obj, and the handler
                        // reads it later on the main thread.
                        Message msg = handler.obtainMessage(
                                144179, data);
                        msg.sendToTarget();
                    }
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregisterReceiver throws if the receiver is
        // not registered.
        unregisterReceiver(dataReceiver);
    }
}
