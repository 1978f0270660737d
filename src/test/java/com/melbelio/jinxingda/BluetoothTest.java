package com.melbelio.jinxingda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melbelio.jinxingda.activity.G58Activity;
import com.melbelio.jinxingda.activity.HelpActivity;
import com.melbelio.jinxingda.activity.MainActivity;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.fragment.BlueDialogFragment;
import com.melbelio.jinxingda.service.BluetoothLeService;
import com.melbelio.jjrc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.UUID;

public class BluetoothTest extends AppTest {
    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launchShowsTheMainScreenAndItsButtons() throws InterruptedException {
        MainActivity main = launch();
        assertTrue(new File(MyApplication.rootDir).isDirectory());
        main.findViewById(R.id.btn_start).performClick();
        assertEquals(G58Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(2100);
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    BlueDialogFragment scan(MainActivity main) {
        main.findViewById(R.id.iv_background).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(1, ask.requestCode);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idleFor(10);
        BlueDialogFragment dialog = ReflectionHelpers.getField(main, "blueDialog");
        assertTrue(dialog.isAdded());
        assertEquals(View.VISIBLE, dialog.progressBar.getVisibility());
        return dialog;
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scanListsEachDeviceOnceUntilTheTimeout() {
        MainActivity main = launch();
        BlueDialogFragment dialog = scan(main);
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        callback.onLeScan(device("00:11:22:33:44:55", "G58"), -40, new byte[0]);
        callback.onLeScan(device("00:11:22:33:44:55", "G58"), -41, new byte[0]);
        callback.onLeScan(device("00:11:22:33:44:66", "G58"), -50, new byte[0]);
        idleFor(10);
        ListView list = dialog.getView().findViewById(R.id.lv_devices);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("G58", ((TextView) row.findViewById(R.id.blue_item_name)).getText().toString());
        assertEquals("00:11:22:33:44:66", ((TextView) row.findViewById(R.id.blue_item_address)).getText().toString());
        idleFor(8000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, dialog.progressBar.getVisibility());
        assertTrue(dialog.isAdded());
    }

    @Test
    public void scanWithoutDevicesClosesTheDialog() {
        MainActivity main = launch();
        BlueDialogFragment dialog = scan(main);
        idleFor(8000);
        assertFalse(dialog.isAdded());
        assertEquals("No device found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectTurnsOnNotificationsAndBroadcastsData() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        MainActivity main = launch();
        BlueDialogFragment dialog = scan(main);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(device("00:11:22:33:44:55", "G58"), -40, new byte[0]);
        idleFor(10);
        ListView list = dialog.getView().findViewById(R.id.lv_devices);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleFor(10);
        assertFalse(dialog.isAdded());
        BluetoothGatt gatt = service.bluetoothGatt;
        assertEquals("00:11:22:33:44:55", gatt.getDevice().getAddress());

        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(
                UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
                UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        gattService.addCharacteristic(other);
        gattService.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idleFor(10);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertSame(data, MainActivity.notifyCharacteristic);

        data.setValue(new byte[]{1, 2, 3});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BluetoothLeService.ACTION_DATA_AVAILABLE.equals(i.getAction())).findFirst().get();
        assertArrayEquals(new byte[]{1, 2, 3}, broadcast.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));

        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(10);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }
}
