/*
 * Entry screen that scans for Bluetooth LE devices into a BlueDialogFragment list and binds
 * BluetoothLeService to connect to one of them. Tapping the background asks to enable Bluetooth,
 * and a granted request starts an 8000 ms LE scan. Scan results are added to the dialog on the UI
 * thread, and a delayed handler message ends the scan. connectDevice stores the target address,
 * binds the service and registers GattEventReceiver. onServiceConnected then connects, and on
 * service discovery the receiver turns on notifications for matching characteristics. bleService
 * and notifyCharacteristic are public static, so they outlive any single instance of this
 * activity.
 */
package com.melbelio.jinxingda.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melbelio.jinxingda.b.BleDevice;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.d.AppInitializer;
import com.melbelio.jinxingda.d.ToastHelper;
import com.melbelio.jinxingda.fragment.BlueDialogFragment;
import com.melbelio.jinxingda.service.BluetoothLeService;
import com.melbelio.jjrc.R;

import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Address passed to connectDevice; onServiceConnected reads it to open the GATT connection, so
     * it must be set before binding.
     */
    private String deviceAddress;
    private String mName;
    /**
     * True from startScan until the timeout message; lets a repeated startScan stop the scan
     * already running before starting another.
     */
    private boolean scanning;
    private BluetoothAdapter bluetoothAdapter;
    private ConnectivityManager connectivityManager;
    private byte[] commandBuffer = new byte[16];
    private byte[] responseBuffer = new byte[28];
    /**
     * Set by GattEventReceiver to the last characteristic whose UUID string contains "2b10".
     */
    public static BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected; onDestroy and
     * GattEventReceiver read it.
     */
    public static BluetoothLeService bleService;
    /**
     * Time of the last back press that only showed the toast; it is zero until the first press.
     */
    private long lastBackPressTime;
    private FragmentManager fragmentManager;
    private BlueDialogFragment blueDialog;



    // scan time out
    private Handler handler = new Handler() {
        // Message 0x1323 is the scan timeout that startScan posts 8000 ms after a scan begins. It
        // stops the scan and hides the progress bar. If no device was found, it also closes the
        // dialog and shows a toast.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0x1323:
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanCallback);
                    blueDialog.progressBar.setVisibility(View.GONE);
                    if (blueDialog.devices.size() == 0) {
                        if (blueDialog != null) {
                            blueDialog.dismiss();
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.do_not_find_ble),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppInitializer.init(this);
        connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) MyApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        fragmentManager = getSupportFragmentManager();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // initDialog must run before any scan, because startScan and the scan callback both use
        // blueDialog and its device list.
        initDialog();
        bindClickListeners();
    }

    private void initDialog() {
        ImageView mImageBg = (ImageView) findViewById(R.id.iv_background);
        // Tapping the background asks to turn Bluetooth on; a granted request starts the scan.
        mImageBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
        });
        // One dialog instance is reused for every scan; startScan clears its device list each time
        // it is shown again.
        blueDialog = new BlueDialogFragment();
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                startActivity(new Intent(MainActivity.this, G58Activity.class));
                break;
            case R.id.btn_help:
                startActivity(new Intent(MainActivity.this, HelpActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms exits. For example, presses at 0 and 1500 ms exit.
        // Presses at 0 and 2500 ms only show the toast again and restart the window from 2500.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            super.onBackPressed();
        } else {
            ToastHelper.showToast(this, getString(R.string.double_back));
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages keeps a queued scan timeout from touching the dialog after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        // The receiver exists only after connectDevice has run, so it is unregistered only then;
        // nulling it prevents a second unregister.
        if (gattReceiver != null) {
            unregisterReceiver(gattReceiver);
            gattReceiver = null;
        }
        // The GATT connection is closed and the service unbound only while the system lists a
        // running service with exactly this fully qualified class name.
        if (isServiceRunning(MyApplication.getInstance(), "com.melbelio.jinxingda.service.BluetoothLeService")) {
            bleService.bluetoothGatt.close();
            unbindService(serviceConnection);
        }
    }

    /**
     * Checks at most 200 running services reported by ActivityManager and returns true at the
     * first one whose class name equals serviceName exactly; an empty list gives false.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(200);
        if (serviceList.size() > 0) {
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                if (serviceInfo.service.getClassName().equals(serviceName)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable request sent from the background tap; a refusal or any
        // other code leaves the scan unstarted.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startScan() {
        // The dialog is shown before the scan begins so the callback has a visible list to fill.
        blueDialog.show(fragmentManager, "fragment_tag");
        // If a scan is already running, it is stopped and its timeout removed. This keeps only one
        // timeout queued, and the new scan gets a full 8000 ms.
        if (scanning) {
            bluetoothAdapter.stopLeScan(scanCallback);
            handler.removeMessages(0x1323);
        }
        handler.sendEmptyMessageDelayed(0x1323, 8000);
        // Clearing the list drops devices from the previous scan so the dialog shows only this
        // scan's results.
        blueDialog.devices.clear();
        blueDialog.adapter.notifyDataSetChanged();
        scanning = true;
        bluetoothAdapter.startLeScan(scanCallback);
    }

    // find BLE
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results arrive off the main thread; a device already listed is not added again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // contains compares entries through BleDevice.equals, so whether a device
                    // heard again is filtered out depends on that method's use of name and key.
                    BleDevice found = new BleDevice();
                    found.name = device.getName();
                    found.key = device.getAddress();
                    if (!blueDialog.devices.contains(found)) {
                        blueDialog.devices.add(found);
                        blueDialog.adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * The connection itself does not start here: bindService with BIND_AUTO_CREATE leads to
     * onServiceConnected, which calls connect with the stored address. The receiver is registered
     * on the first call only and reused on later calls.
     */
    public void connectDevice(String address, String name) {
        deviceAddress = address;
        mName = name;
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection,
                BIND_AUTO_CREATE);
        if (gattReceiver == null) {
            gattReceiver = new GattEventReceiver();
            registerReceiver(gattReceiver, createGattFilter());
        }
    }

    // Service register Broadcast
    private IntentFilter createGattFilter() {
        // Registers the four action strings that GattEventReceiver compares against; changing one
        // here without changing it there stops that event from being handled.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    private boolean connecting = true, ready = true;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder, so this connection only works
            // with that service's in-process binder.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                finish();
            }
            // Uses the address stored by connectDevice just before binding.
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    private WifiManager wifiManager;//wifi

    // Broadcast
    private GattEventReceiver gattReceiver;

    private class GattEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connect shows a toast. Disconnect unbinds the service and shows a toast, so a later
            // connectDevice binds again and triggers onServiceConnected afresh. Service discovery
            // walks every characteristic of every supported service.
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                ToastHelper.showToast(MainActivity.this,
                        getString(R.string.connect_success));
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                unbindService(serviceConnection);
                ToastHelper.showToast(MainActivity.this, getString(R.string.disconnect));
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                List<BluetoothGattService> services = bleService
                        .getSupportedGattServices();
                for (BluetoothGattService bluetoothGattService : services) {
                    List<BluetoothGattCharacteristic> mBluetoothGattCharacteristics = bluetoothGattService
                            .getCharacteristics();
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : mBluetoothGattCharacteristics) {
                        // Every characteristic that matches gets notifications enabled and
                        // replaces notifyCharacteristic, so the last match in service order is the
                        // one kept.
                        if (bluetoothGattCharacteristic.getUuid().toString().contains("2b10")) {
                            notifyCharacteristic = bluetoothGattCharacteristic;
                            bleService.bluetoothGatt.setCharacteristicNotification(
                                    notifyCharacteristic, true);
                        }
                    }
                }
            }
        }
    }
}
